/*
 * Evaluates a list's script against the store and keeps, for each symbol ID, the list of matching
 * IDs, which can then be read as IDs or as an iterator of headers. buildResults must run first. It
 * interprets the script into SQL, binds it to the current repository and workspace, and evaluates
 * it with a reader chosen by lockedRevisions. getResultIDs and getResults only read the stored
 * map.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;
import se.pelrabex.tpp2.interpreter.TppInterpreter;

public class MTCachedListImpl extends AbstractMTImpl implements MTCachedList {

    private final MTList list;
    private final boolean lockedRevisions, includeInitialRevisions;
    /**
     * Null until buildResults runs; the entry under the null key is used for symbols that have no
     * entry of their own.
     */
    private Map<Long, List<Long>> results;

    public MTCachedListImpl(MTStoreImpl store,
                            MTList list,
                            boolean lockedRevisions,
                            boolean includeInitialRevisions) {
        super(store);
        this.list = list;
        this.lockedRevisions = lockedRevisions;
        this.includeInitialRevisions = includeInitialRevisions;
    }

    public MTList getList() {
        return list;
    }

    public List<Long> getResultIDs(long symbolID) {
        if (results == null) {
            throw new IllegalStateException("Results have not been built.");
        }
        // Falls back to the null-key entry, then to an empty list; with {null=[1, 2]}, for
        // example, symbol 5 gets [1, 2], and with {3=[4]} it gets [].
        List<Long> ids = results.get(symbolID);
        if (ids == null) {
            if (results.get(null) != null) {
                ids = results.get(null);
            } else {
                ids = new ArrayList<>();
            }
        }
        return ids;
    }

    public <T> MTIterator<T> getResults(Class<? extends T> type, long symbolID) {
        List<Long> ids = getResultIDs(symbolID);
        MTBatchIterator it;
        // Any result type other than SYMBOL or MODEL is read as document headers.
        if (list.getResultType().equals(MTListHeader.ResultType.SYMBOL)) {
            it = new MTBatchIterator.SymbolHeaders(getStore(), ids);
        } else if (list.getResultType().equals(MTListHeader.ResultType.MODEL)) {
            it = new MTBatchIterator.ModelHeaders(getStore(), ids);
        } else {
            it = new MTBatchIterator.DocumentHeaders(getStore(), ids);
        }
        return it;
    }

    public void buildResults() throws MTAccessException {
        // Set before the script runs, so if interpretation or evaluation fails the map stays
        // empty, and later lookups return empty lists instead of throwing.
        results = new HashMap<>();
        
        TppInterpreter interpreter = new TppInterpreter(list.getScript());
        SqlScriptResult result = (SqlScriptResult) interpreter.interpret(new SqlGenerator());
        // Script errors become a RuntimeException carrying the interpreter's error text.
        if (interpreter.hasErrors()) {
            String errors = interpreter.getErrorsAsString();
            throw new RuntimeException(errors);
        }
        
        result.prepareForBatch(Long.toString(getStore().getCurrentRepository().getID()),
                               Long.toString(getStore().getCurrentWorkspace().getID()));

        // Locked revisions use a reader that also takes includeInitialRevisions; otherwise the
        // optimized reader is used and that flag has no effect.
        DatabaseReader<Long> dbReader = lockedRevisions
                ? new LockedRevisionsDatabaseReader(getStore(), includeInitialRevisions)
                : new OptimizedDatabaseReader(getStore());
        
        try {
            Map<Long, Collection<Long>> evaluation = result.evaluateAsBatch(dbReader);
            
            evaluation.keySet().stream().forEach((key) -> {
                // Duplicates are removed through a HashSet, so the order from the evaluation is
                // not kept.
                List<Long> resultAsList = new ArrayList<>(new HashSet<>(evaluation.get(key)));
                results.put(key, resultAsList);
            });
            
        } catch (RuntimeException ex) {
            // Logs the list title and the full script at INFO, then rethrows the same exception.
            String title = getList().getTitle() + (lockedRevisions ? " (locked revisions)" : "");
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "==== FAILED: {0} ====\n{1}", 
                new Object[] {title, list.getScript()});
            throw ex;
        }
    }

}
