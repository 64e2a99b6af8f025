// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/** Query for lists. */
public interface MTListQuery extends MTSortableQuery, MTPatternQuery, MTDateFilterQuery {

    MTListQuery select(List<Long> ids);

    MTListQuery selectByUUID(List<String> uuids);

    MTListQuery selectAll();

    MTListQuery selectByNamedQuery(MTNamedQuery namedQuery);

    @Override
    MTListQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    @Override
    MTListQuery withChangesSince(Date date);

    @Override
    MTListQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
