// Stand-in for the host platform's string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The parts' texts joined by the separator; a null part gives an empty text. */
    public static String join(Object[] parts, String separator) {
        if (parts == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            if (parts[i] != null) {
                text.append(parts[i]);
            }
        }
        return text.toString();
    }

    public static String defaultString(String text) {
        return text == null ? "" : text;
    }

    /** The text after the first occurrence of the separator, or "" if it does not occur. */
    public static String substringAfter(String text, String separator) {
        if (isEmpty(text)) {
            return text;
        }
        if (separator == null) {
            return "";
        }
        int at = text.indexOf(separator);
        return at < 0 ? "" : text.substring(at + separator.length());
    }
}
