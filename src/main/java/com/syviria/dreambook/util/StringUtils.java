/*
 * Null-safe string checks: emptiness, and whether a string holds only ASCII digits.
 */
package com.syviria.dreambook.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True only for a non-empty string of the digits 0-9.
     */
    public static boolean isNumeric(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Any sign, point or non-ASCII digit fails, so "-1" and "1.5" are not numeric.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
