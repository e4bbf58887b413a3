/*
 * Runs an interactive shell over an SSH2 connection with a dumb PTY and passes its output to
 * registered CharListeners. connect starts a ConnectionThread that connects, checks the host key
 * with the configured verifier, authenticates by password, opens the shell and starts a
 * ReaderThread. The reader pushes output chunks to listeners, and both end of stream and I/O
 * errors close the connection before listeners are told. The connection, session and stream fields
 * are written by the connecting thread and read by callers, so send only works once the setup has
 * finished. sendAndWait adds a temporary listener and blocks until an end token, close, error or
 * timeout.
 */
package hmi.network.ssh;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EventListener;
import java.util.concurrent.TimeUnit;

import javax.swing.event.EventListenerList;

public class SSHClient  {

	private final EventListenerList listeners;
	private Connection connection;
	private Session session;
	private InputStream in;
	private OutputStream out;
	/**
	 * The timeout defaults to 10 seconds and bounds both sendAndWait and waitForClose.
	 */
	private long time;
	private TimeUnit unit;
	private ReaderThread readerThread;
	private ServerHostKeyVerifier verifier;

	public SSHClient() {
		this.listeners = new EventListenerList();
		this.time = 10;
		this.unit = TimeUnit.SECONDS;
	}
	
	/**
	 * Has to be set before connecting, because it is handed to Connection.connect during setup.
	 */
	public void setHostKeyVerifier(ServerHostKeyVerifier verifier) {
		this.verifier = verifier;
	}

	/**
	 * Adds to the list rather than replacing, so calling it twice registers two listeners.
	 */
	public void setCharListener(CharListener listener) {
		addCharListener(listener);
	}

	public void addCharListener(CharListener l) {
		listeners.add(CharListener.class, l);
	}

	public void removeCharListener(CharListener l) {
		listeners.remove(CharListener.class, l);
	}

	/**
	 * EventListenerList keeps class/listener pairs in one array, hence the step of 2 from the end;
	 * the most recently added listener is notified first.
	 */
	protected void fireCharRead(char[] characters) {
		Object[] listeners = this.listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CharListener.class) {
				((CharListener) listeners[i + 1]).charRead(characters);
			}
		}
	}

	protected void fireExceptionCaught(IOException exception) {
		connection.close();
		Object[] listeners = this.listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CharListener.class) {
				((CharListener) listeners[i + 1]).exceptionCaught(exception);
			}
		}
	}

	protected void fireConnectionClosed() {
		connection.close();
		Object[] listeners = this.listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CharListener.class) {
				((CharListener) listeners[i + 1]).connectionClosed();
			}
		}
	}

	/**
	 * Returns at once; success or failure is visible only through listener callbacks.
	 */
	void connect(String host, Integer port, String user, String password) {
		new ConnectionThread(host, port, user, password).start();
	}

	/**
	 * Same setup as ConnectionThread but on the caller's thread; an IOException is reported to
	 * listeners rather than thrown.
	 */
	public final void connectInCurrentThread(String host, Integer port, String user, String password) {
		try {
			connection = new Connection(host, port);


			connection.connect(verifier);
			connection.authenticateWithPassword(user, password);



			session = connection.openSession();

			session.requestDumbPTY();
			session.startShell();
			in = session.getStdout();
			out = session.getStdin();
			readerThread = new ReaderThread();
			readerThread.start();
		} catch (IOException ex) {
			fireExceptionCaught(ex);
		}
	}

	/**
	 * Writes a single byte without flushing.
	 */
	void send(byte data) throws IOException {
		out.write(data);
	}

	public void send(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	/**
	 * The line ending CRLF goes out as a second flushed write. getBytes uses the platform default
	 * charset.
	 */
	public void send(String txt) throws IOException {
		send(txt.getBytes());
		send("\r\n".getBytes());
	}

	/**
	 * Collects output, answers receivedToken with tokenToContinue, and wakes the waiter in
	 * sendAndWait when untilToken appears or the stream ends.
	 */
	private class SynchronListener implements CharListener {

		StringBuilder read = new StringBuilder();
		IOException sendException, receiveException;
		boolean notified;
		final String receivedToken;
		final byte tokenToContinue;
		final String untilToken;
		final Object lock;

		private SynchronListener(String receivedToken, byte tokenToContinue,
				String untilToken, Object lock) {
			this.receivedToken = receivedToken;
			this.tokenToContinue = tokenToContinue;
			this.untilToken = untilToken;
			this.lock = lock;
		}

		@Override
		public void charRead(char[] characters) {
			read.append(characters);
			if (receivedToken != null) {
				if (read.toString().contains(receivedToken)) {
					try {
						send(tokenToContinue);
					} catch (IOException ex) {
						sendException = ex;
					}
					// Clearing the buffer after answering stops the same prompt from being
					// answered again on the next chunk.
					read = new StringBuilder();
				}
			}
			if (untilToken != null) {
				if (read.toString().contains(untilToken)) {
					callNotify();
				}
			}

		}

		@Override
		public void connectionClosed() {
			callNotify();
		}

		@Override
		public void exceptionCaught(IOException exception) {
			receiveException = exception;
			callNotify();
		}

		/**
		 * notified is set while holding the lock, so the wait loop in sendAndWait sees it once it
		 * wakes.
		 */
		private void callNotify() {
			synchronized (lock) {
				notified = true;
				lock.notifyAll();
			}
		}
	}

	public void sendAndWait(String txt, String endToken) throws IOException,
			InterruptedException {
		sendAndWait(txt, null, (byte)0, endToken);
	}

	public void sendAndWait(String txt, String receivedToken,
			byte tokenToContinue, String endToken) throws IOException,
			InterruptedException {
		Object lock = new Object();
		// Each call gets its own lock, so concurrent waits do not wake each other.
		SynchronListener listener = new SynchronListener(receivedToken,
				tokenToContinue, endToken, lock);
		// Registered before sending so that no reply arriving right after the send is missed.
		addCharListener(listener);
		send(txt);
		synchronized (lock) {
			// The loop re-checks against a fixed deadline to survive spurious wakeups; on timeout
			// it simply returns without an exception.
			final long end = System.nanoTime() + unit.toNanos(time);
			while (!listener.notified && end - System.nanoTime() > 0) {
				TimeUnit.NANOSECONDS.timedWait(lock, end - System.nanoTime());
			}
		}
		removeCharListener(listener);
		if (listener.sendException != null) {
			throw listener.sendException;
		}
		if (listener.receiveException != null) {
			throw listener.receiveException;
		}

	}

	public void setTimeout(long time, TimeUnit unit) {
		this.time = time;
		this.unit = unit;
	}

	public void waitForClose() throws InterruptedException, RuntimeException {
		// Waits at most the configured timeout for the reader to finish before closing.
		unit.timedJoin(readerThread, time);
		if (readerThread.isAlive()) {
			throw new RuntimeException("Reader is still running");
		}
		destroy();
	}

	public void destroy() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception ioe) {
				throw new RuntimeException(ioe);
			}
		}
	}

	private class ConnectionThread extends Thread {

		private final String hostname, username;
		private String password = null;
		private final Integer port;

		ConnectionThread(String hostname, Integer port, String username,
				String password) {
			this.hostname = hostname;
			this.port = port;
			this.username = username;
			this.password = password;
		}

		@Override
		public void run() {
			connectIntern();
		}

		private void connectIntern() {
			try {
				connection = new Connection(hostname, port);


				connection.connect(verifier);
				// A rejected password is turned into an IOException, so it reaches listeners
				// through the same path as connection errors.
				if (!connection.authenticateWithPassword(username, password)) {
					throw new IOException("Authentication failed");
				}



				session = connection.openSession();

				session.requestDumbPTY();
				session.startShell();
				in = session.getStdout();
				out = session.getStdin();
				readerThread = new ReaderThread();
				readerThread.start();
			} catch (IOException ex) {
				fireExceptionCaught(ex);
			}
		}

	}

	private int readNextDataChar() throws IOException {
		return in.read();
	}

	/**
	 * Each byte is cast straight to a char with no charset decoding, so a multi-byte character
	 * arrives as several chars.
	 */
	private class ReaderThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					int avail = in.available();
					if (avail < 0) {
						throw new IOException("available < 0");
					}
					char[] characters = new char[avail];
					for (int i = 0, len = characters.length; i < len; i++) {
						characters[i] = (char) readNextDataChar();
					}
					// nothing buffered: block for the next char to detect end of stream
					if (characters.length == 0) {
						int c = SSHClient.this.readNextDataChar();
						// read returns -1 only at end of stream, which ends the reader after
						// listeners are told the connection closed.
						if (c == -1) {
							fireConnectionClosed();
							return;
						} else {
							characters = new char[]{(char) c};
						}
					}
					fireCharRead(characters);
				}
			} catch (IOException ioe) {
				fireExceptionCaught(ioe);
			}

		}
	}

	public interface CharListener extends EventListener {

		public void charRead(char[] characters);

		public void connectionClosed();

		public void exceptionCaught(IOException exception);

	}
}
