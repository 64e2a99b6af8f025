// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

/** A query whose results can be sorted by a column, in the given language and locale. */
public interface MTSortableQuery extends MTQuery {

    MTQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
