// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.UUID;

/** A stored query offered by name, e.g. to select values by another query's result. */
public interface MTNamedQuery {

    UUID getUUID();

    String getName();

    MTQuery getQuery();

    /** True for the fixed queries of the browser sidebar. */
    boolean isBrowserQuery();
}
