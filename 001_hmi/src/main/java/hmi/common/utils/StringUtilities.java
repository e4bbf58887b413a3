package hmi.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers for command lines.
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /**
     * Splits at blanks; a part in double quotes stays whole (without its quotes).
     *
     * @param text e.g. {@code "C:\Program Files\x.exe" -a b}
     * @return the parts
     */
    public static String[] splitBlanksKeepQuoted(final String text) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        boolean hasPart = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                hasPart = true;
            } else if (c == ' ' && !quoted) {
                if (hasPart) {
                    parts.add(part.toString());
                    part.setLength(0);
                    hasPart = false;
                }
            } else {
                part.append(c);
                hasPart = true;
            }
        }
        if (hasPart) {
            parts.add(part.toString());
        }
        return parts.toArray(new String[0]);
    }

    /**
     * @param text e.g. a path
     * @return the text in double quotes if it has a blank, else the text
     */
    public static String getQuotedStringIfHasBlanks(final String text) {
        return text.indexOf(' ') >= 0 ? "\"" + text + "\"" : text;
    }
}
