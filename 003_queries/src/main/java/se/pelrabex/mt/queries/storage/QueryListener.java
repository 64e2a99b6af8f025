/*
 * Receives QueryDataProvider events: a query saved, a query removed, or all queries updated.
 */
package se.pelrabex.mt.queries.storage;

import java.util.EventListener;

public interface QueryListener extends EventListener {
    public void queriesUpdated();
    public void querySaved(StoredQuery query);
    public void queryRemoved(StoredQuery query);
}
