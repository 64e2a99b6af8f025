// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/** Query for variables. */
public interface MTVariableQuery extends MTSortableQuery, MTPatternQuery, MTDateFilterQuery {

    MTVariableQuery select(List<Long> ids);

    MTVariableQuery selectAll();

    /** The document-root variables no document uses. */
    MTVariableQuery selectUnusedDocumentRoots();

    MTVariableQuery selectByTypes(List<String> types);

    @Override
    MTVariableQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    @Override
    MTVariableQuery withChangesSince(Date date);

    @Override
    MTVariableQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
