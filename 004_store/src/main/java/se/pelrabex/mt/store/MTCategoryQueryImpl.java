/*
 * Immutable category query: every builder method returns a new instance built from this one. The
 * select methods replace the selection and drop pattern, date and sort, while withPattern,
 * withChangesSince and sort carry all other fields forward. serializeSubQuery writes each field
 * under the element name that the Element constructor reads back, so a query survives a round trip
 * through XML. executeSubQuery builds an id list in three steps: it picks the base selection,
 * optionally filters it on the server by title pattern and change date, and optionally sorts it on
 * the server, reversing the result for descending order.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTCategoryQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

public class MTCategoryQueryImpl
extends MTQueryImpl
implements MTCategoryQuery {

	/**
	 * More than one selection field can be set when reading XML; executeSubQuery then applies only
	 * the first in the order all or unused, id list, uuid list, named query.
	 */
	private final boolean selectAll;
	private final boolean selectUnused;
	private final List<Long> selectIdList;
	private final List<String> selectUUIDList;
	private final MTNamedQuery namedQuery;
	private final Date withChangesSince;
	private final String titlePattern;
	private final MTLanguage titleLanguage;
	private final MTQuery.SortColumn sortColumn;
	private final boolean ascending;
	private final MTLanguage sortLanguage;
	private final Locale sortLocale;

	/**
	 * Copies the context of other with an empty selection, so hasSelection is false until a select
	 * method is used.
	 */
	MTCategoryQueryImpl(MTQueryImpl other) {
		this(other, false, false, null, null, null, null, null, null, null, false, null, null);
	}

	MTCategoryQueryImpl(MTQueryImpl other, Element queryElement) {
		this(other,
				readBoolean(queryElement, "select-all"),
				readBoolean(queryElement, "select-unused"),
				readLongList(queryElement, "select-id-list"),
				readStringList(queryElement, "select-uuid-list"),
				readNamedQuery(queryElement, "select-named-query", other.getStore().getQueryProviders()),
				readDate(queryElement, "with-changes-since"),
				readText(queryElement, "title-pattern"),
				readLanguage(other.getStore(), queryElement, "title-language"),
				readSortColumn(queryElement, "sort-column"),
				readBoolean(queryElement, "ascending"),
				readLanguage(other.getStore(), queryElement, "sort-language"),
				readLocale(queryElement, "sort-locale"));
	}

	/**
	 * Passes the result type and the source query to the superclass; the lists are stored as given
	 * without being copied.
	 */
	private MTCategoryQueryImpl(MTQueryImpl other,
			boolean selectAll, boolean selectUnused, List<Long> selectIdList,
			List<String> selectUUIDList,
			MTNamedQuery namedQuery, Date withChangesSince, String titlePattern,
			MTLanguage titleLanguage, MTQuery.SortColumn sortColumn,
			boolean ascending, MTLanguage sortLanguage, Locale sortLocale) {
		super(MTCategory.class, other);

		this.selectAll = selectAll;
		this.selectUnused = selectUnused;
		this.selectIdList = selectIdList;
		this.selectUUIDList = selectUUIDList;
		this.namedQuery = namedQuery;
		this.withChangesSince = withChangesSince;
		this.titlePattern = titlePattern;
		this.titleLanguage = titleLanguage;
		this.sortColumn = sortColumn;
		this.ascending = ascending;
		this.sortLanguage = sortLanguage;
		this.sortLocale = sortLocale;
	}

	/**
	 * A pattern, a change date or a sort alone does not count as a selection.
	 */
	@Override
	protected boolean hasSelection() {
		return (selectAll || selectUnused || selectIdList != null ||
				selectUUIDList != null ||namedQuery != null);
	}

	@Override
	public State getState() {
		return new DefaultQueryState() {

			@Override
			public boolean isSelectAll() {
				return selectAll;
			}

			@Override
			public boolean isSelectUnused() {
				return selectUnused;
			}

			@Override
			public boolean isSelectByIDs() {
				return selectIdList != null;
			}

			@Override
			public List<Long> getIDs() {
				// Collections.unmodifiableList throws NullPointerException on null, so callers
				// should check isSelectByIDs first; the same holds for getUUIDs.
				return Collections.unmodifiableList(selectIdList);
			}

			@Override
			public boolean isSelectByUUIDs() {
				return selectUUIDList != null;
			}

			@Override
			public List<String> getUUIDs() {
				return Collections.unmodifiableList(selectUUIDList);
			}

			@Override
			public boolean isSelectNamedQuery() {
				return namedQuery != null;
			}

			@Override
			public MTNamedQuery getNamedQuery() {
				return namedQuery;
			}

			@Override
			public boolean isWithChangesSince() {
				return withChangesSince != null;
			}

			@Override
			public Date getChangesDate() {
				return withChangesSince;
			}

			@Override
			public boolean isWithPattern() {
				return titlePattern != null;
			}

			@Override
			public String getPattern() {
				return titlePattern;
			}

			@Override
			public MTLanguage getPatternLanguage() {
				return titleLanguage;
			}

			// Needs both a column and a language, the same condition executeSubQuery uses; the
			// locale may be null.
			@Override
			public boolean isSort() {
				return sortColumn != null && sortLanguage != null;
			}

			@Override
			public boolean isSortAscending() {
				return ascending;
			}

			@Override
			public SortColumn getSortColumn() {
				return sortColumn;
			}

			@Override
			public MTLanguage getSortLanguage() {
				return sortLanguage;
			}

			@Override
			public Locale getSortLocale() {
				return sortLocale;
			}

		};
	}

	@Override
	public void serializeSubQuery(Element queryElement) {
		writeBoolean(queryElement, "select-all", selectAll);
		writeBoolean(queryElement, "select-unused", selectUnused);
		writeLongList(queryElement, "select-id-list", selectIdList);
		writeStringList(queryElement, "select-uuid-list", selectUUIDList);
		writeNamedQuery(queryElement, "select-named-query", namedQuery);
		writeDate(queryElement, "with-changes-since", withChangesSince);
		writeText(queryElement, "title-pattern", titlePattern);
		writeLanguage(queryElement, "title-language", titleLanguage);
		writeSortColumn(queryElement, "sort-column", sortColumn);
		writeBoolean(queryElement, "ascending", ascending);
		writeLanguage(queryElement, "sort-language", sortLanguage);
		writeLocale(queryElement, "sort-locale", sortLocale);
	}

	/**
	 * Like every select method, this passes false for ascending and null for pattern, date and
	 * sort, so selecting after sort discards the sort.
	 */
	public MTCategoryQuery selectUnused() {
		return new MTCategoryQueryImpl(this, false, true, null, null, null, null, null, null, null, false, null, null);
	}

	public MTCategoryQuery select(List<Long> ids) {
		return new MTCategoryQueryImpl(this, false, false, ids, null, null, null, null, null, null, false, null, null);
	}

	@Override
	public MTCategoryQuery selectByUUID(List<String> uuids) {
		return new MTCategoryQueryImpl(this, false, false, null, uuids, null, null, null, null, null, false, null, null);
	}

	public MTCategoryQuery selectAll() {
		return new MTCategoryQueryImpl(this, true, false, null, null, null, null, null, null, null, false, null, null);
	}

	public MTCategoryQuery selectByNamedQuery(MTNamedQuery namedQuery) {
		return new MTCategoryQueryImpl(this, false, false, null, null, namedQuery, null, null, null, null, false, null, null);
	}

	public MTCategoryQuery withPattern(String pattern, MTLanguage language) {
		return new MTCategoryQueryImpl(this, selectAll, selectUnused,
				selectIdList, selectUUIDList, namedQuery, withChangesSince, pattern,
				language, sortColumn, ascending, sortLanguage, sortLocale);
	}

	@Override
	public MTCategoryQuery withChangesSince(Date date) {
		return new MTCategoryQueryImpl(this, selectAll, selectUnused,
				selectIdList, selectUUIDList, namedQuery, date, titlePattern,
				titleLanguage, sortColumn, ascending, sortLanguage, sortLocale);
	}

	/**
	 * With ascending false, the server's order is reversed after sorting.
	 */
	public MTCategoryQuery sort(SortColumn sortColumn, boolean ascending,
			MTLanguage language, Locale locale) {

		return new MTCategoryQueryImpl(this, selectAll, selectUnused,
				selectIdList, selectUUIDList, namedQuery, withChangesSince, titlePattern,
				titleLanguage, sortColumn, ascending, language, locale);
	}

	@Override
	protected void executeSubQuery(MTQueryResultImpl result) {
		result.setIDs(MTCategory.class, executeSubQuery());
	}

	@Override
	public List<Long> executeSubQuery() {
		List<Long> categories = new ArrayList<>();

		// selectAll and selectUnused go to the server together in a single call.
		if(selectAll || selectUnused) {
			categories = service(QueryService.class).selectCategories(repoID(),
					selectAll, selectUnused);
		}
		else if(selectIdList!=null) {
			// Explicit ids are used as given, without a server lookup, unless filtering or sorting
			// follows.
			categories = selectIdList;
		}
		else if(selectUUIDList != null) {
			categories = service(QueryService.class).selectCategoriesByUUID(
					repoID(), selectUUIDList);
		}
		else if(namedQuery!=null) {

			// The named query's own query is run as a category query, and its ids become the base
			// list.
			categories = namedQuery.getQuery().categories().execute().
					getIDs(MTCategory.class);

		}

		// With no selection, the base is the empty list, so filtering and sorting receive an empty
		// input.
		if(titlePattern != null || withChangesSince != null)
			categories = service(QueryService.class).filterCategories(repoID(), categories,
					titlePattern,
					(titleLanguage==null ? null : titleLanguage.getID()),
					withChangesSince);

		if(sortColumn != null && sortLanguage != null) {
			// Maps by constant name, so each client sort column needs a same-named QueryService
			// constant, otherwise valueOf throws IllegalArgumentException.
			QueryService.SortColumn dbColumn =
					QueryService.SortColumn.valueOf(sortColumn.name());
			// Sorting is scoped by workspaceID(), while selection and filtering use repoID().
			categories = service(QueryService.class).sortCategories(workspaceID(), categories,
					dbColumn, sortLanguage.getID(), sortLocale);

			// Reverses the list returned by the sort call in place.
			if(!ascending)
				Collections.reverse(categories);

		}

		return categories;
	}

}
