// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTDocumentType extends MTDocumentTypeHeader, MTHistoryEnabled {


    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    boolean isTranslated(MTLanguageHeader language);

    void setTranslated(MTLanguageHeader language, boolean translated);

    Date getLastModified();

    void save() throws MTAccessException;
}
