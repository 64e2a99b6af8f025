// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

public interface MTWorkspace extends MTWorkspaceHeader {

    MTQuery createQuery();

    /** A query as written by MTQuery.serialize. */
    MTQuery createQuery(Element element);

    MTModel findModel(String uuid);

    List<MTModel> findModelsByUUID(List<String> uuids);

    MTModelHeader findModelByPrefix(String prefix);

    MTIterator<MTModelHeader> findModelHeaders();

    List<MTModel> findRemovedModels();

    MTSymbol findSymbol(String uuid);

    MTSymbolHeader findSymbolByPrefix(String prefix);

    MTIterator<MTSymbolHeader> findSymbolHeaders();

    List<MTSymbol> findRemovedSymbols();

    MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid);

    /** An unsaved, empty model of the type. */
    MTCompleteModel createModel(ModelType type, String uuid);

    /** Merges the replaced symbols into the replacement. */
    void replaceSymbols(Collection<MTSymbolHeader> replaced, MTSymbolHeader replacement) throws MTRemoteChangeException;

    void replaceDocumentTypes(Collection<MTDocumentTypeHeader> replaced, MTDocumentTypeHeader replacement)
            throws MTRemoteChangeException;

    void replaceDocuments(Collection<MTDocumentHeader> replaced, MTDocumentHeader replacement)
            throws MTRemoteChangeException;

    boolean isLocked();

    boolean isActive();

    MTBulkOperations getBulkOperations();
}
