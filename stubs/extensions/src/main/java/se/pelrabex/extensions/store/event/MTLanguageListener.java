// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTLanguage;

/** Told of the repository's languages and of a change of the current language. */
public interface MTLanguageListener extends java.util.EventListener {

    void languageAdded(MTLanguage language);

    void languageEdited(MTLanguage language);

    void languageRemoved(MTLanguage language);

    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);
}
