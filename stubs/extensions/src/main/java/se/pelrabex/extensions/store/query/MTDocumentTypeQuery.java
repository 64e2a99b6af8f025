// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/** Query for document types. */
public interface MTDocumentTypeQuery extends MTSortableQuery, MTPatternQuery, MTDateFilterQuery, MTMissingTranslationsQuery {

    MTDocumentTypeQuery selectByUUID(List<String> uuids);

    MTDocumentTypeQuery select(List<Long> ids);

    MTDocumentTypeQuery selectAll();

    MTDocumentTypeQuery selectUnused();

    @Override
    MTDocumentTypeQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    @Override
    MTDocumentTypeQuery withChangesSince(Date date);

    @Override
    MTDocumentTypeQuery withMissingTranslations();

    @Override
    MTDocumentTypeQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
