/*
 * Supplies localized strings from the "Strings" resource bundle, using the Swedish bundle for
 * language "sv" and the base bundle otherwise. setLocale switches the singleton's current bundle,
 * which only getString(key) uses.
 */
package se.pelrabex.mt.queries.ui;

import java.util.Locale;
import java.util.ResourceBundle;

public class Babel {

    private static Babel instance = new Babel();

    public static Babel getInstance() {
        return instance;
    }

    private ResourceBundle english;

    private ResourceBundle swedish;

    private ResourceBundle currentBundle;

    private Babel() {
        this.english = ResourceBundle.getBundle("Strings", new Locale("", ""));
        this.swedish = ResourceBundle.getBundle("Strings", new Locale("sv", ""));
        setLocale(Locale.getDefault());
    }

    public void setLocale(Locale locale) {
        if (locale.getLanguage().equals("sv")) {
            currentBundle = swedish;
        } else {
            currentBundle = english;
        }
    }

    /**
     * A missing key throws MissingResourceException.
     */
    public String getString(String key) {
        return currentBundle.getString(key);
    }

    public String getString(String key, Locale locale) {
        // Picks the bundle from the given locale and ignores the current one.
        ResourceBundle bundle = english;
        if (locale.getLanguage().equals("sv")) {
            bundle = swedish;
        }
        return bundle.getString(key);
    }
}
