// Stand-in for the repository server's symbol service.
package se.pelrabex.mt.server;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SymbolService {

    List<ValueMap> getSymbols(List<Long> ids);

    /** The symbols with their documents and extension documents. */
    List<CompleteSymbolResult> getCompleteSymbols(List<Long> ids);

    /** Saves full or edit maps; returns the IDs in the same order. */
    List<Long> saveSymbols(long workspaceID, List<ValueMap> symbols);

    /** Locks for the caller, given each symbol's last-seen date. */
    void lockSymbols(Map<Long, Date> lastSeen);

    void releaseLocksOnSymbols(Set<Long> ids);

    /** Takes the symbols out of the workspace; returns the IDs removed. */
    List<Long> removeSymbols(long repositoryID, long workspaceID, List<Long> ids);

    List<ValueMap> getDescriptions(long symbolID);

    List<ValueMap> getDescriptionHeaders(long symbolID);

    List<Long> getDocuments(long symbolID, long repositoryID);

    List<Long> getExtensionDocuments(long symbolID, String provider);

    List<Long> getBreakdownModelIDs(long repositoryID, long workspaceID, long symbolID);

    List<Long> getRelationsInSnapshot(long symbolID, long repositoryID, long workspaceID);

    /** Model IDs with whether the symbol's owning vertex is in that model. */
    Map<Long, Boolean> getParticipatesIn(long symbolID, long repositoryID, long workspaceID);

    List<Long> getResponsibleForDocuments(long symbolID, long repositoryID);
}
