package hmi.network.ssh.apps;

import hmi.network.ssh.SSHInterface;

import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A terminal window with an SSH session to a device (port 22, password login). Asks for user and password if they are
 * not given and checks the host key against a known hosts file: a new key is stored if the user accepts it, a changed
 * key is shown with a warning.
 */
public class SSHApplication extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final int SSH_PORT = 22;

	private final String address;

	private final File knownHostsFile;

	private transient SSHInterface sshInterface;

	/**
	 * Opens the window and starts the session.
	 *
	 * @param address the host name or IP address of the device
	 * @param user the login name, <code>null</code> to ask for it
	 * @param password the password, <code>null</code> to ask for it
	 * @param knownHostsFile the file holding the accepted host keys (OpenSSH format)
	 */
	public SSHApplication(String address, String user, String password, String knownHostsFile) {
		this.address = address;
		this.knownHostsFile = new File(knownHostsFile);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (sshInterface != null) {
					sshInterface.close();
				}
			}
		});
		setSize(700, 450);
		setLocationByPlatform(true);
		setVisible(true);
		if (user == null || password == null) {
			// asked later, so that the caller's window listeners are in place when a cancel disposes the window
			SwingUtilities.invokeLater(() -> login(user, password));
		} else {
			connect(user, password);
		}
	}

	/**
	 * @return the address given to the constructor
	 */
	public String getAddress() {
		return address;
	}

	private void login(String user, String password) {
		JTextField userField = new JTextField(user, 15);
		JPasswordField passwordField = new JPasswordField(password, 15);
		JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
		panel.add(new JLabel("User:"));
		panel.add(userField);
		panel.add(new JLabel("Password:"));
		panel.add(passwordField);
		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
			private static final long serialVersionUID = 1L;

			@Override
			public void selectInitialValue() {
				// the user name gets the focus instead of the OK button
				userField.requestFocusInWindow();
			}
		};
		JDialog dialog = pane.createDialog(this, "SSH login " + address);
		dialog.setVisible(true);
		dialog.dispose();
		if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
			connect(userField.getText(), new String(passwordField.getPassword()));
		} else {
			dispose();
		}
	}

	private void connect(String user, String password) {
		sshInterface = new SSHInterface(address, SSH_PORT, user, password, new HostKeyVerifier());
		getContentPane().removeAll();
		add(sshInterface.getComponent());
		revalidate();
		// the terminal (the first focusable component) gets the typed keys
		getFocusTraversalPolicy().getDefaultComponent(this).requestFocusInWindow();
		sshInterface.connect();
	}

	/**
	 * Checks the server's host key against the known hosts file; runs on the SSH transport thread.
	 */
	private class HostKeyVerifier implements ServerHostKeyVerifier {

		@Override
		public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm,
				byte[] serverHostKey) throws Exception {
			KnownHosts knownHosts = new KnownHosts();
			if (knownHostsFile.exists()) {
				knownHosts.addHostkeys(knownHostsFile);
			}
			int state = knownHosts.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey);
			if (state == KnownHosts.HOSTKEY_IS_OK) {
				return true;
			}
			String fingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
			String message = (state == KnownHosts.HOSTKEY_HAS_CHANGED)
					? "WARNING: the host key of " + hostname + " has changed!\nThis may be an attack.\n"
					: "The host key of " + hostname + " is not known.\n";
			message += serverHostKeyAlgorithm + " key fingerprint: " + fingerprint
					+ "\nAccept it and store it in " + knownHostsFile + "?";
			int messageType = (state == KnownHosts.HOSTKEY_HAS_CHANGED) ? JOptionPane.WARNING_MESSAGE
					: JOptionPane.QUESTION_MESSAGE;
			String text = message;
			int[] answer = new int[1];
			SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(SSHApplication.this, text,
					"SSH host key " + hostname, JOptionPane.YES_NO_OPTION, messageType));
			if (answer[0] != JOptionPane.YES_OPTION) {
				return false;
			}
			KnownHosts.addHostkeyToFile(knownHostsFile, new String[] { hostname }, serverHostKeyAlgorithm,
					serverHostKey);
			return true;
		}
	}
}
