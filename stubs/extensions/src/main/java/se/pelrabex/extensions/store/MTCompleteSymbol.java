// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Collection;

import se.pelrabex.extensions.documents.Document;

import se.pelrabex.extensions.store.plugin.MTDataProvider;

public interface MTCompleteSymbol extends MTSymbol {

    Collection<String> getBreakdownUUIDs();

    void setBreakdownUUIDs(Collection<String> models);

    void queueSave(MTRemoteChangeHandler errorHandler) throws MTAccessException;

    void setPluginData(MTDataProvider provider, Object data);

    /** Like MTCompleteModel. */
    Collection<Document.DocumentID> getConnectedDocumentIDs();

    void connectDocument(Document doc);
}
