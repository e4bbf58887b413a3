package hmi.apps.deviceBrowser;

import hmi.apps.deviceBrowser.controller.MainWindowController;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts JavaFX once for the tests of the Device Browser and runs code on its thread.
 */
public final class FxTestSupport {

    private FxTestSupport() {
    }

    /** Starts JavaFX (once) and installs the company defaults. */
    public static void start() {
        // The defaults must be installed before any view or bundle is loaded.
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        // English texts are expected by the assertions.
        Locale.setDefault(Locale.ENGLISH);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        // Without this, closing the last window after a test would end the JavaFX thread, and
        // later runLater calls would never run.
        Platform.setImplicitExit(false);
    }

    /** Runs the code on the JavaFX thread and returns its result. */
    public static <T> T call(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught so that assertion errors reach the test thread instead of
                // being lost on the JavaFX thread.
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // If the code does not finish in 30 seconds, a TimeoutException is thrown.
            return result.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException ex) {
            // Exceptions are unwrapped; errors such as AssertionError stay wrapped in the
            // ExecutionException.
            throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
    }

    /** Code to run on the JavaFX thread. */
    public interface FxCode {
        void run() throws Exception;
    }

    /** Runs the code on the JavaFX thread and waits for it. */
    public static void run(FxCode code) throws Exception {
        call(() -> {
            code.run();
            return null;
        });
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
        // Polls every 100 ms, each check on the JavaFX thread. Returns false on timeout instead of
        // throwing.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** @return a loader of the view with the bundle of the application */
    public static FXMLLoader loader(String view) {
        return new FXMLLoader(FxTestSupport.class.getResource(MainWindowController.VIEW_PATH + view + ".fxml"),
                DeviceBrowser.createResourceBundle());
    }

    /** @return the texts of the alerts that are showing (call on the JavaFX thread) */
    public static List<String> alerts() {
        List<String> texts = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            // Alerts are recognised by their DialogPane root.
            if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                texts.add(((DialogPane) w.getScene().getRoot()).getContentText());
            }
        }
        return texts;
    }

    /** Closes the alerts that are showing (call on the JavaFX thread). */
    public static void closeAlerts() {
        // Copied because closing a stage changes the window list.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                ((Stage) w).close();
            }
        }
    }
}
