/*
 * Static string helpers: a hash and a null-or-empty check.
 */
package app.text;

import java.util.regex.Pattern;

public abstract class StringUtils {
    public static final int ZERO = 0;

    static {
        Pattern.compile("([\t\r\n])+");
    }

    /**
     * Uses the String.hashCode formula h = 31*h + c, so "ab" gives 31*97+98 = 3105. A null text
     * throws NullPointerException.
     */
    public static int hash(final String text) {
        int h = 0;
        if (text.length() > 0) {
            char[] val = text.toCharArray();
            for (char c : val) h = 31 * h + c;
        }
        return h;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() <= 0;
    }
}
