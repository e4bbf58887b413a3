/*
 * Opens the main help index through HelpSystem's main entry point, passing the window title, icon
 * and language as flag and value pairs.
 */
package hmi.apps.deviceBrowser.utils;

import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.common.utils.helpsystem.HelpSystem;

import java.util.Locale;

/**
 * Used as an interface to HelpSystem
 * 
 */
public class HelpUtils {

    public static void openHelpSystem() {

        // The icon uses the 16-pixel file name, and the language comes from the default locale.
        HelpSystem
            .main(new String[] { HelpSystem.ARG_INDEXFILE, "MainHelp.hs", HelpSystem.ARG_HELP_TAG, "",
                HelpSystem.ARG_ICON_RESOURCE, AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME") + 16 + ".gif",
                HelpSystem.ARG_TITLE, AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"), HelpSystem.ARG_LANG_TAG, Locale.getDefault().getLanguage(),
                HelpSystem.ARG_PERMANENT_MODE, "true" });
    }
}
