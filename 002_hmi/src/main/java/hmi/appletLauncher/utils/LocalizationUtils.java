/*
 * Resolves a key in the localization.Resources bundle for the default locale and passes the text
 * through AbstractCompanyDefaults.replaceTokens.
 */
package hmi.appletLauncher.utils;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizationUtils
{
    public static String getString( final String token )
        throws MissingResourceException
    {
        // An empty key is returned as is, with no bundle lookup; a null token throws
        // NullPointerException here.
        if( token.equals( "" ) ) return token;

        try
        {
            return AbstractCompanyDefaults.replaceTokens
            (
                ResourceBundle.getBundle
                (
                    "localization.Resources", Locale.getDefault(), ResourceBundle.Control.getControl
                    (
                        ResourceBundle.Control.FORMAT_PROPERTIES
                    )
                )
                .getString( token )
            );
        }
        catch( MissingResourceException mre )
        {
            // The missing key is logged to standard error, then the exception is rethrown.
            System.err.println( "Key: " + mre.getKey() );
            throw mre;
        }
    }
}
