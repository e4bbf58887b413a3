/*
 * Runs one external launcher process per device address and relays what it reports to a
 * WindowListener. A start request first looks for a registered process with the same address and,
 * if one is found, writes Show to its stdin; otherwise it spawns the platform script or executable
 * with -address and -locale and attaches reader threads to its stdout and stderr. The stdout
 * reader fills a DeviceInfo from prefixed lines and, on Finished, registers the process in
 * execList and starts a thread that waits for it to end, removes it and reports it closed. Error
 * and Info:BROWSER lines end the process instead, the latter opening the device address in the
 * default browser. UI work is passed to the JavaFX thread with Platform.runLater.
 */
package hmi.apps.deviceBrowser;

import hmi.apps.deviceBrowser.components.LoadPanel;
import hmi.apps.deviceBrowser.model.DeviceInfo;
import hmi.apps.deviceBrowser.utils.AlertUtils;
import hmi.apps.deviceBrowser.utils.DesktopHelper;
import hmi.apps.deviceBrowser.utils.LocalizationUtils;
import hmi.common.os.OSHelper;
import hmi.common.utils.exelauncher.StdInOutExeLauncher;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class AppletLauncherManager {
    /**
     * Created on first use by initWindow and then reused, so every WebView tab lands in the same
     * window.
     */
    private Stage primaryStage;
    private final TabPane tabPane = new TabPane();
    private final boolean START_HTML_BASED_APPLETS_INTERN = false;
    private static final String WIN_JRE_EXE_PATH = "./App/jre/bin/java";
    /**
     * Holds one entry per launcher that has printed Finished, keyed by the device URL it reported.
     * Reader threads add to it and wait-for-exit threads remove from it, so callers iterate over a
     * toArray snapshot or inside a synchronized block.
     */
    private final List<ExternalProcess> execList = Collections.synchronizedList(new ArrayList<>());
    private final static Logger LOGGER = Logger.getLogger(AppletLauncherManager.class.getPackage().getName());

    /**
     * Prefixes of the lines the launcher prints on stdout; the text after the first colon is the
     * value.
     */
    private final static String IMAGE_FILE_NAME = "ImageFileName:";
    private final static String PRODUCT_NAME = "ProductName:";
    private final static String ADDRESS = "Address:";
    private final static String FINISHED = "Finished";
    private final static String ERROR = "Error:";
    private final static String INFO = "Info:";

    /**
     * Commands written to the launcher's stdin, each followed by a newline.
     */
    private final static String SHOW = "Show";
    private final static String EXIT = "EXIT";



    static boolean isEqual(URL address, String hostAndPort) {
        String host = hostAndPort;

        int sep = hostAndPort.lastIndexOf(":");
        // A colon counts as a port separator only when it comes after any closing bracket. In
        // "[::1]:8080" the last colon follows "]", so the port is 8080; in "[::1]" the last colon
        // lies inside the brackets, so the whole string is compared as the host.
        if (sep > 0 && sep > hostAndPort.indexOf("]")) {
            int port = Integer.parseInt(hostAndPort.substring(sep + 1));
            host = hostAndPort.substring(0, sep);

            int urlPort = address.getPort();
            if (urlPort == -1) {
                urlPort = address.getDefaultPort();
            }

            return address.getHost().equals(host) && urlPort == port;

        } else {
            return address.getHost().equals(host);
        }
    }



    /**
     * Builds the stage around the shared tabPane only once; later calls just add tabs.
     */
    private void initWindow() {
        if (primaryStage == null) {
            Scene scene = new Scene(tabPane);
            primaryStage = new Stage();
            primaryStage.setScene(scene);
            primaryStage.show();
        }
    }

    private void showAddressInWebView(final String address) {
        initWindow();

        Tab tab = new Tab();
        String url;
        try {
            url = new URL(address).toString();
        } catch (MalformedURLException e) {
            url = "http://" + address;
        }

        tab.setText("Device <" + url + ">");
        tab.setContent(createWebView(url));
        tabPane.getTabs().add(tab);
    }


    private WebView createWebView(String url) {
        WebView browser = new WebView();

        WebEngine engine = browser.getEngine();
        engine.load(url);
        return browser;
    }


    /**
     * public interface to start launcher
     */
    public void startAppletLauncher(String address, final LoadPanel loadPane, final WindowListener wl, boolean addDevice) {
        startAppletLauncherIntern(address, loadPane, wl, addDevice);
    }

    /**
     * Pairs a running launcher with the device URL it reported, so a later request for that
     * address can send Show instead of starting a second process.
     */
    private static class ExternalProcess {
        private final StdInOutExeLauncher launcher;
        private final URL address;

        private ExternalProcess(final StdInOutExeLauncher launcher, final URL address) {
            this.launcher = launcher;
            this.address = address;
        }
    }



    public void stopAll() {

        // Works on a snapshot, because wait-for-exit threads may remove entries from execList
        // while the processes are being stopped.
        ExternalProcess[] processes = execList.toArray(new ExternalProcess[0]);
        for (ExternalProcess process : processes) {
            exitApplet(process.launcher);
        }

    }


    /**
     * Parses the address once to choose how it is matched: a valid URL uses URL.equals, and
     * anything else uses isEqual's host and port comparison. Every matching process is told to
     * show itself, and a new launcher starts only when none matched.
     */
    private void startAppletLauncherIntern(String address, final LoadPanel loadPane, final WindowListener wl, boolean addDevice) {
        URL url = null;
        boolean isURL;
        try {
            url = new URL(address);
            isURL = true;
        } catch (MalformedURLException e) {
            isURL = false;
        }

        boolean running = false;

        if (!isURL) {
            for (ExternalProcess it: execList.toArray(new ExternalProcess[0])) {
                if (isEqual(it.address, address)) {
                    it.launcher.writeToStdin(SHOW + "\n");
                    running = true;
                }
            }
        }
        else {
            for (ExternalProcess it: execList.toArray(new ExternalProcess[0])) {
                if (it.address.equals(url)) {
                    it.launcher.writeToStdin(SHOW + "\n");
                    running = true;
                }
            }
        }

        if (!running) {
            loadPane.start();

            final String[] arg;
            // The same arguments are used on every platform; only the program differs, a shell
            // script run from the working directory or an executable.
            if (!OSHelper.isWindows()) {
                arg = new String[] {"./AppletLauncher.sh","-address" , address, "-locale", Locale.getDefault().getLanguage()};

            }
            else {

                arg = new String[] {"AppletLauncher.exe","-address" , address, "-locale", Locale.getDefault().getLanguage()};
            }

            StdInOutExeLauncher launcher = new StdInOutExeLauncher(arg);
            // Cancelling the load panel stops this launcher even before it has reported Finished.
            loadPane.setListener(() -> {
                exitApplet(launcher);
            });
            try {
                launcher.start();
                // The readers start only after launcher.start() succeeds; an IOException from the
                // start skips them and shows an alert instead.
                startStderrReaderThread(launcher, address);
                startStdoutReaderThread(address, launcher, loadPane, wl, addDevice);

            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Applet start failed {0}", ex.getMessage());
                AlertUtils.showAlert(Alert.AlertType.INFORMATION, LocalizationUtils.getString("global.string.information") , "Start of external process failed");
            }
        }
    }


    // text after the first colon of a launcher output line
    private static String getParameter(String line) {
        return line.substring(line.indexOf(":") + 1, line.length());
    }


    private void openDefaultBrowser(String address) {
        try {
            URL url;
            try {
               url = new URL(address);
            } catch (MalformedURLException urle) {
                url = new URL("https://" + address);
                try {
                    url.openConnection().getInputStream().available();
                } catch (IOException ioe) {
                    url = new URL("http://" + address);
                }
            }

            DesktopHelper.browse(URI.create(url.toString()));

        } catch (IOException e) {
            AlertUtils.showAlert(Alert.AlertType.INFORMATION, LocalizationUtils.getString("global.string.information"), LocalizationUtils.getString("errorText.errorBrowseInDefaultBrowser"));
        }
    }



    /**
     * Blocks on its own named thread until the process ends. The iterator of a
     * Collections.synchronizedList must be used while holding the list's lock, which is why the
     * removal runs inside synchronized (execList).
     */
    private void startWaitForExitThread(final StdInOutExeLauncher launcher, final WindowListener wl, final URL address) {

        new Thread(( ) -> {
            launcher.waitForCompletion();
            synchronized (execList) {
                Iterator<ExternalProcess> it = execList.iterator();
                while (it.hasNext()) {
                    ExternalProcess ep = it.next();
                    if (ep.address.equals(address)) {
                        it.remove();
                    }
                }
            }

            // Reported on the JavaFX thread after the entry is removed, so a listener that starts
            // the same address again will not find the old process.
            Platform.runLater(() -> wl.closed(address));

        }, address + " wait for exit").start();
    }



    /**
     * Registers a callback that logs each stderr line at FINE level, from a thread named after the
     * address.
     */
    private void startStderrReaderThread(StdInOutExeLauncher launcher, String address) {
        new Thread(() -> {
            launcher.setStderrLinePrintWriter((final String line) -> {
                LOGGER.log(Level.FINE, "Launcher(stderr): {0}", line);
            });
        }, address + " stderr reader").start();
    }

    private void startStdoutReaderThread(String address, StdInOutExeLauncher launcher, LoadPanel loadPane, WindowListener wl, boolean addDevice) {
        new Thread(new Runnable() {
            // A separate DeviceInfo for each launcher; the ImageFileName, ProductName and Address
            // lines fill it in before Finished or Info:BROWSER use it.
            DeviceInfo d = new DeviceInfo();

            @Override
            public void run() {
                launcher.setStdoutLinePrintWriter((final String line) -> {
                    LOGGER.log(Level.INFO, "stdoutLinePrinter: {0}", line);
                    System.out.println(line);
                    // The process is registered under d.getURL() only at this point, so a second
                    // request for the same address made before Finished starts another launcher.
                    if (line.startsWith(FINISHED)) {
                        Platform.runLater(() -> {
                            loadPane.stop();
                            wl.opened(d.getURL());
                        });
                        if (addDevice) {
                            wl.addDevice(d);
                        }
                        execList.add(new ExternalProcess(launcher, d.getURL()));
                        startWaitForExitThread(launcher, wl, d.getURL());
                    }
                    else if (line.startsWith(ERROR)) {
                        Platform.runLater(loadPane::stop);
                        exitApplet(launcher);
                        Platform.runLater(() -> AlertUtils.showAlert(Alert.AlertType.INFORMATION, LocalizationUtils.getString("global.string.information"),  getParameter(line)));
                    }
                    else if (line.startsWith(INFO)) {
                        String param = getParameter(line);
                        // Only the BROWSER parameter is acted on; any other Info line is just
                        // logged. The device is added and its address opened in the default
                        // browser, while the launcher process is stopped.
                        if (param.equals("BROWSER")) {
                            Platform.runLater(loadPane::stop);
                            exitApplet(launcher);
                            if (addDevice) {
                                wl.addDevice(d);
                            }
                            Platform.runLater( () -> openDefaultBrowser(d.getAddress()) );
                        }
                    }
                    else if (line.startsWith(IMAGE_FILE_NAME)) {
                        d.imageFileNameProperty().set(getParameter(line));
                    }
                    else if (line.startsWith(PRODUCT_NAME)) {
                        d.productNameProperty().set(getParameter(line));
                    }
                    else if (line.startsWith(ADDRESS)) {
                        d.setAddress(getParameter(line));
                    }
                });
            }
        }, address + " stdout reader").start();
    }

    /**
     * Sends EXIT over stdin before calling destroy(true), so the launcher is asked to quit before
     * it is destroyed.
     */
    private void exitApplet(StdInOutExeLauncher launcher) {
        launcher.writeToStdin(EXIT + "\n");
        launcher.destroy(true);
    }
}
