package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.RemoteChangeException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.event.RemoteEventHandler;

/**
 * Symbols of the current workspace. Each symbol read is kept (weakly) under its cache key, so a
 * symbol read twice is one object whose state is refreshed by the later read. Vertices register
 * here to hear when another vertex becomes their symbol's owner.
 */
public class MTSymbolStoreImpl extends AbstractMTImpl implements MTSymbolStoreInternal {

    private final List<MTSymbolStoreListener> listeners = new CopyOnWriteArrayList<>();
    private MTReferenceStore<SymbolCacheKey, MTSymbolImpl> cache = new MTReferenceStore<>();
    /** Vertices by the ID their symbol had when they registered. */
    private final MTReferenceStore<Long, MTVertexImpl> ownerChangeListeners = new MTReferenceStore<>();
    private RemoteEventHandler remoteEventHandler;
    private final RemoteEventHandler.Listener remoteListener = this::changedRemotely;

    MTSymbolStoreImpl(MTStoreImpl store) {
        super(store);
    }

    /** Symbols that other users save are read again and reported as changed. */
    void setRemoteEventHandler(RemoteEventHandler remoteEventHandler) {
        if (this.remoteEventHandler != null) {
            this.remoteEventHandler.removeListener(remoteListener);
        }
        this.remoteEventHandler = remoteEventHandler;
        if (remoteEventHandler != null) {
            remoteEventHandler.addListener(remoteListener);
        }
    }

    private void changedRemotely(String user, String entityName, List<Long> ids) {
        if ("SymbolEntity".equals(entityName)) {
            load(ids).forEach(symbol -> fireSymbolChanged(symbol, 1));
        }
    }

    void clearCache() {
        cache = new MTReferenceStore<>();
    }

    @Override
    public MTSymbolImpl createSymbol(ValueMap vm) {
        SymbolCacheKey key = new SymbolCacheKey(vm.getLong("id") == null ? 0 : vm.getLong("id"), vm.getString("uuid"),
                SymbolCacheKey.workspaceUUIDFrom(getStore()));
        MTReferenceStore<SymbolCacheKey, MTSymbolImpl> cache = this.cache;
        synchronized (cache) {
            List<MTSymbolImpl> cached = cache.getReferences(key);
            // Unsaved symbols (ID 0) are distinct objects even when a map is given twice.
            if (!cached.isEmpty() && vm.getLong("id") != null && vm.getLong("id") > 0) {
                MTSymbolImpl symbol = cached.get(0);
                symbol.updateLastKnowState(vm);
                // A full read is what the symbol was last seen as, for the out-of-date check of its next save.
                if (vm.isFull() && vm.hasLastSeenDate()) {
                    symbol.toValueMap().setLastSeenDate(vm.getLastSeenDate());
                }
                return symbol;
            }
            MTSymbolImpl symbol = new MTSymbolImpl(getStore(), vm);
            cache.register(key, symbol);
            return symbol;
        }
    }

    @Override
    public MTSymbolImpl createSymbol(SymbolVariant variant, String uuid, String title) throws MTAccessException {
        MTSymbolImpl symbol = new MTSymbolImpl(getStore(), variant, uuid);
        if (title != null) {
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                symbol.setTitle(lang, title);
            }
        }
        cache.register(SymbolCacheKey.keyFromSymbol(symbol, SymbolCacheKey.workspaceUUIDFrom(getStore())), symbol);
        return symbol;
    }

    /** Files the symbols kept under the old key under their new key, and moves their vertices' registrations along. */
    @Override
    public void idChanged(SymbolCacheKey oldKey) {
        MTReferenceStore<SymbolCacheKey, MTSymbolImpl> cache = this.cache;
        synchronized (cache) {
            for (MTSymbolImpl symbol : cache.getReferences(oldKey)) {
                cache.register(SymbolCacheKey.keyFromSymbol(symbol, oldKey.workspaceUUID), symbol);
            }
        }
        for (MTVertexImpl v : ownerChangeListeners.getReferences(0L)) {
            if (v.getSymbolID() > 0) {
                ownerChangeListeners.register(v.getSymbolID(), v);
            }
        }
    }

    @Override
    public void addWeakOwnerChangeListener(MTVertexImpl v) {
        ownerChangeListeners.register(v.getSymbolID(), v);
    }

    /** When the vertex has become its symbol's owner, the symbol's other vertices are no longer owners. */
    void fireSymbolOwnerChange(MTSymbol symbol, MTVertexImpl vertex) {
        if (!vertex.isOwningSymbol()) {
            return;
        }
        for (MTVertexImpl v : ownerChangeListeners.getReferences(symbol.getID())) {
            // Unsaved symbols share ID 0, so theirs are told apart by UUID.
            if (v != vertex && v.getSymbolID() == symbol.getID() && (symbol.getID() > 0 || symbol.equals(v.getSymbol()))) {
                v.updateClientSideOwningSymbol(false);
            }
        }
    }

    @Override
    public MTSymbol findSymbol(long symbolID) {
        List<MTSymbolImpl> symbols = load(idList(symbolID));
        return symbols.isEmpty() ? null : symbols.get(0);
    }

    @Override
    public List<MTSymbolHeader> findSymbolHeaders(List<Long> idList) {
        return new ArrayList<>(load(idList));
    }

    private List<MTSymbolImpl> load(List<Long> idList) {
        try {
            List<MTSymbolImpl> result = new ArrayList<>();
            for (ValueMap vm : service(SymbolService.class).getSymbols(idList)) {
                result.add(createSymbol(vm));
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading symbols", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /** Locks all the symbols or none. */
    @Override
    public void batchLock(List<? extends MTSymbol> symbols) throws MTAccessException, MTRemoteChangeException {
        Map<Long, Date> lastSeen = new HashMap<>();
        for (MTSymbol s : symbols) {
            lastSeen.put(s.getID(), s instanceof MTSymbolImpl ? ((MTSymbolImpl) s).getLastSeenDate()
                    : s instanceof MTCompleteSymbolImpl ? ((MTCompleteSymbolImpl) s).getLastSeenDate() : s.getLastModified());
        }
        try {
            service(SymbolService.class).lockSymbols(lastSeen);
        } catch (RemoteChangeException ex) {
            throw remoteChange(ex, langID());
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error locking symbols", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /** Cause 1 for a lock held by someone else, 0 for a change made since the object was read. */
    static MTRemoteChangeException remoteChange(RemoteChangeException ex, long languageID) {
        return new MTRemoteChangeException(ex instanceof LockException ? 1 : 0, ex.getUserID(), ex.getUserFullName(),
                ex.getObjectName(languageID), ex.getId(), ex.isModel());
    }

    @Override
    public void addMTSymbolStoreListener(MTSymbolStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeMTSymbolStoreListener(MTSymbolStoreListener listener) {
        listeners.remove(listener);
    }

    void removeAllMTSymbolStoreListener() {
        listeners.clear();
    }

    void fireSymbolAdded(MTSymbol symbol) {
        listeners.forEach(l -> l.symbolAdded(symbol, getStore().getCurrentWorkspace(), getStore().getCurrentRepository()));
    }

    void fireSymbolRemoved(MTSymbol symbol) {
        listeners.forEach(l -> l.symbolRemoved(symbol, getStore().getCurrentWorkspace(), getStore().getCurrentRepository()));
    }

    /** type 1: the symbol was saved. */
    void fireSymbolChanged(MTSymbol symbol, int type) {
        fireSymbolChanged(symbol, (Object) null, type);
    }

    /** type 2: an attribute was saved with the data (empty when removed). */
    void fireSymbolChanged(MTSymbol symbol, MTAttributeType attributeType, String data, int type) {
        fireSymbolChanged(symbol, new Object[]{attributeType, data}, type);
    }

    /** type 3: data holds the label bounds by vertex ID and language ID, after a title change. */
    void fireSymbolChanged(MTSymbol symbol, Object data, int type) {
        SymbolChange event = new SymbolChange(type, data);
        listeners.forEach(l -> l.symbolChanged(symbol, event));
    }

    void fireRevisionLocked(MTSymbol symbol, MTRevisionOperation operation) {
        listeners.forEach(l -> l.revisionLocked(symbol, getStore().getCurrentWorkspace(), getStore().getCurrentRepository()));
    }

    void fireRevisionChanged(MTSymbol symbol) {
        listeners.forEach(l -> l.revisionChanged(symbol, getStore().getCurrentWorkspace(), getStore().getCurrentRepository()));
    }

    void fireRevisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions, MTRevisionOperation operation) {
        listeners.forEach(l -> l.revisionCreated(symbol, newModelRevisions, getStore().getCurrentWorkspace(),
                getStore().getCurrentRepository()));
    }

    private static final class SymbolChange implements SymbolChangeEvent {
        final int type;
        final Object data;

        SymbolChange(int type, Object data) {
            this.type = type;
            this.data = data;
        }
    }
}
