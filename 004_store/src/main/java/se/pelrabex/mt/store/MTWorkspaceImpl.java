/*
 * Gives access to one workspace, known by the ID in its "SnapshotEntity" map. Lookups ask
 * QueryService or WorkspaceService for the matching IDs inside this workspace, then load the
 * objects through the store's model or symbol store. Creating a model or symbol only builds an
 * unsaved object. The replace operations call WorkspaceService first and turn its exceptions into
 * the host's exceptions. Only after the call succeeds do they fire removal events for the replaced
 * items. Symbols are replaced by workspace ID, while document types and documents are replaced by
 * repository ID.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.RemoteChangeException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.WorkspaceService;

/**
 * A workspace (snapshot) of a repository, backed by a "SnapshotEntity" map: it holds one revision
 * of each model and symbol. Lookups by UUID or prefix only see what the workspace holds.
 */
public class MTWorkspaceImpl extends AbstractMTImpl implements MTWorkspace {

    /**
     * Read again on each call; none of its values are cached in fields.
     */
    private final ValueMap vm;

    MTWorkspaceImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
    }

    @Override
    public long getID() {
        // The value is unboxed, so the map must hold an id; a missing one throws
        // NullPointerException.
        return vm.getLong("id");
    }

    @Override
    public long getRepositoryID() {
        return vm.getLong("repositoryID");
    }

    @Override
    public boolean isLocked() {
        // Counts as locked only when true is stored; a missing value counts as unlocked.
        return Boolean.TRUE.equals(vm.getBoolean("locked"));
    }

    @Override
    public boolean isActive() {
        // Unlike locked, a missing value counts as active; only a stored false means inactive.
        return !Boolean.FALSE.equals(vm.getBoolean("active"));
    }

    @Override
    public MTQuery createQuery() {
        // Each call builds a new query bound to this workspace, using the store's attribute
        // filters as they are at that moment.
        return new MTQueryImpl(getStore(), this, getStore().getAttributeFilters());
    }

    @Override
    public MTQuery createQuery(Element element) {
        return new MTQueryImpl(getStore(), this, getStore().getAttributeFilters(), element);
    }

    @Override
    public MTBulkOperations getBulkOperations() {
        // A new object on each call.
        return new MTBulkOperationsImpl(getStore(), this);
    }

    @Override
    public MTModel findModel(String uuid) {
        // Goes through the list lookup; returns the first model found, or null.
        List<MTModel> models = findModelsByUUID(Arrays.asList(uuid));
        return models.isEmpty() ? null : models.get(0);
    }

    @Override
    public List<MTModel> findModelsByUUID(List<String> uuids) {
        // The service receives its own copy of the UUID list; when there are no IDs, the model
        // store is not called and a new mutable list comes back.
        List<Long> ids = service(QueryService.class).selectModelsByUUID(getID(), false, false, new ArrayList<>(uuids));
        return ids.isEmpty() ? new ArrayList<>() : getStore().getModelStore().findModels(ids);
    }

    @Override
    public MTModelHeader findModelByPrefix(String prefix) {
        Long id = service(WorkspaceService.class).getModelIDByPrefix(getID(), prefix);
        // A null ID means no model matches the prefix; for a found ID, the first header is
        // returned.
        return id == null ? null : getStore().getModelStore().findModelHeaders(idList(id)).get(0);
    }

    @Override
    public MTIterator<MTModelHeader> findModelHeaders() {
        // The model IDs are selected once, here; the iterator then turns them into headers as it
        // walks.
        return new MTBatchIterator.ModelHeaders(getStore(), service(QueryService.class).selectModels(getID(), true, false, false, null));
    }

    /** Models of the repository that are not in this workspace, each in its latest revision. */
    @Override
    public List<MTModel> findRemovedModels() {
        List<Long> ids = service(WorkspaceService.class).getRemovedModelIDs(getID());
        // When there are no IDs, the model store is not called and a new mutable list comes back.
        return ids.isEmpty() ? new ArrayList<>() : getStore().getModelStore().findModels(ids);
    }

    @Override
    public MTSymbol findSymbol(String uuid) {
        List<Long> ids = service(QueryService.class).selectSymbolsByUUID(getID(), idList(uuid));
        // Returns the first matching symbol, or null when none matches.
        return ids.isEmpty() ? null : getStore().getSymbolStore().findSymbol(ids.get(0));
    }

    @Override
    public MTSymbolHeader findSymbolByPrefix(String prefix) {
        Long id = service(WorkspaceService.class).getSymbolIDByPrefix(getID(), prefix);
        return id == null ? null : getStore().getSymbolStore().findSymbolHeaders(idList(id)).get(0);
    }

    @Override
    public MTIterator<MTSymbolHeader> findSymbolHeaders() {
        return new MTBatchIterator.SymbolHeaders(getStore(), service(QueryService.class).selectSymbols(getID(), true, false));
    }

    /** Symbols of the repository that are not in this workspace, each in its latest revision. */
    @Override
    public List<MTSymbol> findRemovedSymbols() {
        List<MTSymbol> result = new ArrayList<>();
        // Each removed symbol is loaded with its own call, while removed models are loaded in one
        // call.
        for (Long id : service(WorkspaceService.class).getRemovedSymbolIDs(getID())) {
            result.add(getStore().getSymbolStore().findSymbol(id));
        }
        return result;
    }

    /** An unsaved symbol of the variant, with an empty title in every language. */
    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid) {
        return new MTCompleteSymbolImpl(getStore(), variant, uuid, "");
    }

    @Override
    public MTCompleteModel createModel(ModelType type, String uuid) {
        // The model type is passed on only as its ID.
        return new MTCompleteModelImpl(getStore(), type.getID(), uuid);
    }

    @Override
    public void replaceSymbols(Collection<MTSymbolHeader> replaced, MTSymbolHeader replacement) throws MTRemoteChangeException {
        try {
            // Symbols are replaced within this workspace, so the workspace ID is sent here; the
            // two methods below send the repository ID instead.
            service(WorkspaceService.class).replaceSymbols(getID(), ids(replaced), replacement.getID());
        } catch (RemoteChangeException ex) {
            // All three replace methods turn a remote change into the host's exception through the
            // symbol store's helper, using the current language ID.
            throw MTSymbolStoreImpl.remoteChange(ex, langID());
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error replacing symbols", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
        // This is reached only when the server call succeeded; any exception above means no events
        // fire.
        MTSymbolStoreImpl symbols = (MTSymbolStoreImpl) getStore().getSymbolStore();
        for (MTSymbolHeader header : replaced) {
            // Only full symbols get a removal event; plain headers are replaced on the server
            // without one.
            if (header instanceof MTSymbol) {
                symbols.fireSymbolRemoved((MTSymbol) header);
            }
        }
    }

    @Override
    public void replaceDocumentTypes(Collection<MTDocumentTypeHeader> replaced, MTDocumentTypeHeader replacement)
            throws MTRemoteChangeException {
        try {
            service(WorkspaceService.class).replaceDocumentTypes(getRepositoryID(), ids(replaced), replacement.getID());
        } catch (RemoteChangeException ex) {
            throw MTSymbolStoreImpl.remoteChange(ex, langID());
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error replacing document types", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
        // As with symbols, only full document types get an event.
        for (MTDocumentTypeHeader header : replaced) {
            if (header instanceof MTDocumentType) {
                getStore().fireDocumentTypeRemoved((MTDocumentType) header, getStore().getCurrentRepository());
            }
        }
    }

    @Override
    public void replaceDocuments(Collection<MTDocumentHeader> replaced, MTDocumentHeader replacement)
            throws MTRemoteChangeException {
        try {
            service(WorkspaceService.class).replaceDocuments(getRepositoryID(), ids(replaced), replacement.getID());
        } catch (RemoteChangeException ex) {
            throw MTSymbolStoreImpl.remoteChange(ex, langID());
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error replacing documents", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
        // Unlike the two methods above, every document header gets an event, with no type check.
        for (MTDocumentHeader header : replaced) {
            getStore().fireDocumentRemoved(header, getStore().getCurrentRepository());
        }
    }

    /**
     * Keeps the collection's order; for example, symbol headers with IDs 12 and 40 give [12, 40].
     * Any object that is neither a symbol header nor a document type header is cast to
     * MTDocumentHeader, so other types throw ClassCastException.
     */
    private static List<Long> ids(Collection<?> headers) {
        List<Long> ids = new ArrayList<>();
        for (Object header : headers) {
            ids.add(header instanceof MTSymbolHeader ? ((MTSymbolHeader) header).getID()
                    : header instanceof MTDocumentTypeHeader ? ((MTDocumentTypeHeader) header).getID()
                    : ((MTDocumentHeader) header).getID());
        }
        return ids;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to any workspace header with the same ID, whatever its class; the hash uses the
        // same ID.
        return obj instanceof MTWorkspaceHeader && equalsID(getID(), ((MTWorkspaceHeader) obj).getID());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getID());
    }
}
