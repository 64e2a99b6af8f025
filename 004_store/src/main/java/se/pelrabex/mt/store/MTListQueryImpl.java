/*
 * Builds and runs immutable queries that select MTList IDs. Each builder call returns a new
 * instance that copies the previous query through the superclass and carries forward or resets the
 * eleven options. A selection call resets every other option, so selection must come before
 * withPattern, withChangesSince and sort. executeSubQuery picks one starting ID list, optionally
 * filters it by title pattern and change date, then optionally sorts it through QueryService.
 * serializeSubQuery writes the options to an XML element under the same names the Element
 * constructor reads back.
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
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.query.MTListQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Implementation of list query.
 *
 */
public class MTListQueryImpl extends MTQueryImpl implements MTListQuery {
    private final boolean selectAll;
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTNamedQuery namedQuery;
    private final Date withChangesSince;
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    private final SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;

    /**
     * Copies the other query with no selection, pattern, date or sort, so hasSelection is false
     * and executeSubQuery starts from an empty ID list.
     */
    MTListQueryImpl(final MTQueryImpl other) {
        this(other, false, null, null, null, null, null, null, null, false, null,
                null);
    }

    /**
     * Rebuilds a query from the child values written by serializeSubQuery. The named query is
     * resolved against the store's query providers, and both languages are resolved through the
     * same store.
     */
    MTListQueryImpl(final MTQueryImpl other, final Element queryElement) {
        this(other,
                readBoolean(queryElement, "select-all"),
                readLongList(queryElement, "select-id-list"),
                readStringList(queryElement, "select-uuid-list"),
                readNamedQuery(queryElement, "select-named-query",
                        other.getStore().getQueryProviders()),
                readDate(queryElement, "with-changes-since"),
                readText(queryElement, "title-pattern"),
                readLanguage(other.getStore(), queryElement, "title-language"),
                readSortColumn(queryElement, "sort-column"),
                readBoolean(queryElement, "ascending"),
                readLanguage(other.getStore(), queryElement, "sort-language"),
                readLocale(queryElement, "sort-locale"));
    }

    /**
     * Every public builder goes through this constructor, which fixes the target type to MTList
     * and gives the superclass a new empty set on each construction.
     */
    private MTListQueryImpl(final MTQueryImpl other,
            final boolean selectAll,
            final List<Long> selectIdList, final List<String> selectUUIDList,
            final MTNamedQuery namedQuery, final Date withChangesSince,
            final String titlePattern, final MTLanguage titleLanguage,
            final SortColumn sortColumn, boolean ascending,
            final MTLanguage sortLanguage, final Locale sortLocale) {
        super(MTList.class, other, new HashSet<>());
        this.selectAll = selectAll;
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
     * True when any of the four selection forms is set. A pattern, a change date or a sort alone
     * does not count as a selection.
     */
    @Override
    protected boolean hasSelection() {
        return (selectAll || selectIdList != null || selectUUIDList != null ||
                namedQuery != null);
    }

    /**
     * Returns a view that reads this query's fields directly. The ID and UUID lists are handed out
     * as held. isSort needs both the column and the language, which is the same condition
     * executeSubQuery applies, while the locale may be null.
     */
    @Override
    public MTQuery.State getState() {
        return new DefaultQueryState() {
            @Override
            public boolean isSelectAll() {
                return selectAll;
            }

            @Override
            public boolean isSelectByIDs() {
                return selectIdList != null;
            }

            @Override
            public List<Long> getIDs() {
                return selectIdList;
            }

            @Override
            public boolean isSelectByUUIDs() {
                return selectUUIDList != null;
            }

            @Override
            public List<String> getUUIDs() {
                return selectUUIDList;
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

    /**
     * Writes all eleven options, including null ones, under fixed names. These names must match
     * the ones the Element constructor reads, or a round trip loses options.
     */
    @Override
    public void serializeSubQuery(final Element queryElement) {
        writeBoolean(queryElement, "select-all", selectAll);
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
     * Passes false and nulls for every other option, so a pattern, date or sort set earlier is
     * dropped. For example, q.withPattern(...).select(ids) keeps only ids. The same holds for the
     * other three selection builders.
     */
    @Override
    public MTListQuery select(final List<Long> ids) {
        return new MTListQueryImpl(this, false, ids,
                null, null, null, null, null, null, false, null, null);
    }

    @Override
    public MTListQuery selectByUUID(final List<String> uuids) {
        return new MTListQueryImpl(this, false, null, uuids,
                null, null, null, null, null, false, null, null);
    }

    @Override
    public MTListQuery selectAll() {
        return new MTListQueryImpl(this, true, null, null,
                null, null, null, null, null, false, null, null);
    }

    @Override
    public MTListQuery selectByNamedQuery(final MTNamedQuery namedQuery) {
        return new MTListQueryImpl(this, false, null, null,
                namedQuery, null, null, null, null, false, null, null);
    }

    /**
     * The pattern is validated first. MTPatternQuery.addFlags then folds the exact-match and
     * ignore-case flags into the stored pattern string, so titlePattern carries those flags, and
     * the language is kept separately. The selection, date and sort are preserved.
     */
    @Override
    public MTListQuery withPattern(String pattern, final MTLanguage language,
            final boolean exactMatch, final boolean ignoreCase) {
        pattern = validate(pattern);
        return new MTListQueryImpl(this, selectAll, selectIdList, selectUUIDList,
                namedQuery, withChangesSince,
                MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
                language, sortColumn, ascending, sortLanguage, sortLocale);
    }

    /**
     * Keeps every other option. Passing null removes the change-date filter, unless a pattern is
     * set the filter step is then skipped.
     */
    @Override
    public MTListQuery withChangesSince(final Date date) {
        return new MTListQueryImpl(
                this,
                selectAll,
                selectIdList,
                selectUUIDList,
                namedQuery,
                date,
                titlePattern,
                titleLanguage,
                sortColumn,
                ascending,
                sortLanguage,
                sortLocale);
    }

    /**
     * Replaces the whole sort setting. A null column or null language leaves the query unsorted at
     * execution even though the other sort values are stored.
     */
    @Override
    public MTListQuery sort(final SortColumn sortColumn,
            final boolean ascending,
            final MTLanguage language,
            final Locale locale) {
        return new MTListQueryImpl(this, selectAll, selectIdList, selectUUIDList,
                namedQuery, withChangesSince, titlePattern, titleLanguage,
                sortColumn, ascending, language, locale);
    }

    /**
     * Selection follows a fixed priority: select-all, then IDs, then UUIDs, then the named query.
     * This matters only when several are set, as can happen with a query read from XML. Selection
     * and filtering use repoID(), while sorting uses workspaceID().
     */
    @Override
    public void executeSubQuery(final MTQueryResultImpl result) {
        // The empty default means a query with no selection produces an empty ID list before any
        // filtering or sorting.
        List<Long> lists = new ArrayList<>();

        if (selectAll) {
            lists = service(QueryService.class).selectLists(repoID());
        } else if (selectIdList != null) {
            lists = selectIdList;
        } else if (selectUUIDList != null) {
            lists = service(QueryService.class).selectListsByUUID(repoID(), selectUUIDList);
        } else if (namedQuery != null) {
            // Runs the named query's own query as a list query and takes the MTList IDs from its
            // result as the starting list.
            lists = namedQuery.getQuery()
                    .lists()
                    .execute().getIDs(MTList.class);
        }

        // A single service call handles both filters. A null titleLanguage is passed as a null
        // language ID.
        if (titlePattern != null || withChangesSince != null) {
            lists = service(QueryService.class).filterLists(repoID(), lists,
                    titlePattern,
                    titleLanguage == null ? null : titleLanguage.getID(),
                    withChangesSince);
        }

        if (sortColumn != null && sortLanguage != null) {
            // The enum is mapped to the service enum by constant name. valueOf throws
            // IllegalArgumentException if a name has no counterpart.
            final QueryService.SortColumn dbColumn
                    = QueryService.SortColumn.valueOf(sortColumn.name());
            lists = service(QueryService.class).sortLists(workspaceID(), lists,
                    dbColumn, sortLanguage.getID(), sortLocale);
            // The order sortLists returns is treated as ascending, and descending is produced by
            // reversing it in memory. For example, [3,1,2] sorted becomes [1,2,3], then [3,2,1].
            if (!ascending) {
                Collections.reverse(lists);
            }
        }
        result.setIDs(MTList.class, lists);
    }
}
