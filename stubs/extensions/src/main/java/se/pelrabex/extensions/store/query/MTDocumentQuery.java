// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;

/** Query for documents. */
public interface MTDocumentQuery extends MTSortableQuery, MTPatternQuery, MTDateFilterQuery, MTMissingTranslationsQuery {

    MTDocumentQuery select(List<Long> ids);

    MTDocumentQuery selectByUUID(List<String> uuids);

    MTDocumentQuery select(MTList list);

    MTDocumentQuery selectAll();

    /** Keeps documents of the types, and without a type when includeEmptyDocumentType is set. */
    MTDocumentQuery withTypes(boolean includeEmptyDocumentType, MTDocumentTypeHeader... types);

    MTDocumentQuery withOwners(MTUserHeader... users);

    MTDocumentQuery withGroups(MTGroupHeader... groups);

    MTDocumentQuery withCreators(MTUserHeader... users);

    MTDocumentQuery withLastModifiedBy(MTUserHeader... users);

    /** Keeps documents under the roots, and without a root when includeEmptyDocumentRoot is set. */
    MTDocumentQuery withDocumentRoots(boolean includeEmptyDocumentRoot, MTVariable... roots);

    @Override
    MTDocumentQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    @Override
    MTDocumentQuery withChangesSince(Date date);

    @Override
    MTDocumentQuery withMissingTranslations();

    @Override
    MTDocumentQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale);

    MTDocumentQuery storeContexts(MTQuery.ResultContext... contexts);
}
