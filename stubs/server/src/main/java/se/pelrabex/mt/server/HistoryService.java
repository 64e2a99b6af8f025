// Stand-in for the repository server's history service: history paths and restoring removed symbols.
package se.pelrabex.mt.server;

import java.util.Collection;

public interface HistoryService {

    /** Maps of type "History": entityType, entityID, entityUUID, path, edited. */
    void updateHistories(Collection<ValueMap> histories);

    /** Puts a removed symbol back into the workspace; returns its ID. */
    Long restoreSymbol(long workspaceID, long symbolID);
}
