package hmi.brandlabeling.common;

import java.net.URL;

/**
 * Names the device image (a file name under DEVICE_BROWSER_DEVICE_ICON_PATH) for a device's web interface.
 */
public class ImageResolver {

    /**
     * Products that have a web interface without an applet.
     */
    public enum OemProduct {
        BAT, GARRETTCOM, HISCOM_IS30, GECKO, OWL, OWL_M12, HISCOM_DIN_RAIL, HISCOM_19_INCH
    }

    private static final String DEFAULT_IMAGE = "device.png";

    /**
     * @param jarURL the applet's jar
     * @param htmlTitle the start page's title
     * @param launchClassParam the applet's "launchClass" parameter, may be null
     * @return the image file name
     */
    public String getImageFileName(final URL jarURL, final String htmlTitle, final String launchClassParam) {
        return DEFAULT_IMAGE;
    }

    /**
     * @param product the product
     * @return the image file name, or null if the product is not supported
     */
    public String getOemProductImageFileName(final OemProduct product) {
        return DEFAULT_IMAGE;
    }

    /**
     * @param familyId the product family id from deviceInfo.xml
     * @param familyName the product family name from deviceInfo.xml
     * @return the image file name, or null if the family is not known
     */
    public String getHiosImageFileName(final String familyId, final String familyName) {
        return DEFAULT_IMAGE;
    }
}
