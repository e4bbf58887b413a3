/*
 * Connects a terminal-style protocol interface to an SSH shell through SSHClient. It connects
 * lazily, writes shell output and status messages through appendToPanel, and forwards each typed
 * character as one byte once the shell has produced output.
 */
package hmi.network.ssh;

import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;
import java.net.ConnectException;

public class SSHInterface extends SSHProtocolInterface {


	private final SSHClient sshClient;
	private final String address;
	private final Integer port;
	private final String user;
	private final String password;
	/**
	 * Set to true as soon as a connection attempt starts and cleared by the listener on close or
	 * error.
	 */
	private volatile boolean connected;
	// true once the session sends output, i.e. its streams are open
	private volatile boolean opened;

	public SSHInterface(String address, Integer port, String user, String password, ServerHostKeyVerifier verifier) {

		this.connected = false;

		this.sshClient = new SSHClient();

		this.address = address;
		this.port = port;
		this.user = user;
		this.password = password;

		sshClient.setHostKeyVerifier(verifier);

		sshClient.setCharListener(new SSHClient.CharListener() {

			@Override
			public void charRead(char[] characters) {
				opened = true;
				appendToPanel(new String(characters));
			}

			@Override
			public void connectionClosed() {
				appendToPanel("Connection closed, Press return to reconnect\n");
				connected = false;
			}

			@Override
			public void exceptionCaught(IOException cause) {
				// A refused connection is recognised by a ConnectException as the cause of the
				// reported IOException.
				if (cause.getCause() instanceof ConnectException) {
					appendToPanel("Connection refused by the device\n");
				} else {
					appendToPanel("Exception in read (" + cause.toString()
							+ "), Press return to reconnect\n");
				}
				connected = false;
			}

		});

	}

	@Override
	protected void send(char character) throws IOException {
		// While disconnected, any key starts a reconnect and is itself dropped; keys are also
		// dropped until the new session produces output.
		if (!connected) {
			reconnect();
		} else if (opened) {
			sshClient.send((byte) character);
		}
	}

	@Override
	public void connect() {
		reconnect();
	}
	
	private void reconnect() {
		// Resetting opened makes keystrokes wait for output from the new session.
		opened = false;
		connected = true;
		sshClient.connect(address, port, user, password);
	}

	public void close() {
		sshClient.destroy();
	}

}
