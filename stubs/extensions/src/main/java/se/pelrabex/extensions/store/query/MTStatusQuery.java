// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/** Query for statuses. */
public interface MTStatusQuery extends MTQuery {

    MTStatusQuery select(List<Long> ids);

    MTStatusQuery selectByUUID(List<String> uuids);

    MTStatusQuery selectAll();

    MTStatusQuery selectUnused();

    MTStatusQuery selectByNamedQuery(MTNamedQuery namedQuery);

    MTStatusQuery withPattern(String pattern, MTLanguage language);

    MTStatusQuery withChangesSince(Date date);

    MTStatusQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);

    /** Runs this query alone and returns the IDs of the statuses it selects. */
    List<Long> executeSubQuery();
}
