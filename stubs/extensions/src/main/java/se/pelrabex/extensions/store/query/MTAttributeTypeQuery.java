// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/** Query for attribute types. */
public interface MTAttributeTypeQuery extends MTSortableQuery, MTPatternQuery, MTDateFilterQuery, MTMissingTranslationsQuery {

    MTAttributeTypeQuery selectByUUID(List<String> uuids);

    MTAttributeTypeQuery select(List<Long> ids);

    MTAttributeTypeQuery selectAll();

    MTAttributeTypeQuery selectUnused();

    @Override
    MTAttributeTypeQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    @Override
    MTAttributeTypeQuery withChangesSince(Date date);

    @Override
    MTAttributeTypeQuery withMissingTranslations();

    @Override
    MTAttributeTypeQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
