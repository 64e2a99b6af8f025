// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.List;

/** A service offering named queries. */
public interface MTQueryProvider {

    List<MTNamedQuery> getQueries();

    List<MTNamedQuery> getModelQueries();

    List<MTNamedQuery> getSymbolQueries();
}
