/*
 * Builds immutable queries for repository variables and runs them through the query service. Every
 * builder method returns a new instance that keeps or resets criteria, so callers choose a
 * selection first, then add pattern, change-date and sort criteria. executeSubQuery picks variable
 * IDs from one selection source, narrows them by pattern and change date, sorts them, and stores
 * the IDs in the result. serializeSubQuery and the Element constructor write and read the same
 * criteria under the same element keys, so a query can be saved to XML and rebuilt. getState
 * exposes the criteria read-only.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTVariableQuery;
import se.pelrabex.mt.server.QueryService;

public class MTVariableQueryImpl extends MTQueryImpl implements MTVariableQuery, Cloneable {

    private final boolean selectAll, selectUnusedRoots;
    private final List<Long> selectIdList;
    private final List<String> selectKeysList;
    private final List<String> selectTypesList;
    private final MTNamedQuery namedQuery;
    private final Date withChangesSince;
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    private final MTQuery.SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;

    /**
     * Starts an empty query with no selection, pattern, change date or sort, passing the other
     * query on to the superclass.
     */
    MTVariableQueryImpl(MTQueryImpl other) {
        this(other, false, false, null, null, null, null, null, null, null, null, false, null, null);
    }

    /**
     * Rebuilds a query from XML written by serializeSubQuery, and each key here mirrors the one
     * used there, so renaming one side alone breaks the round trip. Named queries are resolved
     * through the store's query providers and languages through the store of other.
     */
    MTVariableQueryImpl(MTQueryImpl other, Element queryElement) {
        this(other, readBoolean(queryElement, "select-all"),
                readBoolean(queryElement, "select-unused-roots"),
                readLongList(queryElement, "select-id-list"),
                readStringList(queryElement, "select-keys-list"),
                readStringList(queryElement, "select-types-list"),
                readNamedQuery(queryElement, "select-named-query", other.getStore().getQueryProviders()),
                readDate(queryElement, "with-changes-since"),
                readText(queryElement, "title-pattern"),
                readLanguage(other.getStore(), queryElement, "title-language"),
                readSortColumn(queryElement, "sort-column"),
                readBoolean(queryElement, "ascending"),
                readLanguage(other.getStore(), queryElement, "sort-language"),
                readLocale(queryElement, "sort-locale")
        );
    }

    /**
     * All fields are final and the lists are stored as passed, without copying, so a query changes
     * only by building a new one. The selection flags and lists are not checked against each other
     * here, and executeSubQuery settles any overlap by a fixed precedence.
     */
    private MTVariableQueryImpl(MTQueryImpl other, boolean selectAll,
            boolean selectUnusedRoots, List<Long> selectIdList, List<String> selectKeysList,
            List<String> selectTypesList, MTNamedQuery namedQuery, Date withChangesSince,
            String titlePattern, MTLanguage titleLanguage,
            MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage sortLanguage, Locale sortLocale) {
        super(MTVariable.class, other, new HashSet<>());
        this.selectAll = selectAll;
        this.selectUnusedRoots = selectUnusedRoots;
        this.selectIdList = selectIdList;
        this.selectKeysList = selectKeysList;
        this.selectTypesList = selectTypesList;
        this.namedQuery = namedQuery;
        this.withChangesSince = withChangesSince;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
    }

    @Override
    protected boolean hasSelection() {
        // True when any selection source is set; a pattern, change date or sort on its own does
        // not count as a selection.
        return selectAll || selectUnusedRoots || selectIdList != null || selectKeysList != null
                || selectTypesList != null || namedQuery != null;
    }

    @Override
    public MTQuery.State getState() {
        // The anonymous state reads this query's fields directly, and its list getters wrap the
        // stored lists in unmodifiable views rather than copies.
        return new DefaultQueryState() {

            @Override
            public boolean isSelectAll() {
                return selectAll;
            }

            @Override
            public boolean isSelectUnused() {
                return selectUnusedRoots;
            }

            @Override
            public boolean isSelectByIDs() {
                return selectIdList != null;
            }

            @Override
            public List<Long> getIDs() {
                return Collections.unmodifiableList(selectIdList);
            }

            @Override
            public boolean isSelectByKeys() {
                return selectKeysList != null;
            }

            @Override
            public boolean isSelectByTypes() {
                return selectTypesList != null;
            }

            @Override
            public List<String> getKeys() {
                return Collections.unmodifiableList(selectKeysList);
            }

            @Override
            public List<String> getTypes() {
                return Collections.unmodifiableList(selectTypesList);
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

            @Override
            public boolean isSort() {
                // Reports sorting only when both a column and a language are set, the same test
                // executeSubQuery uses before sorting; the locale may stay null.
                return sortColumn != null && sortLanguage != null;
            }

            @Override
            public boolean isSortAscending() {
                return ascending;
            }

            @Override
            public MTQuery.SortColumn getSortColumn() {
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
        // Writes every criterion, set or not, under the keys the Element constructor reads, so the
        // two lists of keys must stay in step.
        writeBoolean(queryElement, "select-all", selectAll);
        writeBoolean(queryElement, "select-unused-roots", selectUnusedRoots);
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-keys-list", selectKeysList);
        writeStringList(queryElement, "select-types-list", selectTypesList);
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
     * Each select method keeps only its own selection and resets pattern, change date and sort.
     * For example, selectAll().sort(...) sorts, but sort(...).selectAll() does not.
     */
    public MTVariableQuery select(List<Long> ids) {
        return new MTVariableQueryImpl(this, false, false, ids, null, null, null, null, null, null, null, false, null, null);
    }

    public MTVariableQuery selectByKeys(List<String> keys) {
        return new MTVariableQueryImpl(this, false, false, null, keys, null, null, null, null, null, null, false, null, null);
    }

    public MTVariableQuery selectAll() {
        return new MTVariableQueryImpl(this, true, false, null, null, null, null, null, null, null, null, false, null, null);
    }

    public MTVariableQuery selectUnusedDocumentRoots() {
        return new MTVariableQueryImpl(this, false, true, null, null, null, null, null, null, null, null, false, null, null);
    }

    public MTVariableQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return new MTVariableQueryImpl(this, false, false, null, null, null, namedQuery, null, null, null, null, false, null, null);
    }

    public MTVariableQuery selectByTypes(List<String> types) {
        return new MTVariableQueryImpl(this, false, false, null, null, types, null, null, null, null, null, false, null, null);
    }

    @Override
    public MTVariableQuery withPattern(String pattern, MTLanguage language, boolean isExactMatch, boolean ignoreCase) {
        // The pattern is validated, then encoded with the exact-match and ignore-case flags by
        // MTPatternQuery.addFlags. The stored titlePattern is that encoded form, which getPattern
        // and serialization also expose. Selection, change date and sort are kept.
        pattern = validate(pattern);
        return new MTVariableQueryImpl(this, selectAll, selectUnusedRoots, selectIdList, selectKeysList,
                selectTypesList, namedQuery, withChangesSince, MTPatternQuery.addFlags(pattern, isExactMatch, ignoreCase), language, sortColumn, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTVariableQuery withChangesSince(Date date) {
        // Replaces only the change date and keeps every other criterion; passing null removes the
        // change-date filter.
        return new MTVariableQueryImpl(this, selectAll, selectUnusedRoots, selectIdList, selectKeysList,
                selectTypesList, namedQuery, date, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTVariableQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale) {
        // Replaces the sort settings and keeps the rest; a null column or language makes
        // executeSubQuery skip sorting.
        return new MTVariableQueryImpl(this, selectAll, selectUnusedRoots, selectIdList, selectKeysList,
                selectTypesList, namedQuery, withChangesSince, titlePattern, titleLanguage, sortColumn, ascending, language, locale);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // Stays empty when no selection source is set, and that empty list is what the filter and
        // sort steps then receive.
        List<Long> variables = new ArrayList<Long>();

        // selectAll and selectUnusedRoots share one service call, with selectUnusedRoots passed as
        // the flag. Both take precedence over IDs, keys, types and named query, which are tried in
        // that order.
        if (selectAll || selectUnusedRoots) {
            variables = service(QueryService.class).selectVariables(repoID(), selectUnusedRoots);
        } 
        else {
            if (selectIdList != null) {
                // The given IDs are used directly with no service call, and this same list object
                // flows on into filtering and sorting.
                variables = selectIdList;
            }
            else if (selectKeysList != null) {
                variables = service(QueryService.class).selectVariablesByKeys(repoID(), selectKeysList);
            }
            else if (selectTypesList != null) {
                variables = service(QueryService.class).selectVariablesByTypes(repoID(), selectTypesList);
            }
            else if (namedQuery != null) {
                // Runs the named query's nested variable query and takes its MTVariable IDs, so
                // the named query is evaluated afresh on every execution.
                variables = namedQuery.getQuery().variables().execute().getIDs(MTVariable.class);
            }
        }
        // One filter call handles pattern and change date together; either may be null, and the
        // title language is passed as its ID or null.
        if (titlePattern != null || withChangesSince != null) {
            variables = service(QueryService.class).filterVariables(repoID(), variables,
                    titlePattern, titleLanguage == null ? null :titleLanguage.getID(), withChangesSince);
        }

        if (sortColumn != null && sortLanguage != null) {
            // Maps the public sort column to the service enum by constant name; valueOf throws
            // IllegalArgumentException if QueryService.SortColumn has no constant of the same
            // name.
            QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
            // Sorting is keyed by workspaceID, while selection and filtering use repoID.
            variables = service(QueryService.class).sortVariables(workspaceID(), variables,
                    dbColumn, sortLanguage.getID(), sortLocale);
            // Descending order comes from reversing the list the service returns, so IDs returned
            // as 3, 7, 9 end up as 9, 7, 3.
            if (!ascending) {
                Collections.reverse(variables);
            }
        }
        // Stores the final IDs under MTVariable in the shared result.
        result.setIDs(MTVariable.class, variables);
    }
}
