package hmi.brandlabeling.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values a company (brand) gives the programs: titles, resource paths, flags, OEM objects and the
 * tokens (keys starting with '$') that {@link #replaceTokens(String)} substitutes in localized texts.
 * A subclass fills the values with {@link #put(String, Object)}; the program installs it once with
 * {@link #setCompanyDefault(AbstractCompanyDefaults)}.
 */
public abstract class AbstractCompanyDefaults {

    private static AbstractCompanyDefaults companyDefault;

    private final Map<String, Object> values = new HashMap<>();

    /**
     * Sets a value.
     *
     * @param key the key, a token if it starts with '$'
     * @param value a String, Boolean or any OEM object
     */
    protected final void put(final String key, final Object value) {
        values.put(key, value);
    }

    /**
     * Installs the defaults of a company.
     *
     * @param defaults the company's defaults
     */
    public static void setCompanyDefault(final AbstractCompanyDefaults defaults) {
        companyDefault = defaults;
    }

    /**
     * @param key the key
     * @return the value as a string, or null if there is none
     */
    public static String getString(final String key) {
        Object value = getOEMObject(key);
        return value == null ? null : value.toString();
    }

    /**
     * @param key the key
     * @param defaultValue returned if the key has no value
     * @return the value as a string
     */
    public static String getString(final String key, final String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * @param key the key
     * @param defaultValue returned if the key has no value
     * @return the value as a boolean
     */
    public static boolean getBoolean(final String key, final boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * @param key the key
     * @return the value, or null if there is none
     */
    public static Object getOEMObject(final String key) {
        return companyDefault == null ? null : companyDefault.values.get(key);
    }

    /**
     * Replaces every token (a key starting with '$') in the text by its value; longer tokens first.
     *
     * @param text a localized text
     * @return the text with the company's values
     */
    public static String replaceTokens(final String text) {
        if (text == null || companyDefault == null || text.indexOf('$') < 0) {
            return text;
        }
        List<String> tokens = new ArrayList<>();
        for (String key : companyDefault.values.keySet()) {
            if (key.startsWith("$")) {
                tokens.add(key);
            }
        }
        tokens.sort((a, b) -> b.length() - a.length());
        String result = text;
        for (String token : tokens) {
            result = result.replace(token, getString(token));
        }
        return result;
    }
}
