package se.pelrabex.mt.store;

import java.util.Objects;

import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Key of a cached symbol: its ID, UUID and the workspace it was read in. A saved symbol's key
 * changes with its ID, which the symbol store learns through idChanged.
 */
final class SymbolCacheKey {

    private final long id;
    private final String uuid;
    final String workspaceUUID;

    SymbolCacheKey(long id, String uuid, String workspaceUUID) {
        this.id = id;
        this.uuid = uuid;
        this.workspaceUUID = workspaceUUID;
    }

    static SymbolCacheKey keyFromSymbol(MTSymbolImpl symbol, String workspaceUUID) {
        return new SymbolCacheKey(symbol.getID(), symbol.getUUID(), workspaceUUID);
    }

    /** Identifies the current workspace; the host's workspace interface offers only its ID. */
    static String workspaceUUIDFrom(MTStoreImpl store) {
        MTWorkspace workspace = store.getCurrentWorkspace();
        return workspace == null ? null : String.valueOf(workspace.getID());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SymbolCacheKey)) {
            return false;
        }
        SymbolCacheKey other = (SymbolCacheKey) obj;
        return id == other.id && Objects.equals(uuid, other.uuid) && Objects.equals(workspaceUUID, other.workspaceUUID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uuid, workspaceUUID);
    }
}
