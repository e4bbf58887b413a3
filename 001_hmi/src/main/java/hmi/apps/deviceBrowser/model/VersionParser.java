package hmi.apps.deviceBrowser.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads device name and software version from the file name of a cached web interface jar
 * (the class named by {@code DEVICE_BROWSER_DEVICE_SOFTWARE_VERSION_PARSER}).
 *
 */
public final class VersionParser {
    /** {@code <device>[_<software>][__<length>].jar}; the Applet Launcher appends {@code __<length>} */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("([^_]+)(?:_(?!_)(.*?))?(?:__\\d+)?\\.jar");

    private VersionParser() {
    }

    /**
     * @param fileName e.g. {@code RSP_09.0.04__123456.jar}
     * @return the version (the software is empty if the name has none), or null if the name is not a jar name
     */
    public static Version createFromFileName(String fileName) {
        Matcher m = FILE_NAME_PATTERN.matcher(fileName);
        if (!m.matches()) {
            return null;
        }
        return new Version(m.group(1), m.group(2) == null ? "" : m.group(2));
    }
}
