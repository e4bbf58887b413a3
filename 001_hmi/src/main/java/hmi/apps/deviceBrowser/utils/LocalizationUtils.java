/*
 * Looks up localized text for the default locale by combining an OEM properties bundle and a base
 * bundle, then passing the found string through AbstractCompanyDefaults.replaceTokens.
 * getFormattedString uses that text as a MessageFormat pattern.
 */
package hmi.apps.deviceBrowser.utils;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizationUtils {

    public static String getString(String token) throws MissingResourceException {
        // An empty token returns at once without loading bundles, and a null token throws
        // NullPointerException here.
        if (token.equals(""))
            return token;
        try {

            ResourceBundle oemBundle =
                ResourceBundle.getBundle("localization.OemResources", Locale.getDefault(),
                    ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            ResourceBundle baseBundle =
                ResourceBundle.getBundle("localization.Resources", Locale.getDefault(),
                    ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

            ResourceBundle multiBundle = new MultiResourceBundle(oemBundle, baseBundle);

            // Fetch translation
            return AbstractCompanyDefaults.replaceTokens(multiBundle.getString(token));

        } catch (MissingResourceException mre) {
            // The missing key goes to stderr before the exception is rethrown to the caller.
            System.err.println("Key: " + mre.getKey());
            throw mre;
        }
    }

    /**
     * Assign the arguments to the pattern specified by the {@code token} string.
     * The arguments replace {0}, {1}, ... {n} within the pattern.
     */

    public static String getFormattedString(String token, Object... params) {

        // A translated pattern "{0} of {1}" with params 3 and 5 yields "3 of 5".
        String text = getString(token);
        MessageFormat form = new MessageFormat(text);
        return form.format(params);
    }
}
