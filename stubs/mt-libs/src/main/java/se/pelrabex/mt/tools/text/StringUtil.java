// Stand-in for the product's shared library se.pelrabex.mt.tools.text: string helpers.
package se.pelrabex.mt.tools.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class StringUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    private StringUtil() {
    }

    /** Formats a date and time as "yyyy-MM-dd HH:mm:ss" in the local time zone; parseDate reads it back. */
    public static String dateTime(Date date) {
        return new SimpleDateFormat(DATE_TIME).format(date);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" (as written by dateTime) or "yyyy-MM-dd"; anything else gives null. */
    public static Date parseDate(String s) {
        for (String pattern : new String[]{DATE_TIME, DATE}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(s.trim());
            } catch (ParseException ex) {
                // try the next pattern
            }
        }
        return null;
    }

    /** UNDER_REVIEW becomes "Under review". Null gives "". */
    public static String enumToString(Enum<?> value) {
        if (value == null) {
            return "";
        }
        String s = value.name().replace('_', ' ').toLowerCase();
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Removes markup tags, e.g. "<html><b>A</b></html>" gives "A". */
    public static String removeTags(String s) {
        return s == null ? null : s.replaceAll("<[^>]*>", "");
    }

    /** Drops the characters XML 1.0 does not allow. Null stays null. */
    public static String stripInvalidXMLCharacters(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        s.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF))
                .forEach(sb::appendCodePoint);
        return sb.toString();
    }
}
