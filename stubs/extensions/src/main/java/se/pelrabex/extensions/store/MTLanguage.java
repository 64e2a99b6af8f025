// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.net.URL;

public interface MTLanguage extends MTLanguageHeader {

    LanguageLocale getLocale();

    /** The locale a language is written in. */
    interface LanguageLocale {
        String getLanguageISOCode();

        URL getIconURL();
    }
}
