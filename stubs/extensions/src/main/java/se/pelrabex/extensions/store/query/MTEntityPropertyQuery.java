// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.List;

/** Query for entity properties. */
public interface MTEntityPropertyQuery extends MTSortableQuery, MTPatternQuery {

    MTEntityPropertyQuery selectAll();

    MTEntityPropertyQuery selectByUUID(List<String> uuids);

    /** Keeps the properties of symbols the named queries select. */
    MTEntityPropertyQuery withSymbolFilter(List<MTNamedQuery> filter);

    /** Keeps the properties in models the named queries select. */
    MTEntityPropertyQuery withModelFilter(List<MTNamedQuery> filter);
}
