// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;

/** Query for categories. */
public interface MTCategoryQuery extends MTQuery {

    MTCategoryQuery selectByUUID(List<String> uuids);

    MTCategoryQuery withChangesSince(Date date);

    /** Runs this query alone and returns the IDs of the categories it selects. */
    List<Long> executeSubQuery();
}
