// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query that can keep only values whose title matches a pattern. The match flags travel inside
 * the stored pattern text: every "/" of the pattern is doubled and "/=" (exact match), "/i"
 * (ignore case) or "/=i" (both) is appended.
 */
public interface MTPatternQuery extends MTQuery {

    MTQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    /** The pattern text with the flags folded in; null stays null. */
    static String addFlags(String pattern, boolean exactMatch, boolean ignoreCase) {
        if (pattern == null) {
            return null;
        }
        String flags = (exactMatch ? "=" : "") + (ignoreCase ? "i" : "");
        return pattern.replace("/", "//") + (flags.isEmpty() ? "" : "/" + flags);
    }

    /** The plain pattern text of a pattern made by addFlags; null stays null. */
    static String removeFlags(String pattern) {
        if (pattern == null) {
            return null;
        }
        for (String flags : new String[] {"/=i", "/=", "/i"}) {
            String rest = pattern.substring(0, Math.max(0, pattern.length() - flags.length()));
            // the flag's slash is escaped text when an odd run of slashes comes before it
            int slashes = rest.length() - rest.replaceAll("/+$", "").length();
            if (pattern.endsWith(flags) && slashes % 2 == 0) {
                pattern = rest;
                break;
            }
        }
        return pattern.replace("//", "/");
    }
}
