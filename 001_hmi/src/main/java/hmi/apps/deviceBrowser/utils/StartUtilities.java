package hmi.apps.deviceBrowser.utils;

import hmi.apps.deviceBrowser.controller.DeviceActionController;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.common.os.OSHelper;
import hmi.common.utils.DataLoader;
import hmi.common.utils.StringUtilities;
import hmi.network.ssh.apps.SSHApplication;
import hmi.network.telnet.apps.TelnetApplication;

import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;

import javax.swing.JFrame;

/**
 * The <code>StartUtilities</code> class is a helper class responsible for starting external programs, telnet and ssh
 * sessions and reachability checks.
 * 
 */
public class StartUtilities  {

    /**
     * Flag evaluating telnet and ssh
     */
    public static final boolean USE_INTERNAL = true;

    /**
     * default value
     */
    private static final String DEFAULT_CMD_PING = "ping";

    /**
     * default value
     */
    private static final String DEFAULT_CMD_TELNET = "telnet";

    /**
     * The logging object.
     */
    private static final Logger LOGGER = Logger.getLogger(DeviceActionController.class.getPackage().getName());

    /**
     * The token 'IPADDRESS'
     */
    private static final String IPADDRESS_TOKEN = "$IPADDRESS";

    /**
     * Timeout value in milliseconds
     */
    private static final int PING_TIMEOUT_MSEC = 3000;

    /**
     * Contains the ping command
     */
    private String pingCmd = "";

    /**
     * Contains the ssh command
     */
    private String sshCmd = "";

    /**
     * Contains the telnet command
     */
    private String telnetCmd = "";

    /**
     * All currently running external programs.
     */
    private final List<ExternalProcess> execList = new ArrayList<ExternalProcess>();

    /**
     * All currently running telnet apps
     */
    private final List<TelnetApplication> telnetApplications = new ArrayList<TelnetApplication>();

    /**
     * All currently running ssh apps
     */
    private final List<SSHApplication> sshApplication = new ArrayList<SSHApplication>();

    /**
     * The <code>ExternalProcess</code> class is used internally to store an external process with its corresponding
     * parameters.
     * 
     */
    private static class ExternalProcess {

        /** The operating system process. */
        private final Process process;

        /** The start parameters of the <code>process</code> object. */
        private final List<String> params;

        /**
         * Creates a new <code>ExternalProcess</code> object from a <code>process</code> object and the corresponding
         * <code>params</code> argument.
         * 
         * @param process the operating system process which was started.
         * @param params the parameters that have been used to start the operating system process.
         */
        private ExternalProcess(Process process, List<String> params) {
            this.process = process;
            this.params = params;
        }
    }

    /**
     * Stops all running processes.
     */
    public void stopAll() {
        // Only processes from startApplication are destroyed. Telnet and ssh windows are not
        // touched.
        for (ExternalProcess externalProcess : execList) {
            externalProcess.process.destroy();
        }
    }

    public void ssh(String ipAddress) throws IOException {
        // Check if there is already a running ssh
        for (SSHApplication t : sshApplication) {
            // Only one ssh window is kept per address. A second request brings the existing window
            // back instead of opening another session.
            if (t.getAddress().equals(ipAddress)) {
                t.setVisible(true);
                return;
            }
        }
        // Host keys are checked against ./known_hosts relative to the working directory.
        SSHApplication ssha = new SSHApplication(ipAddress, null, null, "./known_hosts");
        setFrameIcon(ssha);
        ssha.setTitle("SSH " + ipAddress + " - " + AbstractCompanyDefaults.getString("$DEVICE_BROWSER"));
        ssha.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed only fires once the frame is disposed, which is why
                // DISPOSE_ON_CLOSE is set below. The first entry with the closed window's address
                // is removed, so the address can be opened again.
                SSHApplication w = (SSHApplication) e.getSource();
                Iterator<SSHApplication> it = sshApplication.iterator();
                while (it.hasNext()) {
                    SSHApplication t = it.next();
                    if (t.getAddress().equals(w.getAddress())) {
                        it.remove();
                        break;
                    }
                }
            }
        });
        ssha.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        sshApplication.add(ssha);
    }

    public void telnet(String ipAddress) throws IOException {
        // Check if there is already a running telnet
        for (TelnetApplication t : telnetApplications) {
            // Only one telnet window is kept per address. A repeated request shows the existing
            // one.
            if (t.getAddress().equals(ipAddress)) {
                t.setVisible(true);
                return;
            }
        }
        // DISPOSE_ON_CLOSE makes closing the window fire windowClosed, which removes it from
        // telnetApplications.
        TelnetApplication telnet = new TelnetApplication(ipAddress, JFrame.DISPOSE_ON_CLOSE);
        telnet.setTitle("telnet " + ipAddress + " - " + AbstractCompanyDefaults.getString("$DEVICE_BROWSER"));
        setFrameIcon(telnet);
        telnet.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                TelnetApplication w = (TelnetApplication) e.getSource();
                Iterator<TelnetApplication> it = telnetApplications.iterator();
                while (it.hasNext()) {
                    TelnetApplication t = it.next();
                    if (t.getAddress().equals(w.getAddress())) {
                        it.remove();
                        break;
                    }
                }
            }
        });
        telnetApplications.add(telnet);
    }

    private static void setFrameIcon(Window window) {

        // Only sizes with an existing resource named icon name + size + ".gif" are used, e.g.
        // "...32.gif". If none exist, the window gets an empty icon list.
        int[] availSizes = new int[] { 16, 32, 48, 64 };
        List<Image> imageList = new ArrayList<>();
        for (int i : availSizes) {
            InputStream is = StartUtilities.class.getResourceAsStream(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME")
                + i + ".gif");
            if (is != null) {
                imageList.add(DataLoader.loadImage(is));
            }
        }
        window.setIconImages(imageList);
    }

    /**
     * Worker method to get the status asynchronously.
     * 
     */
    protected static class PingWorker extends Task<Boolean> {

        private final String ipAddress;

        private final javafx.stage.Window owner;

        protected PingWorker(javafx.stage.Window owner, String ipAddress) {
            this.ipAddress = ipAddress;
            // The owner window belongs to JavaFX, so the worker must be created on the FX
            // application thread.
            assert Platform.isFxApplicationThread();
            this.owner = owner;
        }

        @Override
        protected Boolean call() throws Exception {

            // This runs on the executor thread. It gives up after 3000 ms. An unresolvable host
            // name throws, which ends in failed().
            return InetAddress.getByName(ipAddress).isReachable(PING_TIMEOUT_MSEC);
        }

        @Override
        protected void failed() {

            super.failed();
            // failed() and succeeded() run on the FX application thread, so they may show alerts
            // directly.
            AlertUtils.showAlert(Alert.AlertType.ERROR, getText("pingResult.error.title"), getText("pingResult.checkFailed") + ": " + ipAddress);
        }

        @Override
        protected void succeeded() {

            super.succeeded();
            try {
                // The task has already completed here, so get() returns at once.
                boolean reachable = get();
                String msg = getText(reachable ? "pingResult.reachable" : "pingResult.notReachable");
                Alert.AlertType alertType = reachable ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING;
                AlertUtils.showAlert(alertType, getText("reachable.title") + " " + ipAddress + " - "
                    + AbstractCompanyDefaults.getString("$DEVICE_BROWSER"), msg);
            } catch (InterruptedException | ExecutionException e) {
                // Nothing to do here
            }
        }
    }

    private static String getText(String token) {

        // Looks up a localized UI text for the given key.
        return LocalizationUtils.getString(token);
    }

    /**
     * Starts an asynchronous reachability check and shows the result in an alert.
     * 
     * @param ipAddress the IP Address of the device to ping.
     * @param owner JavaFX window for alerts
     */
    public void ping(String ipAddress, javafx.stage.Window owner) throws IOException {

        // A fresh single-thread executor is used per ping. shutdown() lets the submitted check
        // finish, after which the thread ends.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new PingWorker(owner, ipAddress));
        executor.shutdown();
        assert Platform.isFxApplicationThread();
    }

    /**
     * Start a program with the given parameters. The path may contain '$IPADDRESS', this will be replaced with the
     * correct IP address.
     * 
     * @param ipAddress The IP address selected in the tree
     * @param path The path to start (may contain '$IPADDRESS')
     * @param defaultCmd Default to be used if path is empty
     * @throws IOException
     */
    private void startApplication(String ipAddress, String path, String defaultCmd) throws IOException {
        // Check for empty
        if (path == null || path.isEmpty()) {
            path = defaultCmd;
        }
        // Reached only when path was empty and no default was given. In that case nothing is
        // started.
        if (path == null)
            return;
        // if IPADDRESS token is not contained, add it at the end
        if (!path.contains(IPADDRESS_TOKEN))
            path = path + " " + IPADDRESS_TOKEN;
        // The token is appended before splitting, so an IP-less command such as "ping" becomes
        // "ping $IPADDRESS".
        List<String> params = buildExecString(path);
        // Replace token by real IP address
        for (int i = 0; i < params.size(); i++) {
            // Only an element equal to the whole token is replaced. A token embedded in a larger
            // argument, such as "host=$IPADDRESS", stays as it is.
            if (params.get(i).equals(IPADDRESS_TOKEN))
                params.set(i, ipAddress);
        }
        // The logged path still holds the token, not the resolved address.
        LOGGER.log(Level.FINE, "Starting: {0}", path);

        ProcessBuilder pb = new ProcessBuilder(params);
        // Each started process is kept so that stopAll can destroy it later.
        execList.add(new ExternalProcess(pb.start(), params));
    }

    /**
     * Builds an exec string array used for {@code ProcessBuilder}.
     * 
     * @param path the path of an external program (including placeholders).
     * @return an exec string array used for {@code ProcessBuilder}.
     */
    private static List<String> buildExecString(String path) {

        // Note: path should not be a URI here.

        final String execStr = getQuotedExeStringFromCmdLine(path.trim());

        final String[] pathElements = StringUtilities.splitBlanksKeepQuoted(execStr);

        if (pathElements.length == 0) {
            // An empty or all-blank path gives no elements. Rejecting it here keeps a bare
            // "cmd.exe /c start" or "xterm -e" from being launched.
            throw new IllegalArgumentException("Can't build command from path: <" + path + ">");
        }

        final List<String> execList = new ArrayList<String>();

        if (OSHelper.isWindows()) {
            // Execute using cmd of windows
            execList.add("cmd.exe");

            /*
             * How it works: - /c: Cmd should exit immediately - start: Start a detached program which is not waiting for
             * a thread to finish: "" is a place holder for the application description. This avoids that the application
             * description will later be used as closing the windows
             */

            execList.add("/c");
            execList.add("start");
            // start takes its first quoted argument as the window title. Passing an empty title
            // keeps a quoted program path from being taken as that title.
            execList.add("\"\"");
        } else {
            // Outside Windows the program runs inside a new xterm window, so console tools such as
            // ping stay visible.
            execList.add("xterm");
            execList.add("-e");
        }

        // Insert all the elements defined in the string array.
        execList.addAll(Arrays.asList(pathElements));

        // For "ping $IPADDRESS" on Windows the result is [cmd.exe, /c, start, "", ping,
        // $IPADDRESS].
        return execList;
    }

    /**
     * Assumptions: - There is no space between the executable path and the optional parameter(s). - The path and every
     * parameter does not contain any space or the path and every parameter is covered with '"'.
     * 
     * @param cmdLine the command line.
     * @return the quoted command line (just the executed path is quoted, if necessary).
     */
    private static String getQuotedExeStringFromCmdLine(String cmdLine) {

        final String lowerCaseExeString = cmdLine.toLowerCase();

        final int exeIndex = lowerCaseExeString.indexOf(".exe");

        if (exeIndex == -1) {
            return cmdLine;
        }

        // Cuts after the first ".exe", ignoring case. For example, "C:\Program Files\tool.exe -x"
        // gives the executable "C:\Program Files\tool.exe".
        final String executable = cmdLine.substring(0, exeIndex + ".exe".length()).trim();

        final String quotedExe = StringUtilities.getQuotedStringIfHasBlanks(executable);

        // The helper changed nothing, so the executable has no blanks and the command line can be
        // split as it is.
        if (quotedExe.equals(executable)) {
            // Nothing to do.
            return cmdLine;
        }

        // The parameters are the rest after the executable, keeping their leading blank. The
        // quoted executable is then rejoined with " -x".
        final String parameter = cmdLine.substring(executable.length());

        return quotedExe + parameter;
    }

    /**
     * Setter method to ping command
     * 
     * @param pingCmd The pingCmd to set.
     */
    public void setPingCmd(String pingCmd) {
        this.pingCmd = pingCmd;
    }

    /**
     * Setter method to telnet command
     * 
     * @param telnetCmd The telnetCmd to set.
     */
    public void setTelnetCmd(String telnetCmd) {
        this.telnetCmd = telnetCmd;
    }

    /**
     * Setter method to ssh command
     * 
     * @param sshCmd to set.
     */
    public void setSSHCmd(String sshCmd) {
        this.sshCmd = sshCmd;
    }

    /**
     * Getter method to telnet command
     * 
     * @return telnetCmd.
     */
    public String getTelnetCmd() {
        return telnetCmd;
    }

    /**
     * Getter method to ssh command
     * 
     * @return sshCmd.
     */
    public String getSSHCmd() {
        return sshCmd;
    }

    /**
     * Getter method to ping command
     * 
     * @return pingCmd.
     */
    public String getPingCmd() {
        return pingCmd;
    }
}
