// Stand-in for the host application's extension API (se.pelrabex.extensions.exportservice).
package se.pelrabex.extensions.exportservice;

import java.io.File;
import java.util.Collection;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQuery;

/** What an export writes and where. */
public interface MTExportConfig {

    void setExportFile(File file);

    void setExportRemovalHistory(boolean exportRemovalHistory);

    void setLanguages(Collection<? extends MTLanguage> languages);

    /** Adds the results of type type (e.g. MTModel.class) that query finds. */
    void addContent(Class<?> type, MTQuery query);
}
