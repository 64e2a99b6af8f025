/*
 * Holds an immutable query over attribute types and runs it in three stages: pick a base set of
 * IDs, optionally filter it, then optionally sort it. Each builder method returns a new instance
 * built from this one. The select methods start over with only their own selection, while
 * withPattern, withChangesSince, sort and withMissingTranslations copy every other field and
 * replace one part. getState exposes the fields to callers. serializeSubQuery writes them to an
 * XML element under the same keys the Element constructor reads back, and executeSubQuery sends
 * the work to QueryService and stores the resulting IDs in the result.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTAttributeTypeQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

public class MTAttributeTypeQueryImpl extends MTQueryImpl implements MTAttributeTypeQuery {

    /**
     * These five fields are the selection, and executeSubQuery uses only one of them, checked in
     * the order all-or-unused, ID list, UUID list, named query; the fields below are filters and
     * sort settings applied afterwards.
     */
    private final boolean selectAll, selectUnused;
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTNamedQuery namedQuery;
    /**
     * For the date, pattern and missing-translation filters, null means the filter is off.
     */
    private final Date withChangesSince;
    /**
     * Holds the pattern with the exact-match and ignore-case flags already added by
     * MTPatternQuery.addFlags, not the raw text passed to withPattern.
     */
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    /**
     * The sort settings take effect only when both sortColumn and sortLanguage are non-null.
     */
    private final MTQuery.SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;
    private final Boolean withMissingTranslations;

    /**
     * Starts a query with nothing selected, no filter and no sort.
     */
    MTAttributeTypeQueryImpl(MTQueryImpl other) {
        this(other, false, false, null, null, null, null, null, null, null, false, null, null, null);
    }

    /**
     * Rebuilds a query from an element written by serializeSubQuery, reading each field under the
     * same key; the named query is looked up through the query providers of other's store, and
     * both languages through that store.
     */
    MTAttributeTypeQueryImpl(MTQueryImpl other, Element queryElement) {
        this(other, readBoolean(queryElement, "select-all"), readBoolean(queryElement,
                "select-unused"), readLongList(queryElement,
                "select-id-list"), readStringList(queryElement,
                "select-uuid-list"), readNamedQuery(queryElement,
                "select-named-query", other.getStore().getQueryProviders()), readDate(
                queryElement, "with-changes-since"), readText(queryElement,
                "title-pattern"), readLanguage(other.getStore(), queryElement,
                "title-language"), readSortColumn(queryElement,
                "sort-column"), readBoolean(queryElement, "ascending"),
                readLanguage(other.getStore(), queryElement, "sort-language"),
                readLocale(queryElement, "sort-locale"), readBoolean(queryElement,
                        "with-missing-translations"));
    }

    private MTAttributeTypeQueryImpl(MTQueryImpl other,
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
                                     Locale sortLocale,
                                     Boolean withMissingTranslations) {
        // Passes MTAttributeType as the result type to MTQueryImpl, together with other and a new
        // empty set.
        super(MTAttributeType.class, other, new HashSet());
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
        this.withMissingTranslations = withMissingTranslations;
    }

    /**
     * True when any selection is set; filters and sort alone do not count, because without a
     * selection executeSubQuery starts from an empty list.
     */
    @Override
    protected boolean hasSelection() {
        return selectAll || selectUnused || selectIdList != null || selectUUIDList != null
                || namedQuery != null;
    }

    @Override
    public MTQuery.State getState() {
        // Returns a view whose methods read this query's final fields on each call, so repeated
        // calls on the same query agree.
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
                // Uses the same condition as executeSubQuery, so a sort column with no language
                // reports no sort and is not applied.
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

            @Override
            public boolean isWithMissingTranslations() {
                return withMissingTranslations != null;
            }

        };
    }

    /**
     * Writes every field under the key the Element constructor reads, so a query written here and
     * read back has the same selection, filters and sort.
     */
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
        writeBoolean(queryElement, "with-missing-translations",
                withMissingTranslations);
    }

    /**
     * Each select method starts over: the new query keeps only this selection and drops any
     * pattern, date filter, missing-translation filter and sort set before, so call a select
     * method first and the with and sort methods after it.
     */
    public MTAttributeTypeQuery select(List<Long> ids) {
        return new MTAttributeTypeQueryImpl(this, false, false, ids, null, null, null, null, null,
                null, false, null, null, null);
    }

    public MTAttributeTypeQuery selectAll() {
        return new MTAttributeTypeQueryImpl(this, true, false, null, null, null, null, null, null,
                null, false, null, null, null);
    }

    public MTAttributeTypeQuery selectUnused() {
        return new MTAttributeTypeQueryImpl(this, false, true, null, null, null, null, null, null,
                null, false, null, null, null);
    }

    @Override
    public MTAttributeTypeQuery selectByUUID(List<String> uuids) {
        return new MTAttributeTypeQueryImpl(this, false, false, null, uuids, null, null, null, null,
                null, false, null, null, null);
    }

    public MTAttributeTypeQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return new MTAttributeTypeQueryImpl(this, false, false, null, null, namedQuery, null, null,
                null, null, false, null, null, null);
    }

    /**
     * Validates the pattern and folds exactMatch and ignoreCase into it, then copies every other
     * field unchanged, so a previous pattern and language are replaced while the selection and
     * sort are kept.
     */
    @Override
    public MTAttributeTypeQuery withPattern(String pattern,
                                            MTLanguage language,
                                            boolean exactMatch,
                                            boolean ignoreCase) {
        pattern = validate(pattern);
        return new MTAttributeTypeQueryImpl(this, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, withChangesSince, MTPatternQuery.addFlags(pattern,
                        exactMatch, ignoreCase), language, sortColumn, ascending, sortLanguage,
                sortLocale, withMissingTranslations);
    }

    @Override
    public MTAttributeTypeQuery withChangesSince(Date date) {
        // Replaces only the date filter; passing null turns that filter off.
        return new MTAttributeTypeQueryImpl(this, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, date, titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale, withMissingTranslations);
    }

    @Override
    public MTAttributeTypeQuery sort(MTQuery.SortColumn sortColumn,
                                     boolean ascending,
                                     MTLanguage language,
                                     Locale locale) {
        // Replaces column, direction, language and locale together; a null column or language
        // disables sorting in executeSubQuery.
        return new MTAttributeTypeQueryImpl(this, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, withChangesSince, titlePattern, titleLanguage,
                sortColumn, ascending, language, locale, withMissingTranslations);
    }

    @Override
    public MTAttributeTypeQuery withMissingTranslations() {
        // Sets the flag to true; the other builder methods carry it over, and the select methods
        // reset it to null.
        return new MTAttributeTypeQueryImpl(this, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, withChangesSince, titlePattern, titleLanguage,
                sortColumn, ascending, sortLanguage, sortLocale, true);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // Starts empty so that a query with no selection yields no IDs, even when filters are set.
        List<Long> attributeTypes = new ArrayList<>();
        // selectAll and selectUnused share one service call that receives both flags, and they
        // take precedence over the ID, UUID and named-query selections.
        if (selectAll || selectUnused) {
            attributeTypes = service(QueryService.class).selectDescriptionTypes(repoID(), selectAll,
                    selectUnused);
        } else if (selectIdList != null) {
            // The caller's ID list is used as given, without asking the service whether those IDs
            // exist.
            attributeTypes = selectIdList;
        } else if (selectUUIDList != null) {
            attributeTypes = service(QueryService.class).selectDescriptionTypesByUUID(repoID(),
                    selectUUIDList);
        } else if (namedQuery != null) {
            // Runs the named query's attribute-type variant and takes the MTAttributeType IDs from
            // its result.
            attributeTypes = namedQuery.getQuery().attributeTypes().execute().getIDs(
                    MTAttributeType.class);
        }
        // Setting any one filter triggers a single filter call that receives all filter values; a
        // title language with ID 7, for example, is passed as Long 7, and no language is passed as
        // null.
        if (titlePattern != null || withChangesSince != null || withMissingTranslations != null) {
            attributeTypes = service(QueryService.class).filterDescriptionTypes(repoID(),
                    attributeTypes, titlePattern, titleLanguage == null ? null
                            : Long.valueOf(titleLanguage.getID()), withChangesSince, withMissingTranslations);
        }
        if (sortColumn != null && sortLanguage != null) {
            // Maps the API sort column to the service enum by constant name; Enum.valueOf throws
            // IllegalArgumentException if the service enum has no constant of that name.
            QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
            // Sorting is scoped to the workspace ID, while selection and filtering above use the
            // repository ID.
            attributeTypes = service(QueryService.class).sortDescriptionTypes(workspaceID(),
                    attributeTypes, dbColumn, sortLanguage.getID(), sortLocale);
            // Descending order is produced by reversing the list the service returns; [4, 9, 2],
            // for example, becomes [2, 9, 4].
            if (!ascending) {
                Collections.reverse(attributeTypes);
            }
        }
        result.setIDs(MTAttributeType.class, attributeTypes);
    }

}
