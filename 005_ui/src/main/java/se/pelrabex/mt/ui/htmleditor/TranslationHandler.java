package se.pelrabex.mt.ui.htmleditor;

/**
 * The "translated" mark of the text being edited, kept per language by the owner of the text.
 */
public interface TranslationHandler {

    /**
     * @return whether the text in the current language is marked as translated
     */
    boolean isTranslated();

    /**
     * Marks the text in the current language as translated or not.
     */
    void setTranslated(boolean translated);

    /**
     * Marks the text in the language with this UUID as translated or not.
     */
    void setTranslated(String languageUUID, boolean translated);

    /**
     * @return the text in the current language as it was before editing
     */
    String getText();
}
