/*
 * Fills the shared company-defaults map with brand-neutral values when an instance is constructed;
 * the launcher installs it through setCompanyDefault before JavaFX starts. A key starting with '$'
 * is a token that replaceTokens substitutes into localized texts, so "$DEVICE_BROWSER" in a text
 * becomes "Device Browser". Other keys are read with getString, getBoolean or getOEMObject.
 */
package hmi.brandlabeling.hirschmann;

import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.common.ImageResolver;

/**
 * The company defaults the programs start with: plain, brand-neutral values.
 */
public class HirschmannDefaults extends AbstractCompanyDefaults {

    /**
     * Creates the defaults.
     */
    public HirschmannDefaults() {
        put("$DEVICE_BROWSER", "Device Browser");
        put("DEVICE_BROWSER_GLOBAL_TITLE", "Device Browser");
        put("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME", "/images/application");
        put("DEVICE_BROWSER_GLOBAL_CSS_PATH", "/css/deviceBrowser.css");
        put("DEVICE_BROWSER_DEVICE_ICON_PATH", "/images/devices/");
        // This names VersionParser, which reads the device name and software version from cached
        // jar file names.
        put("DEVICE_BROWSER_DEVICE_SOFTWARE_VERSION_PARSER", "hmi.apps.deviceBrowser.model.VersionParser");
        put("DEVICE_BROWSER_EULA_FILE_NAME_EN", "/eula/eula_en.html");
        put("DEVICE_BROWSER_EULA_FILE_NAME_DE", "/eula/eula_de.html");
        // getBoolean parses the value's toString, so Boolean.TRUE reads as true.
        put("DEVICE_BROWSER_FPC_SUPPORT", Boolean.TRUE);
        put("DEVICE_BROWSER_IP_V6_SUPPORT", Boolean.TRUE);
        put("DEVICE_BROWSER_PV_E3_REG_EXP", "(HiOS|HiSecOS)-.*");
        put("DEVICE_BROWSER_E3_V33_REG_EXP", "HiSecOS-.*03\\.3\\..*");
        put("DEVICE_BROWSER_PIV_REG_EXP", "L[23][A-Z]-.*");
        put("GLOBAL_DEFAULT_ADMIN_NAME", "admin");
        put("GLOBAL_ADMIN_DEFAULT_LOGIN_PASSWORD", "private");
        put("DEVICE_BROWSER_MGMT_SW_JARFILE_BASENAME", "ManagementSoftware");
        // The ImageResolver shown returns "device.png" for every lookup.
        put("DEVICE_BROWSER_GLOBAL_IMAGE_RESOLVER", new ImageResolver());
        put("DEVICE_BROWSER_GECKO_OEM_NAMES", new String[] { "gecko" });
        // no signing certificate is pinned; unsigned applets need one of the package prefixes
        put("DEVICE_BROWSER_GLOBAL_APPLET_SIGNATURE", new Object[0]);
        // A null value reads the same as a missing key: getOEMObject and getString return null.
        put("DEVICE_BROWSER_GLOBAL_APPLET_SIGNATURE_SELF_SIGNED", null);
        put("DEVICE_BROWSER_GLOBAL_JAR_CLASS_PACKAGE_PREFIX", new String[] { "hmi.webif." });
    }
}
