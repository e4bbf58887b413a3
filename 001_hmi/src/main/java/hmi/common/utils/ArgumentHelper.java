package hmi.common.utils;

/**
 * Reads options of the form {@code -name value} from a command line.
 */
public final class ArgumentHelper {

    private ArgumentHelper() {
    }

    /**
     * @param args the command line
     * @param option the option, e.g. "-address"
     * @return true if the option is given
     */
    public static boolean find(final String[] args, final String option) {
        return indexOf(args, option) >= 0;
    }

    /**
     * @param args the command line
     * @param option the option, e.g. "-address"
     * @return the argument after the option, or null if the option or its value is missing
     */
    public static String getStringArg(final String[] args, final String option) {
        int index = indexOf(args, option);
        return (index >= 0 && index + 1 < args.length) ? args[index + 1] : null;
    }

    /**
     * @param args the command line
     * @param option the option, e.g. "-permanentMode"
     * @return the boolean value after the option, or null if the option or its value is missing
     */
    public static Boolean getBoolArg(final String[] args, final String option) {
        String value = getStringArg(args, option);
        return value == null ? null : Boolean.valueOf(value);
    }

    private static int indexOf(final String[] args, final String option) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (option.equals(args[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
