/*
 * Builds an immutable query for status IDs, in which each builder method returns a new instance
 * that copies the base MTQueryImpl state. Selection methods (IDs, UUIDs, all, unused, named query)
 * start a fresh query with no filter or sort, while withPattern, withChangesSince and sort keep
 * the selection and replace one part. executeSubQuery runs in three stages: select a list of IDs,
 * optionally filter it through QueryService, then optionally sort it and reverse it for descending
 * order. getState exposes the same fields to callers, and serializeSubQuery and the XML-reading
 * constructor write and read them under matching element names.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTStatusQuery;
import se.pelrabex.mt.server.QueryService;

public class MTStatusQueryImpl extends MTQueryImpl implements MTStatusQuery, Cloneable {
    /**
     * All fields are final; a changed query is always a new instance, so one query object can be
     * shared and extended without affecting others.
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
     * Produces a query with no selection, filter or sort; executing it as is gives an empty list.
     */
    MTStatusQueryImpl(MTQueryImpl other) {
        this(other, false, false, null, null, null, null, null,
                null, null, false, null, null);
    }
    
    /**
     * Element names here must match those in serializeSubQuery for a saved query to load back the
     * same; languages are resolved through the store, and named queries through the store's query
     * providers.
     */
    MTStatusQueryImpl(MTQueryImpl other, Element queryElement) {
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
    
    private MTStatusQueryImpl(
            MTQueryImpl other,
            boolean selectAll,
            boolean selectUnused,
            List<Long> selectIdList,
            List<String> selectUUIDList,
            MTNamedQuery namedQuery,
            Date withChangesSince,
            String titlePattern,
            MTLanguage titleLanguage,
            MTQuery.SortColumn sortColumn,
            boolean ascending,
            MTLanguage sortLanguage,
            Locale sortLocale) {
        super(MTStatus.class, other);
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

    @Override
    protected boolean hasSelection() {
        // Only the five selection kinds count; a pattern, a date or a sort alone do not make a
        // selection.
        return selectAll ||
               selectUnused ||
               selectIdList != null ||
               selectUUIDList != null ||
               namedQuery != null;
    }
    
    @Override
    public MTQuery.State getState() {
        // The anonymous state reads this instance's final fields directly, so it always reflects
        // the query it came from.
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
                // Call only when isSelectByIDs is true; Collections.unmodifiableList throws on a
                // null list, and the same applies to getUUIDs.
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
            
            @Override
            public boolean isSort() {
                // A sort counts only when both a column and a language are set, the same test
                // executeSubQuery uses before sorting.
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
        // Every field is written, in the order the XML constructor reads them back.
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
    
    @Override
    public MTStatusQuery select(List<Long> ids) {
        // Selection methods pass null for the pattern, date and sort, so
        // selectAll().withPattern(p, lang).select(ids) loses the pattern; add filters and sorting
        // after selecting.
        return new MTStatusQueryImpl(this, false, false, ids, null, null, null,
                null, null, null, false, null, null);
    }
    
    @Override
    public MTStatusQuery selectByUUID(List<String> uuids) {
        return new MTStatusQueryImpl(this, false, false, null, uuids, null, null,
                null, null, null, false, null, null);
    }
    
    @Override
    public MTStatusQuery selectAll() {
        return new MTStatusQueryImpl(this, true, false, null, null, null,
                null, null, null, null, false, null, null);
    }
    
    @Override
    public MTStatusQuery selectUnused() {
        return new MTStatusQueryImpl(this, false, true, null, null, null, null,
                null, null, null, false, null, null);
    }
    
    @Override
    public MTStatusQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return new MTStatusQueryImpl(this, false, false, null, null,
                namedQuery, null, null, null, null, false, null, null);
    }
    
    @Override
    public MTStatusQuery withPattern(String pattern, MTLanguage language) {
        // Keeps the selection, date and sort and replaces only the title pattern and its language.
        return new MTStatusQueryImpl(this, selectAll, selectUnused,
                selectIdList, selectUUIDList, namedQuery, withChangesSince,
                pattern, language, sortColumn, ascending, sortLanguage,
                sortLocale);
    }

    @Override
    public MTStatusQuery withChangesSince(Date date) {
        return new MTStatusQueryImpl(this, selectAll, selectUnused,
                selectIdList, selectUUIDList, namedQuery, date,
                titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale);
    }
    
    @Override
    public MTStatusQuery sort(MTQuery.SortColumn sortColumn, boolean ascending,
            MTLanguage language, Locale locale) {
        // The sort language and locale are stored with the column; without a language, isSort and
        // executeSubQuery ignore the column.
        return new MTStatusQueryImpl(this, selectAll, selectUnused,
                selectIdList, selectUUIDList, namedQuery, withChangesSince,
                titlePattern, titleLanguage, sortColumn, ascending,
                language, locale);
    }
    
    @Override
    protected void executeSubQuery(MTQueryResultImpl result) {
        // Stores the computed IDs in the shared result under the status type.
        result.setIDs(MTStatus.class, executeSubQuery());
    }

    @Override
    public List<Long> executeSubQuery() {
        // Only one selection branch runs, in this order of precedence, which matters for queries
        // read from XML that set several; with no selection the list stays empty through the later
        // stages.
        List<Long> statuses = new ArrayList<>();
        if (selectAll || selectUnused) {
            // Both flags go to the server in one call, which selects within the current
            // repository.
            statuses = this.service(QueryService.class).selectStatuses(
                    this.repoID(), selectAll, selectUnused);
        } else if (selectIdList != null) {
            // Caller-supplied IDs are used as given, without a server call; when no filter or sort
            // applies, the caller's own list object is returned.
            statuses = selectIdList;
        } else if (selectUUIDList != null) {
            statuses = this.service(QueryService.class).selectStatusesByUUID(
                    this.repoID(), selectUUIDList);
        } else if (namedQuery != null) {
            // The named query's status sub-query runs in full, including any filter and sort of
            // its own, before this query's filter and sort.
            statuses = namedQuery.getQuery().statuses().execute().getIDs(
                    MTStatus.class);
        }
        if (titlePattern != null || withChangesSince != null) {
            // Filtering runs when a pattern or a date is set; a missing title language is sent as
            // a null language ID.
            statuses = this.service(QueryService.class).filterStatuses(
                    this.repoID(), statuses, titlePattern,
                    titleLanguage == null ? null : titleLanguage.getID(),
                    withChangesSince);
        }
        if (sortColumn != null && sortLanguage != null) {
            // The API sort column is matched to the service enum by constant name; valueOf throws
            // IllegalArgumentException if no service constant has that name.
            QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(
                    sortColumn.name());
            // Sorting is scoped by workspaceID(), while selection and filtering use repoID().
            statuses = this.service(QueryService.class).sortStatuses(
                    this.workspaceID(), statuses, dbColumn,
                    sortLanguage.getID(), sortLocale);
            if (!ascending) {
                // Descending order comes from reversing the returned list in place, for example
                // [1, 2, 3] becomes [3, 2, 1], so the list from sortStatuses must be modifiable.
                Collections.reverse(statuses);
            }
        }
        return statuses;
    }
}
