package hmi.apps.deviceBrowser.hirschmann;

import hmi.apps.deviceBrowser.DeviceBrowser;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;

import javafx.application.Application;

/**
 * Starts the Device Browser with the Hirschmann company defaults. This plain main class lets the JavaFX application
 * start from the class path.
 *
 */
public class HirschmannDeviceBrowser {

    public static void main(final String[] args) {
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        Application.launch(DeviceBrowser.class, args);
    }
}
