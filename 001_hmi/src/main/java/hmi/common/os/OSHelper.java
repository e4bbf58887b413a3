package hmi.common.os;

import java.util.Locale;

/**
 * Facts about the operating system the program runs on.
 */
public final class OSHelper {

    private OSHelper() {
    }

    /**
     * @return true on Windows
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
