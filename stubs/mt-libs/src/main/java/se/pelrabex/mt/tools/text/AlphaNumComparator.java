// Stand-in for the product's shared library se.pelrabex.mt.tools.text: natural ("alphanumeric") string order.
package se.pelrabex.mt.tools.text;

import java.util.Comparator;

/**
 * Compares strings in runs of digits and non-digits, so "Model 2" sorts before "Model 10". Text
 * runs are compared ignoring case; null sorts first.
 */
public class AlphaNumComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        return compareString(s1, s2);
    }

    public int compareString(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            String c1 = chunk(s1, i);
            String c2 = chunk(s2, j);
            i += c1.length();
            j += c2.length();
            int result = Character.isDigit(c1.charAt(0)) && Character.isDigit(c2.charAt(0))
                    ? compareNumbers(c1, c2) : compareText(c1, c2);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(s1.length() - i, s2.length() - j);
    }

    /** Compares two runs of text (not both digits). */
    protected int compareText(String c1, String c2) {
        return String.CASE_INSENSITIVE_ORDER.compare(c1, c2);
    }

    private static int compareNumbers(String c1, String c2) {
        String n1 = c1.replaceFirst("^0+(?=.)", "");
        String n2 = c2.replaceFirst("^0+(?=.)", "");
        int result = n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
        return result != 0 ? result : Integer.compare(c1.length(), c2.length());
    }

    private static String chunk(String s, int start) {
        boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return s.substring(start, end);
    }
}
