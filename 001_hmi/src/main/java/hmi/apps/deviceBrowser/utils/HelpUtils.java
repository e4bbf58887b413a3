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

        HelpSystem
            .main(new String[] { "-indexFile", "MainHelp.hs", "-help", "",
                "-icon", AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME") + 16 + ".gif",
                "-title", AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"), "-lang", Locale.getDefault().getLanguage(),
                "-permanentMode", "true" });
    }
}
