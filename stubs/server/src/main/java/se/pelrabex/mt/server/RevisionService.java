// Stand-in for the repository server's revision service: lock, create and log revisions of models and symbols.
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface RevisionService {

    /** Locks the model revision and the given open symbols in it; returns the log entry. */
    ValueMap lockModel(long modelID, Date lastModified, Map<Long, Date> symbols, String message);

    ValueMap lockSymbol(long symbolID, Date lastModified, String message);

    /**
     * Creates a new revision of the model in the workspace (and of its locked symbols' models);
     * returns the new IDs by entity name ("ChartModelEntity", "SymbolEntity").
     */
    Map<String, Collection<Long>> newModel(long workspaceID, long modelID, Date lastModified, String message);

    Map<String, Collection<Long>> newSymbol(long workspaceID, long symbolID, Date lastModified, String message);

    ValueMap addLogEntryToModel(long modelID, String message);

    ValueMap addLogEntryToSymbol(long symbolID, String message);

    /** Symbols in the model whose revision is not locked. */
    List<ValueMap> getOpenSymbolsInModel(long modelID);

    /** Models in the workspace, with locked revisions, that show the symbol. */
    List<ValueMap> getLockedModelsUsingSymbol(long workspaceID, long symbolID);

    /** Locks all for the caller, or none; false when one is locked by another or out of date. */
    boolean obtainLocks(Map<Long, Date> models, Map<Long, Date> symbols);

    /** Every revision of the symbol: id, revisionNumber, parentRevision, locked, workflowState. */
    List<ValueMap> getSymbolRevisions(long repositoryID, String uuid);
}
