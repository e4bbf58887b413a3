/*
 * Launches a device's web-interface applet from the command line inside a JFrame and reports the
 * result to a parent process through prefixed lines on standard output. The constructor installs a
 * TLS context with a custom trust manager and parses the options. run() then calls open, which
 * starts a stdin listener for Show/EXIT commands and loads the applet through AppletManager on the
 * event dispatch thread. Load failures go through handleOpenAppletExcecutionException. It may
 * retry once over plain HTTP or once with /index.html appended; otherwise it classifies the device
 * by its Server header and probes, and ends the process with an Error: or Info: line. Every exit
 * path uses Runtime.halt, so fail never returns to its caller.
 */
package hmi.appletLauncher;

import hmi.appletLauncher.components.CertificateDetailPanel;
import hmi.appletLauncher.exceptions.AppletInspectorException;
import hmi.appletLauncher.exceptions.UnauthorizedAppletException;
import hmi.appletLauncher.utils.LocalizationUtils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.common.ImageResolver;
import hmi.common.utils.ArgumentHelper;
import hmi.common.utils.DataLoader;
import hmi.common.utils.exelauncher.StdIn;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * Start applet from commandline, opens a JFrame with the applet in it.
 */
public class AppletLauncher implements ActionListener {

    /**
     * Matches one dotted IPv4 address whose four octets are each limited to 0–255; getProductName
     * uses it to strip the address out of the page title.
     */
    private static final String IP_REGEX = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    /**
     * Prefixes of the lines written to standard output, which a controlling process reads;
     * FINISHED marks a successful open, and ERROR or INFO precede the final line before the
     * process halts.
     */
    private static final String IMAGE_FILE_NAME = "ImageFileName:";
    private static final String PRODUCT_NAME = "ProductName:";
    private static final String ADDRESS = "Address:";
    private static final String FINISHED = "Finished";
    private static final String ERROR = "Error:";
    private static final String INFO = "Info:";
    /**
     * Commands read from standard input by the scanner thread in open; matching uses startsWith,
     * so any line beginning with these words triggers them.
     */
    private static final String SHOW = "Show";
    private static final String EXIT = "EXIT";

    /**
     * Command-line option names read with ArgumentHelper in the constructor; each takes the
     * following argument as its value.
     */
    private static final String ADDRESS_OPTION = "-address";

    private static final String USER_OPTION = "-user";
    private static final String PASSWORD_OPTION = "-password";

    private static final String LOCALE_OPTION = "-locale";
    private static final String APPCONTEXT_OPTION = "-XuseAppContext";
    /**
     * True reloads the applet in this process with a new AppletManager; false restarts the whole
     * launcher through a shell script. Defaults to true when the option is absent.
     */
    private final boolean useAppContext;

    /**
     * Removes IP addresses and surrounding dashes from the HTML title.
     */
    private static String getProductName(final String htmlTitle) {
        String productName = htmlTitle.replaceAll(IP_REGEX, "").trim();
        if (productName.startsWith("-")) {
            productName = productName.substring(1).trim();
        }
        if (productName.endsWith("-")) {
            productName = productName.substring(0, productName.length() - 1).trim();
        }
        return productName;
    }

    /**
     * The current user directory ("user.dir" system property).
     */
    private static final String USER_DIR = System.getProperty("user.dir");
    /**
     * Subdirectory of the working directory that is handed to createApplet as its cache location.
     */
    private static final String WEBIF_CACHE_DIR = "cache";
    /**
     * Passed unchanged to AppletManager.createApplet as its timeout argument, both on first open
     * and on reload.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    /**
     * First three characters of the SERVER_IDENTIFIER if the device is a BAT product.
     */
    private static final String SERVER_BAT_IDENTIFIER_PREFIX = "BAT";

    /**
     * The server identifier of GarrettCom devices.
     */
    private static final String SERVER_GARRETTCOM_IDENTIFIER = "WindWeb";

    /**
     * The server identifier of HiSCOM IS 30 devices.
     */
    private static final String SERVER_HISCOM_IS_30_IDENTIFIER = "JHW";

    /**
     * Compared with String.matches against the whole Server header: a fixed word whose letters may
     * each be upper or lower case, followed by anything.
     */
    private static final String SERVER_BAT_IDENTIFIER_PATTERN = "^[Hh][Ii][Rr][Ss][Cc][Hh][Mm][Aa][Nn][Nn].*";

    /**
     * Taken from -address; it is also reused for the reload script and the timeout message, so it
     * keeps the user's original form rather than the URL that was finally opened.
     */
    private String startAddress;
    private JFrame appletFrame;
    private AppletManager appletManager;

    /**
     * Credentials from the command line; only the first createApplet call in openInBackground
     * receives them, and an in-process reload passes null for both.
     */
    private String user;
    private String password;

    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenuItem exitMenuItem;
    private JMenuItem loginScreeMenuItem;
    private JMenu toolsMenu;
    private JMenuItem retrieveProductCertificateMenuItem;

    /**
     * Installed into the default HTTPS socket factory by the constructor; showProductCertificate
     * reads its certs field for the connection tab.
     */
    private DeviceX509TrustManager trustManager;

    /**
     * Entry point after construction; open asserts it is on the event dispatch thread, so this
     * must be invoked there.
     */
    protected void run() {
        open(startAddress);
    }

    /**
     * Sets JVM-wide state before parsing options: every later HttpsURLConnection uses the socket
     * factory built here, and the default Locale changes for the whole process.
     */
    protected AppletLauncher(final String[] args) {
        SSLContext sslContext = null;
        try {
            // Prefers a TLSv1.2 context and falls back to the generic "TLS" protocol name when the
            // runtime lacks it.
            sslContext = SSLContext.getInstance("TLSv1.2");
        } catch(NoSuchAlgorithmException ex) {
            try {
                sslContext = SSLContext.getInstance("TLS");
            } catch(NoSuchAlgorithmException exsub) {
            }
        }
        try {
            this.trustManager = new DeviceX509TrustManager();
            sslContext.init(null, new TrustManager[] { this.trustManager }, null);
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
        }
        // Makes every HttpsURLConnection created afterwards, including those AppletManager opens,
        // validate servers through trustManager.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

        // Each option is read only if present, so absent options leave the fields null and
        // AppletManager receives null credentials.
        if (ArgumentHelper.find(args, ADDRESS_OPTION)) {
            startAddress = ArgumentHelper.getStringArg(args, ADDRESS_OPTION);
        }
        if (ArgumentHelper.find(args, USER_OPTION)) {
            user = ArgumentHelper.getStringArg(args, USER_OPTION);
        }
        if (ArgumentHelper.find(args, PASSWORD_OPTION)) {
            password = ArgumentHelper.getStringArg(args, PASSWORD_OPTION);
        }

        if (ArgumentHelper.find(args, LOCALE_OPTION)) {
            // Only a language code is taken, e.g. "-locale de" yields Locale("de") with no
            // country; LocalizationUtils lookups then use it.
            Locale.setDefault(new Locale(ArgumentHelper.getStringArg(args, LOCALE_OPTION)));
        }

        // Missing option means true, so only an explicit false value selects the restart-by-script
        // mode.
        if (ArgumentHelper.find(args, APPCONTEXT_OPTION)) {
            useAppContext = ArgumentHelper.getBoolArg(args, APPCONTEXT_OPTION);
        } else {
            useAppContext = true;
        }

    }

    /**
     * Handler for the login menu item: rebuilds the applet in place or replaces the process,
     * depending on useAppContext.
     */
    private void reinitApplet() {
        if (useAppContext) {
            this.reinitAppletAppContext();
        } else {
            this.reinitAppletExec();
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Dispatches by comparing the event source with the menu items created in initFrame;
        // configMenuItem registers this object on each item, so all three arrive here.
        if (e.getSource().equals(retrieveProductCertificateMenuItem)) {
            showProductCertificate();
        } else if (e.getSource().equals(exitMenuItem)) {
            exit(0);
        } else if (e.getSource().equals(loginScreeMenuItem)) {
            reinitApplet();
        } else {
            // Any other source only has its event parameters printed to standard output.
            System.out.println(e.paramString());
        }
    }

    /**
     * Shows two certificate tabs: the chain captured by the trust manager during the TLS
     * connection, and the signers of the code now in the frame. It reports an info message and
     * returns when no device has been opened yet.
     */
    private void showProductCertificate() {
        final AppletInspector inspector = appletManager.getInspector();
        if (inspector == null) {
            JOptionPane.showMessageDialog(appletFrame, LocalizationUtils.getString("infoText.noOpenDevice"));
            return;
        }

        // The content pane is the loaded applet, so its class's code source gives the certificates
        // that signed the applet jar.
        Certificate[] jarcerts = appletFrame.getContentPane().getClass().getProtectionDomain().getCodeSource()
                .getCertificates();

        X509Certificate[] certs = trustManager.certs;
        // Document-modal relative to the applet frame, so the frame is blocked while the dialog is
        // shown.
        final JDialog dialog = new JDialog(appletFrame, Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setLocationRelativeTo(appletFrame);
        dialog.setLayout(new GridBagLayout());

        JTabbedPane tabbedPane = new JTabbedPane();

        // The connection tab shows serial numbers in hexadecimal; the jar tab passes false.
        tabbedPane.addTab(LocalizationUtils.getString("certificate.connection"), getCertPanel(certs, true));
        tabbedPane.addTab(LocalizationUtils.getString("certificate.jarfile"), getCertPanel(jarcerts, false));
        dialog.setTitle(LocalizationUtils.getString("certficate.title"));
        GridBagConstraints ext = new GridBagConstraints();
        ext.gridx = 0;
        ext.gridy = 0;
        ext.gridwidth = 2;
        ext.gridheight = 1;
        dialog.add(tabbedPane, ext);

        final JButton closeButton = new JButton(
                LocalizationUtils.getString("certificate.closeButton.text"));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                dialog.dispose();
            }
        });
        ext = new GridBagConstraints();
        ext.gridx = 0;
        ext.gridy = 1;
        ext.weightx = 1;
        ext.weighty = 1;
        // An empty panel with weight 1 in both directions fills the spare cell on row 1 so the
        // close button sits after it.
        dialog.add(new JPanel(), ext);
        ext = new GridBagConstraints();
        ext.gridx = 1;
        ext.gridy = 1;
        ext = new GridBagConstraints();
        dialog.add(closeButton, ext);
        dialog.pack();
        dialog.setResizable(false);
        // Modal, so this call returns only after the close button disposes the dialog or it is
        // otherwise closed.
        dialog.setVisible(true);

    }

    /**
     * Wraps CertificateDetailPanel so that any exception while building or filling it shows a
     * plain "internal error" label in the tab instead of aborting the dialog.
     */
    private JComponent getCertPanel(final Certificate[] certs, boolean serialNumberAsHex) {
        JComponent connectionCertificate;
        try {
            final CertificateDetailPanel certPanel = new CertificateDetailPanel();
            certPanel.setCerts(certs, serialNumberAsHex);
            connectionCertificate = certPanel;
        } catch (Exception ex) {
            connectionCertificate = new JLabel("internal error");
        }
        return connectionCertificate;
    }

    /**
     * Reloads the applet inside this JVM. It stops and destroys the current applet, then builds a
     * new AppletManager for the same address and loads the applet on a SwingWorker thread so the
     * event dispatch thread stays free. done swaps it into the frame.
     */
    private void reinitAppletAppContext() {
        final Container container = appletFrame.getContentPane();
        if ((container != null) && (container instanceof JApplet)) {
            final JApplet applet = (JApplet)container;
            // stop precedes destroy as in the applet life cycle; any Throwable from destroy is
            // ignored so the reload still goes ahead.
            applet.stop();
            try {
                applet.destroy();
            } catch (final Throwable igonore) {
            }
        }
        // Must run after the old applet is torn down and before the worker starts, because both
        // doInBackground and done read the appletManager field.
        appletManager = new AppletManager(appletManager.getAddress(), useAppContext);
        // An empty panel replaces the destroyed applet while loading, with a wait cursor as
        // feedback.
        appletFrame.setContentPane(new JPanel());
        appletFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        final SwingWorker<JApplet, Object> sw = new SwingWorker<JApplet, Object>() {

            @Override
            protected JApplet doInBackground() throws Exception {
                // Runs off the event dispatch thread; credentials are null here, unlike the first
                // load in openInBackground.
                return appletManager.createApplet(getWebIfCacheDir(), CONNECTION_TIMEOUT, null, null);
            }

            @Override
            public void done() {
                try {
                    appletFrame.setCursor(Cursor.getDefaultCursor());
                    // get returns the applet from doInBackground or throws ExecutionException
                    // wrapping its failure; done runs on the event dispatch thread, so frame
                    // updates are allowed here.
                    appletFrame.setContentPane(get());
                    if (isManagementSoftwareApplet(appletManager)) {
                        appletFrame.setJMenuBar(null);
                    }
                    appletFrame.setTitle(getWindowTitle(appletManager.getInspector().getTitle(), appletManager.getAddress()));
                    // Hiding and re-showing the frame, then revalidate, makes the new content pane
                    // and a removed menu bar take effect.
                    appletFrame.setVisible(false);
                    appletFrame.setVisible(true);
                    appletFrame.revalidate();
                } catch (final ExecutionException ee) {
                    // Only a connection failure is reported to the user; every other failure is
                    // swallowed and leaves the empty placeholder panel in place.
                    if (ee.getCause() instanceof ConnectException) {
                        JOptionPane.showMessageDialog(appletFrame, LocalizationUtils
                                .getString("errorText.connectionTimeout") + " " + startAddress);
                    }
                } catch (final Exception ex) {
                }
            }
        };
        sw.execute();
    }

    private void reinitAppletExec() {
        // Starts a new launcher through ./AppletLauncher.sh relative to the working directory,
        // passing the current address and language and forcing the exec mode with -XuseAppContext
        // false.
        final ProcessBuilder pb = new ProcessBuilder("./AppletLauncher.sh", ADDRESS_OPTION, startAddress, LOCALE_OPTION,
                Locale.getDefault().getLanguage(), APPCONTEXT_OPTION, "false");
        try {
            pb.inheritIO().start();
        } catch (final IOException ex) {
            JOptionPane.showMessageDialog(appletFrame, ex.getMessage());
            return;
        }
        // The child inherits this process's standard streams, and this process halts only after
        // the child started; if start fails, the error is shown and this launcher keeps running.
        exit(0);
    }

    static String getWindowTitle(final String htmlTitle, final URL address) {
        final StringBuilder windowTitle = new StringBuilder();
        windowTitle.append(address);
        windowTitle.append(" ");
        windowTitle.append(getProductName(htmlTitle));
        windowTitle.append(" - ");
        windowTitle.append(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
        return windowTitle.toString();
    }

    private void initFrame() {
        appletFrame = new JFrame();
        // Builds a new frame on each call; openMainWindow calls this before showing the applet.
        appletFrame.setSize(new Dimension(1200, 700));

        setFrameIcon(appletFrame);

        menuBar = new JMenuBar();
        appletFrame.setJMenuBar(menuBar);

        menuBar.add(fileMenu = new JMenu());
        configMenu(fileMenu, "menu.file");
        fileMenu.add(loginScreeMenuItem = new JMenuItem());
        configMenuItem(loginScreeMenuItem, "menuItem.login", null);
        fileMenu.add(exitMenuItem = new JMenuItem());
        configMenuItem(exitMenuItem, "menuItem.exit", "/images/exit.png");

        menuBar.add(toolsMenu = new JMenu());
        configMenu(toolsMenu, "menu.tools");
        toolsMenu.add(retrieveProductCertificateMenuItem = new JMenuItem());
        configMenuItem(retrieveProductCertificateMenuItem, "menuItem.retrieveProductCertificate",
            "/images/certificate_view.png");

        // Closing the window does nothing by itself; the listener routes it to exit(0) so the JVM
        // halts immediately.
        appletFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        appletFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                exit(0);
            }
        });
    }

    private void exit(final int status) {
        // halt ends the JVM at once without running shutdown hooks, so callers such as fail never
        // continue past this call.
        Runtime.getRuntime().halt(status);

    }

    /**
     * Text comes from the localization bundle under token; a missing ".mnemonic" entry leaves the
     * menu without a mnemonic, and its first character is used otherwise.
     */
    private static void configMenu(final JMenu comp, final String token) {
        comp.setName(token);

        comp.setText(LocalizationUtils.getString(token));
        try {
            String mnemonic = LocalizationUtils.getString(token + ".mnemonic");
            comp.setMnemonic(mnemonic.charAt(0));
        } catch (MissingResourceException ex) {
        }

    }

    /**
     * Like configMenu, but also sets an optional tooltip and an icon loaded from iconPath when one
     * is given; missing bundle entries are skipped individually.
     */
    private void configMenuItem(final AbstractButton comp, final String token, final String iconPath) {
        comp.setName(token);

        comp.setText(LocalizationUtils.getString(token));
        try {
            comp.setToolTipText(LocalizationUtils.getString(token + ".tooltip"));
        } catch (MissingResourceException ex) {
        }

        try {
            if (iconPath != null) {
                comp.setIcon(DataLoader.getImage(iconPath));
            }
        } catch (MissingResourceException ex) {
        }

        try {
            String mnemonic = LocalizationUtils.getString(token + ".mnemonic");
            comp.setMnemonic(mnemonic.charAt(0));
        } catch (MissingResourceException ex) {
        }

        // Registers this launcher as listener so clicks reach actionPerformed.
        comp.addActionListener(this);
    }

    /**
     * Sets the window icons from the company icon resources in the sizes 16, 32, 48 and 64.
     */
    private static void setFrameIcon(final Window window) {
        // The resource name is the branded base name plus size plus ".gif", e.g. base "icon" gives
        // "icon16.gif"; sizes whose resource is missing are skipped, so the list may end up
        // shorter or empty.
        int[] availSizes = { 16, 32, 48, 64 };
        final List<Image> imageList = new ArrayList<>();

        for (final int i : availSizes) {
            final InputStream is = AppletLauncher.class.getResourceAsStream(AbstractCompanyDefaults
                .getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME")
                + i + ".gif");
            if (is != null) {
                imageList.add(DataLoader.loadImage(is));
            }
        }
        window.setIconImages(imageList);
    }

    /**
     * The message helpers below only look up localized text; address-based ones append the address
     * after a space.
     */
    private String getConnectionRefusedMessage(final String address) {
        return LocalizationUtils.getString("errorText.connectionTimeout") + " " + address;
    }

    private String getInvalidSignatureMessage() {
        return LocalizationUtils.getString("errorText.invalidSignature");
    }

    private String getInvalidAddressMessage(final String address) {
        return LocalizationUtils.getString("errorText.invalidAddress") + " " + address;
    }

    private String getSSLHandshakeErrorMessage() {
        return LocalizationUtils.getString("errorText.sslHandshakeError");
    }

    private String getGenericErrorMessage() {
        return LocalizationUtils.getString("errorText.notStartableInHiView");
    }

    /**
     * The return value of mkdir is ignored, so an existing directory is reused as is.
     */
    private static File getWebIfCacheDir() {
        final File tmpDir = new File(USER_DIR, WEBIF_CACHE_DIR);
        tmpDir.mkdir();
        return tmpDir;
    }

    /**
     * The OEM object registered under this key is expected to be an ImageResolver; the cast fails
     * otherwise.
     */
    private ImageResolver getImageResolver() {
        return (ImageResolver) AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GLOBAL_IMAGE_RESOLVER");
    }

    /**
     * Runs on the event dispatch thread, as the assertion requires, and blocks it while the applet
     * loads. On success it writes the ImageFileName, ProductName and Address lines, opens the
     * window, then prints Finished. Any exception goes to the failure handler, which may call this
     * method again with a changed URL and flags.
     */
    private void openInBackground(final URL address, final boolean tryWithHTTP, final boolean tryIndexPage) {
    	assert EventQueue.isDispatchThread();

        try {
            appletManager = new AppletManager(address, useAppContext);
            final JApplet jApplet = appletManager.createApplet(getWebIfCacheDir(), CONNECTION_TIMEOUT, user, password);
            final AppletInspector inspector = appletManager.getInspector();
            // The image name depends on the applet's jar URL, the page title and the "launchClass"
            // applet parameter.
            System.out.println(IMAGE_FILE_NAME + getImageResolver().getImageFileName(inspector.getJarURL(),
                    inspector.getTitle(), appletManager.getAppletStub().getParameter("launchClass")));
            System.out.println(PRODUCT_NAME + getProductName(inspector.getTitle()));
            System.out.println(ADDRESS + address.toString());
            // With useAppContext the window is opened from a thread in the applet's own thread
            // group; otherwise it is opened directly on this thread.
            if (useAppContext) {
                this.openMainWindowInAppletThreadGroup(jApplet);
            } else {
                this.openMainWindow(jApplet);
            }
            // Printed only after the window is shown; the controlling process sees either this
            // line or a failure line.
            System.out.println(FINISHED);
        } catch (final Exception ex) {
            // Only one level is unwrapped, so the handler sees the direct cause when there is one
            // and the exception itself otherwise.
            Throwable cause = ex;
            if (ex.getCause() != null) {
                cause = ex.getCause();
            }
            handleOpenAppletExcecutionException(cause, address, tryWithHTTP, tryIndexPage);
        }
    }

    /**
     * Creates a thread in the AppletManager's thread group that runs openMainWindow through
     * EventQueue.invokeAndWait, so the window is created from a thread of that group.
     */
    private void openMainWindowInAppletThreadGroup(final JApplet jApplet) throws InterruptedException {
        final Thread t = new Thread(appletManager.getThreadGroup(), new Runnable() {

            @Override
            public void run() {
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            AppletLauncher.this.openMainWindow(jApplet);
                        }
                    });
                } catch (final Exception ignore) {
                }
            }
        });
        t.start();
        // join waits for the new thread to finish, so the window has been opened, or the failure
        // swallowed, before Finished is printed.
        t.join();
    }

    /**
     * True when the applet jar's URL path contains the branded management-software base name; such
     * applets are shown without this launcher's menu bar.
     */
    private boolean isManagementSoftwareApplet(final AppletManager appletManager) {
        final String jarBaseName = AbstractCompanyDefaults.getString("DEVICE_BROWSER_MGMT_SW_JARFILE_BASENAME");
        return appletManager.getInspector().getJarURL().getPath().contains(jarBaseName);
    }

    /**
     * initFrame must run first because it creates the appletFrame that the following lines
     * configure.
     */
    private void openMainWindow(final Container jApplet) {
        initFrame();
        if (this.isManagementSoftwareApplet(appletManager)) {
            appletFrame.setJMenuBar(null);
        }
        appletFrame.setTitle(getWindowTitle(appletManager.getInspector().getTitle(), appletManager.getAddress()));
        appletFrame.setContentPane(jApplet);
        appletFrame.setVisible(true);
    }

    /**
     * Prints the message for the controlling process and halts with status 1; it never returns.
     */
    private void fail(final String message) {
        System.out.println(message);
        exit(1);
    }

    /**
     * Maps a load failure to one output line or to one retry. An unknown host and a bad signature
     * fail directly. A connection failure retries once over HTTP when allowed. An
     * AppletInspectorException classifies the device and usually ends with "Info:BROWSER". Each
     * retry clears its flag, so at most one HTTP retry and one index-page retry can happen.
     */
    private void handleOpenAppletExcecutionException(final Throwable cause, final URL address, final boolean tryWithHTTP, final boolean tryIndexPage) {
        if (cause instanceof UnknownHostException) {
            // webif not found: invalid host address
            fail(ERROR + getInvalidAddressMessage(address.toString()));
        } else if (cause instanceof ConnectException) {
            // A CertificateException inside the ConnectException ends the process with the
            // connection-refused message even when an HTTP retry is allowed.
            if (cause.getCause() instanceof CertificateException) {
                // call failed: host not found or connection refused
                fail(ERROR + getConnectionRefusedMessage(address.toString()));
            } else if (tryWithHTTP) {
                // Same address with its https scheme replaced by http; tryWithHTTP becomes false
                // so this retry happens at most once.
                openInBackground(buildHttpUrl(address), false, tryIndexPage);
            } else {
                // call failed: host not found or connection refused
                fail(ERROR + getConnectionRefusedMessage(address.toString()));
            }
        } else if (cause instanceof UnauthorizedAppletException) {
            // call failed: signature of applet not ok
            fail(ERROR + getInvalidSignatureMessage());
        } else if (cause instanceof AppletInspectorException) {
        	
        	// Written before the device checks so that the controlling process gets the address
        	// even though no Finished line follows.
        	System.out.println(ADDRESS + address);

            final AppletInspector inspector = appletManager.getInspector();

            final AppletInspectorException appletException = (AppletInspectorException)cause;
            String server = "";
            try {
                // A response without a Server header makes this throw NullPointerException,
                // leaving server as "", which fails all three header checks below.
                server = appletException.getHeaderFields().get("Server").get( 0 );
            } catch( final NullPointerException ex ) {
            }
            // The header checks run in order and each match halts through fail, so at most one of
            // them acts; a missing image or failed name read halts with the generic error first.
            if (isBatDevice(server)) {
                final String imageFile = getImageResolver().getOemProductImageFileName(ImageResolver.OemProduct.BAT);
                if (imageFile == null) {
                    fail(ERROR + getGenericErrorMessage());
                }
                try {
                    inspector.readBatSystemName();
                } catch (final Exception ex) {
                    fail(ERROR + getGenericErrorMessage());
                }
                System.out.println(IMAGE_FILE_NAME + imageFile);
                System.out.println(PRODUCT_NAME + inspector.getDeviceName());
                // The Info:BROWSER line follows the ImageFileName and ProductName lines and ends
                // the process with status 1.
                fail(INFO + "BROWSER");
            }
            if (isGarrettComDevice(server)) {
                final String imageFile = getImageResolver().getOemProductImageFileName(ImageResolver.OemProduct.GARRETTCOM);
                if (imageFile == null) {
                    fail(ERROR + getGenericErrorMessage());
                }
                System.out.println(IMAGE_FILE_NAME + imageFile);
                System.out.println(PRODUCT_NAME + "Garrettcom");
                fail(INFO + "BROWSER");
            }

            if (isHiSCOM_IS30(server)) {
                System.out.println(IMAGE_FILE_NAME
                    + getImageResolver().getOemProductImageFileName(ImageResolver.OemProduct.HISCOM_IS30));
                System.out.println(PRODUCT_NAME + "IS30");
                fail(INFO + "BROWSER");
            }
            
            // If isHiSCOM returns false without throwing, control falls through to the generic
            // error below; the further probes run only when it throws IOException.
            try {
                if(inspector.isHiSCOM()) {
                    System.out.println(IMAGE_FILE_NAME
                        + getImageResolver().getOemProductImageFileName(inspector.getOemProduct(inspector.getDeviceName())));
                    System.out.println(PRODUCT_NAME + inspector.getDeviceName());
                    fail(INFO + "BROWSER");
                }
            } catch( final IOException ex) {
                // The device-info check and the three OEM product checks each print their own
                // ImageFileName and ProductName lines when they match, before this Info line; they
                // are evaluated left to right and stop at the first match.
                if (isHiOSHtml5() || isOemProduct(ImageResolver.OemProduct.GECKO)
                    || isOemProduct(ImageResolver.OemProduct.OWL) || isOemProduct(ImageResolver.OemProduct.OWL_M12)) {
                    fail(INFO + "BROWSER");
                }
                if (tryIndexPage) {
                    try {
                        openInBackground(new URL(address.toExternalForm() + "/index.html"), tryWithHTTP, false);
                        return;
                    } catch (final MalformedURLException mex) {
                        fail(ERROR + getGenericErrorMessage());
                    }
                }
                // not able to start webif in hiview
                fail(ERROR + getGenericErrorMessage());
            }
            // Reached when the device check returns false without throwing.
            fail(ERROR + getGenericErrorMessage());
        } else if (cause instanceof SSLHandshakeException) {
            fail(ERROR + getSSLHandshakeErrorMessage());
        } else {
            fail(ERROR + getGenericErrorMessage());
        }
    }

    /**
     * True for a header starting with the plain prefix or matching the case-insensitive pattern;
     * an empty header gives false.
     */
    static boolean isBatDevice(final String server) {
        return server.startsWith(SERVER_BAT_IDENTIFIER_PREFIX)
                || server.matches(SERVER_BAT_IDENTIFIER_PATTERN);
    }

    static boolean isGarrettComDevice(final String server) {
        return server.startsWith(SERVER_GARRETTCOM_IDENTIFIER);
    }

    static boolean isHiSCOM_IS30(final String server) {
        return server.startsWith(SERVER_HISCOM_IS_30_IDENTIFIER);
    }

    private void open(final String address) {
        assert EventQueue.isDispatchThread();
        System.out.println("Started");
        final Thread scannerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("AppletLauncher, wait for input on stdin");
                try {
                    StdIn.fix();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                final Scanner sc = new Scanner(System.in);
                // Runs until standard input closes; as a daemon thread it does not keep the JVM
                // alive.
                while (sc.hasNextLine()) {
                    final String nextLine = sc.nextLine();
                    System.out.println("AppletLauncher, received from Stdin: " + nextLine);
                    // Frame changes are posted to the event dispatch thread; iconifying then
                    // restoring, toggling visibility and toFront bring a minimized or hidden
                    // window to the front.
                    if (nextLine.startsWith(SHOW)) {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                              appletFrame.setState(Frame.ICONIFIED);
                              appletFrame.setState(Frame.NORMAL);
                              appletFrame.setVisible(false);
                              appletFrame.setVisible(true);
                              appletFrame.toFront();
                            }
                        });
                    } else if (nextLine.startsWith(EXIT)) {
                        exit(0);
                    }
                }
            }
        });
        // Daemon status lets the process end when other threads finish even while this thread is
        // still blocked reading input.
        scannerThread.setDaemon(true);
        scannerThread.start();
        try {
            openInBackground(new URL(address), false, false);
        } catch (MalformedURLException mfe) {
            try {
                openInBackground(buildHTTPS_URL(address), true, true);
            } catch (MalformedURLException mfe2) {
                System.out.println(ERROR + getGenericErrorMessage());
            }
        }
    }

    private static URL buildHttpUrl(final URL url) {
        try {
            return new URL(url.toExternalForm().replaceFirst("[hH][tT][tT][pP][sS]://", "http://"));
        } catch (final MalformedURLException ignore) {
            throw new RuntimeException(ignore);
        }
    }

    private URL buildHTTPS_URL(final String address) throws MalformedURLException {
        return new URL("https://" + address);
    }

    /**
     * Reads the device-info XML and needs a product family name or id plus a resolvable image
     * name; only then does it print the image and product lines and return true. Any exception is
     * printed and gives false.
     */
    private boolean isHiOSHtml5() {
        try {
            final AppletInspector inspector = appletManager.getInspector();
            inspector.readHiOS7DeviceInfoXml();
            if( inspector.getProductFamilyName() == null && inspector.getProductFamilyId() == null ) {
                return false;
            }
            final String imageName = getImageResolver().getHiosImageFileName( inspector.getProductFamilyId(), inspector.getProductFamilyName());
            if(imageName == null) {
                return false;
            }
            System.out.println(IMAGE_FILE_NAME + imageName);
            String deviceName = inspector.getDeviceName();
            // When the device name is null or empty, the product family name is printed as the
            // product name instead.
            if( deviceName == null || deviceName.isEmpty() ) {
                deviceName = inspector.getProductFamilyName();
            }
            System.out.println(PRODUCT_NAME + deviceName);
            return true;
        } catch (final Exception ex) {
        	ex.printStackTrace();
            return false;
        }
    }

    /**
     * Checks one of three OEM product types through the inspector, then requires an image name
     * from the resolver before printing the image and product lines. Exceptions give false.
     */
    private boolean isOemProduct( final ImageResolver.OemProduct product) {
        try {
            final AppletInspector inspector = appletManager.getInspector();
            boolean match = false;
            // Enum values other than these three leave match false, so this method returns false
            // for them.
            switch( product ) {
                case GECKO: match = inspector.isGecko((String[]) AbstractCompanyDefaults.getOEMObject("DEVICE_BROWSER_GECKO_OEM_NAMES"));
                	break;
                case OWL: match = inspector.isOwl(false);
                	break;
                case OWL_M12: match = inspector.isOwl(true);
                	break;
            }
            // The resolver is consulted only after a match, so a non-matching device never prints
            // any output lines.
            if( !match ) {
                return false;
            }
            final String imageName = getImageResolver().getOemProductImageFileName(product);
            if(imageName == null) {
                return false;
            }
            System.out.println(IMAGE_FILE_NAME + imageName);
            System.out.println(PRODUCT_NAME + inspector.getDeviceName());
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }
}
