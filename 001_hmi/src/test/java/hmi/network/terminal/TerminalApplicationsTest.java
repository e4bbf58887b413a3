/*
 * Drives the telnet and SSH terminal windows end to end. Each test builds a window on the event
 * dispatch thread through open. It then waits for text in the window's first text area with
 * waitForText, and sends keys to that area with type. answer and answerLogin find the showing
 * option pane and set its value, as a click would. The peers are started once for the class, and
 * both ports must accept connections before any test runs. Every window opened is kept in frames
 * so that closeWindows disposes it after each test.
 */
package hmi.network.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import hmi.network.ssh.apps.SSHApplication;
import hmi.network.telnet.TelnetClient;
import hmi.network.telnet.apps.TelnetApplication;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The telnet and SSH terminal windows against busybox telnetd and sshd on 127.0.0.11 (stubs/terminals/start-peers.sh,
 * needs root and a display). Dialogs are answered by the test thread.
 */
class TerminalApplicationsTest {

	private static final String PEER = "127.0.0.11";
	/**
	 * Nothing listens on this loopback address, so every connection to it is refused.
	 */
	private static final String NO_PEER = "127.0.0.12";
	/**
	 * Typed into the remote shell, which expands the arithmetic; the echo of the typed line shows
	 * only the unexpanded text, so result42 proves the command ran.
	 */
	private static final String COMMAND = "echo result$((20+22))\n";

	/**
	 * Kept so that stopPeers can end the script and the daemons it started.
	 */
	private static Process peers;

	private final List<JFrame> frames = new ArrayList<>();

	@TempDir
	Path tmp;

	@BeforeAll
	static void startPeers() throws Exception {
		// Skips the whole class instead of failing it when the tests do not run as root.
		assumeTrue("root".equals(System.getProperty("user.name")), "peers need root");
		peers = new ProcessBuilder("stubs/terminals/start-peers.sh", PEER).redirectErrorStream(true)
				.redirectOutput(new File("target/terminal-peers.log")).start();
		// Waits until both the SSH and telnet ports accept a TCP connection, trying each with a
		// 500 ms connect timeout.
		for (int port : new int[] { 22, 23 }) {
			waitFor(() -> {
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress(PEER, port), 500);
					return true;
				} catch (Exception e) {
					return false;
				}
			}, "peer port " + port);
		}
	}

	@AfterAll
	static void stopPeers() {
		if (peers != null) {
			// The daemons run as descendants of the script, so they are destroyed along with the
			// script itself.
			peers.descendants().forEach(ProcessHandle::destroy);
			peers.destroy();
		}
	}

	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> frames.forEach(JFrame::dispose));
	}

	@Test
	void telnetShowsLoginPromptAndCommandOutput() throws Exception {
		// Each reply is typed only after its prompt has shown, so the peer asked for it before it
		// arrives.
		JFrame frame = open(() -> new TelnetApplication(PEER, JFrame.DISPOSE_ON_CLOSE));
		waitForText(frame, "login:");
		type(frame, "tester\n");
		waitForText(frame, "Password:");
		type(frame, "tester\n");
		waitForText(frame, "$ ");
		type(frame, COMMAND);
		waitForText(frame, "result42");
	}

	@Test
	void telnetOptionNegotiationIsNotText() throws Exception {
		// Uses the client without a window and collects every character its listener is given.
		TelnetClient client = new TelnetClient();
		// StringBuffer is synchronized, since the listener may append while the test thread reads.
		StringBuffer read = new StringBuffer();
		client.addCharListener(new TelnetClient.CharListener() {
			@Override
			public void charRead(char[] characters) {
				read.append(characters);
			}

			@Override
			public void connectionClosed() {
			}

			@Override
			public void exceptionCaught(IOException exception) {
			}
		});
		client.connect(PEER);
		try {
			waitFor(() -> read.toString().contains("login:"), "login prompt");
		} finally {
			client.destroy();
		}
		// Fails when any character below space, other than CR or LF, reached the listener, as a
		// bare option code of a negotiation would.
		assertFalse(read.chars().anyMatch(c -> c < ' ' && c != '\r' && c != '\n'), read.toString());
	}

	@Test
	void telnetPromptFollowedByANegotiationIsShownAtOnce() throws Exception {
		// The test plays the device itself: it listens on port 23 of another loopback address and
		// writes raw bytes.
		try (ServerSocket server = new ServerSocket(23, 1, InetAddress.getByName("127.0.0.13"))) {
			JFrame frame = open(() -> new TelnetApplication("127.0.0.13", JFrame.DISPOSE_ON_CLOSE));
			try (Socket device = server.accept()) {
				// a prompt, then the device turns off the echo of what is typed
				device.getOutputStream().write(new byte[] { 'P', 'a', 's', 's', ':', ' ', (byte) TelnetClient.IAC,
						(byte) TelnetClient.OP_WILL, TelnetClient.CMD_ECHO });
				// The connection stays open with nothing after the negotiation, so the prompt must
				// show without waiting for more data.
				waitForText(frame, "Pass: ");
			}
		}
	}

	@Test
	void telnetConnectionRefused() throws Exception {
		JFrame frame = open(() -> new TelnetApplication(NO_PEER, JFrame.DISPOSE_ON_CLOSE));
		waitForText(frame, "Connection refused by the device");
	}

	@Test
	void sshAsksLoginAndHostKeyThenStoresIt() throws Exception {
		File knownHosts = tmp.resolve("known_hosts").toFile();
		// A null user and password make the window ask for them in a login dialog.
		JFrame frame = open(() -> new SSHApplication(PEER, null, null, knownHosts.getPath()));
		answerLogin("tester", "tester");
		assertTrue(answer(JOptionPane.YES_OPTION).contains("is not known"));
		waitForText(frame, "$ ");
		type(frame, COMMAND);
		waitForText(frame, "result42");
		// The accepted key was written as a line that starts with the host and the key type.
		assertTrue(Files.readString(knownHosts.toPath()).startsWith(PEER + " ssh-rsa "));

		// second connect: the stored key is accepted without asking
		JFrame second = open(() -> new SSHApplication(PEER, "tester", "tester", knownHosts.getPath()));
		waitForText(second, "$ ");
		type(second, COMMAND);
		waitForText(second, "result42");
		assertEquals(null, findDialog());
	}

	@Test
	void sshKeyTypedWhileConnecting() throws Exception {
		// Typing happens before the host key question is answered, while the session is still
		// being set up.
		JFrame frame = open(() -> new SSHApplication(PEER, "tester", "tester",
				tmp.resolve("known_hosts").toString()));
		type(frame, "x");
		answer(JOptionPane.YES_OPTION);
		waitForText(frame, "$ ");
		type(frame, COMMAND);
		waitForText(frame, "result42");
		// The early key must not have produced a send error in the terminal.
		assertFalse(text(frame).contains("Exception in send"), text(frame));
	}

	@Test
	void sshChangedHostKeyRefused() throws Exception {
		File knownHosts = tmp.resolve("known_hosts").toFile();
		// Creates an unrelated RSA key pair without a passphrase and waits for ssh-keygen to
		// finish.
		new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", tmp.resolve("other").toString()).start()
				.waitFor();
		String otherKey = Files.readString(tmp.resolve("other.pub")).split(" ")[1];
		// Records that key for the peer, so the peer's real key no longer matches.
		Files.writeString(knownHosts.toPath(), PEER + " ssh-rsa " + otherKey + "\n");
		JFrame frame = open(() -> new SSHApplication(PEER, "tester", "tester", knownHosts.getPath()));
		assertTrue(answer(JOptionPane.NO_OPTION).contains("has changed"));
		waitForText(frame, "Exception in read");
		// The file starts with the peer's line, so only a line after a newline would be a newly
		// stored key.
		assertFalse(Files.readString(knownHosts.toPath()).contains("\n" + PEER));
	}

	@Test
	void sshConnectionRefused() throws Exception {
		JFrame frame = open(() -> new SSHApplication(NO_PEER, "tester", "tester",
				tmp.resolve("known_hosts").toString()));
		waitForText(frame, "Connection refused by the device");
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	private interface FrameFactory {
		JFrame create() throws Exception;
	}

	/**
	 * Polls up to 300 times with 100 ms pauses, about 30 seconds, then fails with the description;
	 * exceptions thrown by the check pass straight through.
	 */
	private static void waitFor(Check check, String what) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (check.ok()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timeout waiting for " + what);
	}

	/**
	 * Creates the window on the event dispatch thread. A checked exception is wrapped so that
	 * invokeAndWait rethrows it as an InvocationTargetException.
	 */
	private JFrame open(FrameFactory factory) throws Exception {
		AtomicReference<JFrame> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				frame.set(factory.create());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		frames.add(frame.get());
		return frame.get();
	}

	/**
	 * Returns the component at that index among matches found in pre-order from c (c itself
	 * included), or null if there are fewer.
	 */
	private static <T extends Component> T find(Component c, Class<T> type, int index) {
		List<T> found = new ArrayList<>();
		collect(c, type, found);
		return found.size() > index ? found.get(index) : null;
	}

	private static <T extends Component> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, found);
			}
		}
	}

	/**
	 * Returns an empty string while the window has no text area yet.
	 */
	private static String text(JFrame frame) throws Exception {
		AtomicReference<String> text = new AtomicReference<>("");
		SwingUtilities.invokeAndWait(() -> {
			JTextArea area = find(frame, JTextArea.class, 0);
			text.set(area == null ? "" : area.getText());
		});
		return text.get();
	}

	private static void waitForText(JFrame frame, String expected) throws Exception {
		waitFor(() -> text(frame).contains(expected), "'" + expected + "' in:\n" + text(frame));
	}

	/**
	 * Sends each character as a KEY_TYPED event straight to the area, on the event dispatch
	 * thread, so the window needs no focus.
	 */
	private static void type(JFrame frame, String keys) throws Exception {
		waitFor(() -> find(frame, JTextArea.class, 0) != null, "terminal");
		SwingUtilities.invokeAndWait(() -> {
			JTextArea area = find(frame, JTextArea.class, 0);
			for (char c : keys.toCharArray()) {
				area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
			}
		});
	}

	/**
	 * Returns the option pane of a showing dialog, or null; with several dialogs showing, the last
	 * one in the window list wins.
	 */
	private static JOptionPane findDialog() throws Exception {
		AtomicReference<JOptionPane> pane = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					pane.set(find(w, JOptionPane.class, 0));
				}
			}
		});
		return pane.get();
	}

	/** Waits for the next dialog, answers it and returns its message. */
	private static String answer(int value) throws Exception {
		waitFor(() -> findDialog() != null, "dialog");
		JOptionPane pane = findDialog();
		// Setting the value closes the pane's dialog as a button press would; the message is still
		// read from the same pane afterwards.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return String.valueOf(pane.getMessage());
	}

	/**
	 * Fills the first text field and the first password field, then confirms with OK, all in one
	 * event dispatch task.
	 */
	private static void answerLogin(String user, String password) throws Exception {
		waitFor(() -> findDialog() != null, "login dialog");
		JOptionPane pane = findDialog();
		SwingUtilities.invokeAndWait(() -> {
			find(pane, JTextField.class, 0).setText(user);
			find(pane, JPasswordField.class, 0).setText(password);
			pane.setValue(JOptionPane.OK_OPTION);
		});
	}
}
