// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

/** A query that can record, for each result, the context entities it was found in. */
public interface MTContextQuery extends MTQuery {

    MTQuery storeContexts(MTQuery.ResultContext... contexts);

    /** As storeContexts, with the contexts taken from locked model revisions. */
    MTQuery storeContextsLockedRevisions(boolean includeInitialRevisions, MTQuery.ResultContext... contexts);
}
