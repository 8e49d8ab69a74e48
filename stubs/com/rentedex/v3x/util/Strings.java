/* Stand-in for the V3X platform class com.rentedex.v3x.util.Strings: only the members the engine calls. */
package com.rentedex.v3x.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /** @return true when {@code s} is null, empty or only whitespace */
    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** @return true when {@code s} holds at least one character that is not whitespace */
    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** @return true when {@code s} is not empty and consists of decimal digits only */
    public static boolean isDigits(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the elements of {@code parts} in iteration order, separated by {@code separator}
     *         (null elements written as empty strings); null when {@code parts} is null
     */
    public static String join(Collection<String> parts, String separator) {
        if (parts == null) {
            return null;
        }
        String sep = separator == null ? "" : separator;
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = parts.iterator(); it.hasNext();) {
            String part = it.next();
            if (part != null) {
                sb.append(part);
            }
            if (it.hasNext()) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }
}
