// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

/** Query for the server's users. */
public interface MTUserQuery extends MTSortableQuery, MTPatternQuery {

    MTUserQuery selectAll();
}
