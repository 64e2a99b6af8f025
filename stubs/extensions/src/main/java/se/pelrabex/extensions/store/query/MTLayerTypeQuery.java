// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.List;

/** Query for layer types. */
public interface MTLayerTypeQuery extends MTSortableQuery {

    MTLayerTypeQuery select(List<Long> ids);

    MTLayerTypeQuery selectByUUID(List<String> uuids);

    MTLayerTypeQuery selectAll();

    MTLayerTypeQuery selectUnused();
}
