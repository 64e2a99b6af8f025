package se.pelrabex.mt.ui.internal;

import java.util.ResourceBundle;

/**
 * Strings of the UI components, read from the UIBabel bundle of the default locale. An unknown key
 * throws MissingResourceException.
 */
public class UIBabel {

    private static final UIBabel instance = new UIBabel();

    public static UIBabel getInstance() {
        return instance;
    }

    private final ResourceBundle bundle = ResourceBundle.getBundle("UIBabel");

    private UIBabel() {
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
