/*
 * Builds and runs symbol queries as immutable objects: each select, with, sort, store or lock
 * method returns a new instance that carries over or replaces the fields. The Element constructor
 * and serializeSubQuery read and write the same set of keys, so a query can be stored as XML and
 * rebuilt. getState exposes the fields as a read-only view. executeSubQuery works in stages: it
 * chooses the starting symbol IDs from one selection source, optionally narrows them with one
 * server filter call, optionally sorts them, and then stores the IDs and any requested context
 * data in the result.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.QueryService;

/**
 * Symbol query whose selection, filter, sort and context settings live in final fields. Changing a
 * setting means building a new instance through the private all-field constructor.
 */
public class MTSymbolQueryImpl extends MTQueryImpl implements MTSymbolQuery {

    /**
     * When true, executeSubQuery skips the per-source selection and asks the server for all
     * symbols, or for symbols in locked models when inLockedModels is also set.
     */
    private final boolean selectAll;
    /**
     * When true, the server selection gets the unused flag, and the locked-models branch is
     * skipped even if inLockedModels is set.
     */
    private final boolean selectUnused;
    /**
     * Explicit symbol IDs. executeSubQuery uses this list object as the starting IDs without
     * copying it.
     */
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTList selectList;
    private final MTNamedQuery namedQuery;
    private final List<MTModelHeader> selectByModels;

    /**
     * Result contexts. After the IDs are set, executeSubQuery loads context data for each one. The
     * constructor turns null into an empty list, so the field is never null.
     */
    private final List<MTQuery.ResultContext> contexts;

    /**
     * Lower bound on change time, passed to the server filter. Null means no change-date
     * constraint.
     */
    private final Date withChangesSince;

    /**
     * Symbol type IDs built from SymbolType.getID in withTypes. Null means no type constraint. An
     * empty list is still non-null, so it still starts the filter call.
     */
    private final List<String> symbolTypes;

    /**
     * Set only by withLockedRevisions, which also sets includeInitialRevisions. Both go to the
     * server filter.
     */
    private final boolean onlyLockedRevisions;
    private final boolean includeInitialRevisions;

    /**
     * Title pattern after validate, with MTPatternQuery.addFlags applied for exact match and case
     * handling.
     */
    private final String titlePattern;
    /**
     * Language for the title pattern. Only its ID is sent to the server, or null if no language is
     * set.
     */
    private final MTLanguage titleLanguage;

    /**
     * Sorting happens only when both sortColumn and sortLanguage are non-null. The sort locale may
     * be null.
     */
    private final MTQuery.SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;

    /**
     * Three-valued flag: null means no constraint, and any non-null value starts the filter call.
     * withMissingTranslations only ever sets it to true.
     */
    private final Boolean withMissingTranslations;

    /**
     * Same three-valued rule as withMissingTranslations. getState reports null as false.
     */
    private final Boolean withoutHomeModel;

    /**
     * User constraints are sent to the server as user names. A null list means no constraint.
     */
    private final List<MTUserHeader> creators;
    private final List<MTUserHeader> owners;

    private final List<MTGroupHeader> groups;

    private final List<MTUserHeader> lastModifiedBy;

    /**
     * Always a fresh HashSet made in the constructor, so it is never null and changing the source
     * collection later has no effect. Filters that are equal collapse into one.
     */
    private final Set<MTAttributeFilter> attributeFilters;
    private final List<String> attributeDataTypeIDs;
    private final List<String> attributeTypeUUIDs;

    /**
     * Counts as a selection in hasSelection. It changes how list, named-query and select-all
     * selections are run, using includeInitialModelRevisions as the option value.
     */
    private final boolean inLockedModels;
    private final boolean includeInitialModelRevisions;

    /**
     * Empty query: there is no selection source, every filter is null or false, and the attribute
     * filter set is empty, so hasSelection returns false.
     */
    MTSymbolQueryImpl(MTQueryImpl dataFrom, Collection<MTAttributeFilterType> attributeFilterTypes) {
        this(dataFrom, attributeFilterTypes, null, false, false, null, null, null, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, new HashSet<>(), null, null, false, false);
    }

    /**
     * Rebuilds a query from XML using the inherited read helpers, under the same keys
     * serializeSubQuery writes. The list, named query and models are resolved against the store's
     * current repository, its query providers and the workspace. Missing contexts become an empty
     * list, and missing in-locked-models and include-initial-model-revisions values become false.
     */
    MTSymbolQueryImpl(MTQueryImpl dataFrom, Collection<MTAttributeFilterType> attributeFilterTypes, Element element) {
        this(dataFrom, attributeFilterTypes, Optional.ofNullable(readContexts(element, "contexts")).orElse(new ArrayList<>()), readBoolean(element, "select-all"), readBoolean(element, "select-unused"), readLongList(element, "select-id-list"), readStringList(element, "select-uuid-list"), readMTList(dataFrom.getStore().getCurrentRepository(), element, "select-list"), readNamedQuery(element, "select-named-query", dataFrom.getStore().getQueryProviders()), readModels(dataFrom.getWorkspace(), element, "select-by-models"), readDate(element, "with-changes-since"), readStringList(element, "symbol-types"), readBoolean(element, "only-locked-revisions"), readBoolean(element, "include-initial-revisions"), readText(element, "title-pattern"), readLanguage(dataFrom.getStore(), element, "title-language"), readSortColumn(element, "sort-column"), readBoolean(element, "ascending"), readLanguage(dataFrom.getStore(), element, "sort-language"), readLocale(element, "sort-locale"), readBoolean(element, "with-missing-translations"), readBoolean(element, "without-home-model"), readUsers(element, "creators"), readUsers(element, "owners"), readGroups(element, "groups"), readUsers(element, "last-modified-by"), readAttributeFilters(dataFrom.getWorkspace(), element, attributeFilterTypes), readStringList(element, "attribute-data-type-ids"), readStringList(element, "attribute-type-uuids"), Optional.ofNullable(readBoolean(element, "in-locked-models")).orElse(false), Optional.ofNullable(readBoolean(element, "include-initial-model-revisions")).orElse(false));
    }

    /**
     * Single point where every field is set. The base class is bound to MTSymbol. attributeFilters
     * must not be null, because it is copied with new HashSet, which throws on null. The other
     * lists are stored as given.
     */
    private MTSymbolQueryImpl(MTQueryImpl dataFrom, Collection<MTAttributeFilterType> attributeFilterTypes, List<MTQuery.ResultContext> contexts, boolean selectAll, boolean selectUnused, List<Long> selectIDList, List<String> selectUUIDList, MTList selectList, MTNamedQuery namedQuery, List<MTModelHeader> selectByModels, Date withChangesSince, List<String> symbolTypes, boolean onlyLockedRevisions, boolean includeInitialRevisions, String titlePattern, MTLanguage titleLanguage, MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage sortLanguage, Locale sortLocale, Boolean withMissingTranslations, Boolean withoutHomeModel, List<MTUserHeader> creators, List<MTUserHeader> owners, List<MTGroupHeader> groups, List<MTUserHeader> lastModifiedBy, Collection<MTAttributeFilter> attributeFilters, List<String> attributeDataTypeIDs, List<String> attributeTypeUUIDs, boolean inLockedModels, boolean includeInitialModelRevisions) {
        super(MTSymbol.class, dataFrom, attributeFilterTypes);
        // Turns null contexts into an empty list so the loop at the end of executeSubQuery can
        // always iterate.
        this.contexts = Optional.ofNullable(contexts).orElse(new ArrayList<>());
        this.selectAll = selectAll;
        this.selectUnused = selectUnused;
        this.selectIdList = selectIDList;
        this.selectUUIDList = selectUUIDList;
        this.selectList = selectList;
        this.namedQuery = namedQuery;
        this.selectByModels = selectByModels;
        this.withChangesSince = withChangesSince;
        this.symbolTypes = symbolTypes;
        this.onlyLockedRevisions = onlyLockedRevisions;
        this.includeInitialRevisions = includeInitialRevisions;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
        this.withMissingTranslations = withMissingTranslations;
        this.withoutHomeModel = withoutHomeModel;
        this.creators = creators;
        this.owners = owners;
        this.groups = groups;
        this.lastModifiedBy = lastModifiedBy;
        this.attributeFilters = new HashSet<>(attributeFilters);
        this.attributeDataTypeIDs = attributeDataTypeIDs;
        this.attributeTypeUUIDs = attributeTypeUUIDs;
        this.inLockedModels = inLockedModels;
        this.includeInitialModelRevisions = includeInitialModelRevisions;
    }

    @Override
    protected boolean hasSelection() {
        // inLockedModels counts as a selection even when no source is set. In executeSubQuery such
        // a query, with neither select flag on, still takes the per-source branch, finds nothing
        // and returns no IDs.
        return this.selectAll || this.selectUnused || this.selectIdList != null || this.selectUUIDList != null || this.selectList != null || this.namedQuery != null || this.selectByModels != null || this.inLockedModels;
    }

    /**
     * The anonymous state reads the enclosing fields directly. Each isWith or isSelect check tells
     * whether the matching getter is meaningful. The list getters wrap their fields with
     * Collections.unmodifiable views, which throw NullPointerException when the field is null, so
     * callers must check first.
     */
    @Override
    public State getState() {
        return new DefaultQueryState() {
            public boolean isWithAttributeDataType() {
                return attributeDataTypeIDs != null;
            }

            public boolean isWithAttributeType() {
                return attributeTypeUUIDs != null;
            }

            public List<String> getAttributeDataTypes() {
                return attributeDataTypeIDs;
            }

            public List<String> getAttributeTypeUUIDs() {
                return attributeTypeUUIDs;
            }

            public List<ResultContext> getContexts() {
                return Collections.unmodifiableList(contexts);
            }

            public boolean isSelectAll() {
                return selectAll;
            }

            public boolean isSelectUnused() {
                return selectUnused;
            }

            public boolean isSelectByIDs() {
                return selectIdList != null;
            }

            public List<Long> getIDs() {
                // Unlike the other list getters, this returns a modifiable copy. It still fails if
                // no ID list is set.
                return new ArrayList<>(selectIdList);
            }

            public boolean isSelectByUUIDs() {
                return selectUUIDList != null;
            }

            public List<String> getUUIDs() {
                return Collections.unmodifiableList(selectUUIDList);
            }

            public boolean isSelectList() {
                return selectList != null;
            }

            public MTList getList() {
                return selectList;
            }

            public boolean isSelectNamedQuery() {
                return namedQuery != null;
            }

            public MTNamedQuery getNamedQuery() {
                return namedQuery;
            }

            public boolean isSelectByModels() {
                return selectByModels != null;
            }

            public List<MTModelHeader> getModels() {
                return Collections.unmodifiableList(selectByModels);
            }

            public boolean isWithChangesSince() {
                return withChangesSince != null;
            }

            public Date getChangesDate() {
                return withChangesSince;
            }

            public boolean isWithTypes() {
                return symbolTypes != null;
            }

            public List<String> getTypes() {
                return Collections.unmodifiableList(symbolTypes);
            }

            public boolean isWithLockedRevisions() {
                return onlyLockedRevisions;
            }

            public boolean isIncludeInitialRevisions() {
                return includeInitialRevisions;
            }

            public boolean isWithPattern() {
                return titlePattern != null;
            }

            public String getPattern() {
                return titlePattern;
            }

            public MTLanguage getPatternLanguage() {
                return titleLanguage;
            }

            public boolean isSort() {
                // Matches the condition executeSubQuery uses before sorting: a column without a
                // language means no sort.
                return sortColumn != null && sortLanguage != null;
            }

            public boolean isSortAscending() {
                return ascending;
            }

            public SortColumn getSortColumn() {
                return sortColumn;
            }

            public MTLanguage getSortLanguage() {
                return sortLanguage;
            }

            public Locale getSortLocale() {
                return sortLocale;
            }

            public boolean isWithMissingTranslations() {
                // A null three-valued flag reads as false here, although executeSubQuery treats
                // any non-null value, including false, as a reason to call the filter.
                return Optional.ofNullable(withMissingTranslations).orElse(false);
            }

            public boolean isWithoutHomeModel() {
                return Optional.ofNullable(withoutHomeModel).orElse(false);
            }

            public boolean isWithCreators() {
                // This requires a non-empty list. executeSubQuery starts the filter for any
                // non-null creators list, even an empty one.
                return creators != null && !creators.isEmpty();
            }

            public List<MTUserHeader> getCreators() {
                return Collections.unmodifiableList(creators);
            }

            public boolean isWithOwners() {
                return owners != null && !owners.isEmpty();
            }

            public boolean isWithGroups() {
                return groups != null && !groups.isEmpty();
            }

            public List<MTGroupHeader> getGroups() {
                return Collections.unmodifiableList(groups);
            }

            public List<MTUserHeader> getOwners() {
                return Collections.unmodifiableList(owners);
            }

            public boolean isWithLastModifiedBy() {
                return lastModifiedBy != null && !lastModifiedBy.isEmpty();
            }

            public List<MTUserHeader> getLastModifiedBy() {
                return Collections.unmodifiableList(lastModifiedBy);
            }

            public boolean isInLockedModels() {
                return inLockedModels;
            }

            public boolean isIncludeInitialModelRevisions() {
                return includeInitialModelRevisions;
            }

            public Collection<MTAttributeFilter> getAttributeFilters() {
                return Collections.unmodifiableCollection(attributeFilters);
            }
        };
    }

    /**
     * Writes each field under the key that the Element constructor reads back. Adding or renaming
     * a field needs matching changes in both places, or a stored query will lose the setting when
     * it is reloaded.
     */
    @Override
    public void serializeSubQuery(Element element) {
        writeContexts(element, "contexts", this.contexts);
        writeBoolean(element, "select-all", this.selectAll);
        writeBoolean(element, "select-unused", this.selectUnused);
        writeLongList(element, "select-id-list", this.selectIdList);
        writeStringList(element, "select-uuid-list", this.selectUUIDList);
        writeMTList(element, "select-list", this.selectList);
        writeNamedQuery(element, "select-named-query", this.namedQuery);
        writeModels(element, "select-by-models", this.selectByModels);
        writeDate(element, "with-changes-since", this.withChangesSince);
        writeStringList(element, "symbol-types", this.symbolTypes);
        writeBoolean(element, "only-locked-revisions", this.onlyLockedRevisions);
        writeBoolean(element, "include-initial-revisions", this.includeInitialRevisions);
        writeText(element, "title-pattern", this.titlePattern);
        writeLanguage(element, "title-language", this.titleLanguage);
        writeSortColumn(element, "sort-column", this.sortColumn);
        writeBoolean(element, "ascending", this.ascending);
        writeLanguage(element, "sort-language", this.sortLanguage);
        writeLocale(element, "sort-locale", this.sortLocale);
        writeBoolean(element, "with-missing-translations", this.withMissingTranslations);
        writeBoolean(element, "without-home-model", this.withoutHomeModel);
        writeUsers(element, "creators", this.creators);
        writeUsers(element, "owners", this.owners);
        writeGroups(element, "groups", this.groups);
        writeUsers(element, "last-modified-by", this.lastModifiedBy);
        // Attribute filters are written without an explicit key. The Element constructor reads
        // them back with the filter types rather than by name.
        writeAttributeFilters(element, this.attributeFilters);
        writeStringList(element, "attribute-data-type-ids", this.attributeDataTypeIDs);
        writeStringList(element, "attribute-type-uuids", this.attributeTypeUUIDs);
        writeBoolean(element, "in-locked-models", this.inLockedModels);
        writeBoolean(element, "include-initial-model-revisions", this.includeInitialModelRevisions);
    }

    /**
     * Each select method starts again from defaults. Contexts, filters, sort, lock settings and
     * earlier attribute filters are all dropped, and only the new selection and the filter types
     * from getAttributeFilters are kept. The ID list is kept by reference.
     */
    @Override
    public MTSymbolQuery select(List<Long> idList) {
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), null, false, false, idList, null, null, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, new HashSet<>(), null, null, false, false);
    }

    @Override
    public MTSymbolQuery selectByUUID(List<String> uuidList) {
        // The UUID list is copied here, so later changes to the caller's list do not reach the
        // query.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), null, false, false, null, new ArrayList<>(uuidList), null, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, new HashSet<>(), null, null, false, false);
    }

    @Override
    public MTSymbolQuery select(MTList list) {
        // The list must produce SYMBOL results. This is checked only when the query runs, where a
        // wrong type throws IllegalArgumentException.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), null, false, false, null, null, list, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, new HashSet<>(), null, null, false, false);
    }

    @Override
    public MTSymbolQuery selectAll() {
        // Resets everything else, including inLockedModels. Call inLockedModels after this to
        // restrict the result to locked models.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), null, true, false, null, null, null, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, new HashSet<>(), null, null, false, false);
    }

    @Override
    public MTSymbolQuery selectUnused() {
        // When the unused flag is on, executeSubQuery always uses the plain server selection, even
        // if inLockedModels is set later.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), null, false, true, null, null, null, null, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, new HashSet<>(), null, null, false, false);
    }

    @Override
    public MTSymbolQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        // The named query is run when this query runs, so its result reflects the store at that
        // time.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), null, false, false, null, null, null, namedQuery, null, null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, new HashSet<>(), null, null, false, false);
    }

    @Override
    public MTSymbolQuery selectByModels(MTModelHeader... models) {
        // Arrays.asList gives a fixed-size view backed by the varargs array. It is mapped to model
        // UUIDs before it is sent to the server.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), null, false, false, null, null, null, null, Arrays.asList(models), null, null, false, false, null, null, null, false, null, null, null, null, null, null, null, null, new HashSet<>(), null, null, false, false);
    }

    @Override
    public MTSymbolQuery withTypes(SymbolType... types) {
        // With no types the list is empty but non-null, so the filter call still happens with an
        // empty type list.
        List<String> typeIdList = new ArrayList<>();
        for (SymbolType type : types) {
            typeIdList.add(type.getID());
        }
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, typeIdList, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withLockedRevisions(boolean includeInitialRevisions) {
        // Turns the locked-revision filter on. No method turns it off again.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, true, includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
        // validate comes from the base class and runs before the flags are added. addFlags encodes
        // exactMatch and ignoreCase into the stored pattern string.
        pattern = this.validate(pattern);
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), language, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withChangesSince(Date date) {
        // Passing null removes the change-date constraint.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, date, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withMissingTranslations() {
        // Only sets true. An instance that starts with null has no translation constraint.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, true, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withoutHomeModel() {
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, true, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale) {
        // Replaces all four sort settings together. A null column or language turns sorting off.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, column, ascending, language, locale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withCreators(MTUserHeader... creators) {
        // Replaces any earlier creators. Calling it with no arguments gives an empty list, which
        // still starts the filter call.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, Arrays.asList(creators), this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withOwners(MTUserHeader... owners) {
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, Arrays.asList(owners), this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withGroups(MTGroupHeader... groups) {
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, Arrays.asList(groups), this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withLastModifiedBy(MTUserHeader... modifiedBy) {
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, Arrays.asList(modifiedBy), this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withDocuments(Document.DocumentID... documents) {
        // Goes through select with a document-based list, so like every select method it drops
        // earlier selections, filters and sort settings.
        return select(connectedTo(MTSymbol.class, MTQuery.ResultContext.SYMBOL, documents));
    }

    @Override
    public MTSymbolQuery withAttributeValues(MTAttributeFilter attributeFilter) {
        // Copies the set before adding, so this instance keeps its own filters. The rebuilt
        // instance gets the enlarged set as its filters.
        Collection<MTAttributeFilter> newFilters = new HashSet<>(this.attributeFilters);
        newFilters.add(attributeFilter);
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, newFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withAttributeDataTypes(List<String> attributeDataTypes) {
        // A null or empty list does not by itself start the filter call. A non-empty list does.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, attributeDataTypes, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery withAttributeTypeUUIDs(List<String> attributeTypes) {
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, attributeTypes, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery storeContexts(MTQuery.ResultContext... contexts) {
        // Replaces earlier contexts rather than adding to them.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), Arrays.asList(contexts), this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, this.inLockedModels, this.includeInitialModelRevisions);
    }

    @Override
    public MTSymbolQuery inLockedModels(boolean includeRevisions) {
        // Keeps every other setting. For a selectAll query, this makes executeSubQuery ask the
        // server for symbols in locked models instead of all symbols.
        return new MTSymbolQueryImpl(this, this.getAttributeFilters(), this.contexts, this.selectAll, this.selectUnused, this.selectIdList, this.selectUUIDList, this.selectList, this.namedQuery, this.selectByModels, this.withChangesSince, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage, this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale, this.withMissingTranslations, this.withoutHomeModel, this.creators, this.owners, this.groups, this.lastModifiedBy, this.attributeFilters, this.attributeDataTypeIDs, this.attributeTypeUUIDs, true, includeRevisions);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // Stays empty when no selection source applies, which leads to an empty result below.
        List<Long> ids = new ArrayList<>();
        // With neither select flag on, the first non-null source wins in this order: IDs, UUIDs,
        // list, named query, models. The select methods set only one source, but a query rebuilt
        // from XML can carry several.
        if (!this.selectAll && !this.selectUnused) {
            if (this.selectIdList != null) {
                ids = this.selectIdList;
            } else if (this.selectUUIDList != null) {
                ids = this.service(QueryService.class).selectSymbolsByUUID(this.workspaceID(), new ArrayList<>(this.selectUUIDList));
            } else if (this.selectList != null) {
                // Fails before running the list when it produces anything other than symbols.
                if (this.selectList.getResultType() != MTListHeader.ResultType.SYMBOL) {
                    throw new IllegalArgumentException("The list has the wrong result type: " + this.selectList.getResultType().name());
                }
                ids = new ArrayList<>();
                try {
                    // When inLockedModels is set, the list runs with a locked-revisions option
                    // whose value is "true" or "false", taken from includeInitialModelRevisions.
                    MTIterator<Long> iterator = this.inLockedModels ? this.selectList.execute(Long.class, "locked-revisions", Boolean.toString(this.includeInitialModelRevisions)) : this.selectList.execute(Long.class);
                    while (iterator.hasNext()) {
                        ids.add(iterator.next());
                    }
                } catch (Exception ex) {
                    // Any failure while running or reading the list is logged at SEVERE and
                    // rethrown unchecked, so the caller receives no partial result.
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                    throw new IllegalStateException(ex);
                }
            } else if (this.namedQuery != null) {
                // Runs the named query's symbol query as a separate query, passing on the
                // locked-model setting, and uses its IDs as the starting set.
                MTSymbolQuery namedSymbolQuery = this.namedQuery.getQuery().symbols();
                if (this.inLockedModels) {
                    namedSymbolQuery = namedSymbolQuery.inLockedModels(this.includeInitialModelRevisions);
                }
                ids = namedSymbolQuery.execute().getIDs(MTSymbol.class);
            } else if (this.selectByModels != null) {
                ids = this.service(QueryService.class).selectSymbolsByModels(this.workspaceID(), this.selectByModels.stream().map(MTNamedObject::getUUID).collect(Collectors.toList()));
            }
        } else if (this.inLockedModels && !this.selectUnused) {
            try {
                ids = this.service(QueryService.class).selectSymbolsInLockedModels(this.workspaceID(), this.includeInitialModelRevisions);
            } catch (Exception ex) {
                // Logged at WARNING, unlike the list branch, and then rethrown unchecked.
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                throw new IllegalStateException(ex);
            }
        } else {
            // Both flags are passed as they are, so the server decides how selectAll and
            // selectUnused combine.
            ids = this.service(QueryService.class).selectSymbols(this.workspaceID(), this.selectAll, this.selectUnused);
        }
        // No starting IDs means no filter, sort or context calls. The empty list is stored and no
        // context data is set.
        if (ids.isEmpty()) {
            result.setIDs(MTSymbol.class, ids);
            return;
        }
        // Narrow the selection on the server only when some filter is set
        if (this.symbolTypes != null || this.onlyLockedRevisions || this.titlePattern != null || this.withChangesSince != null || this.withMissingTranslations != null || this.withoutHomeModel != null || this.creators != null || this.owners != null || this.groups != null || this.lastModifiedBy != null || !this.attributeFilters.isEmpty() || this.attributeDataTypeIDs != null && !this.attributeDataTypeIDs.isEmpty() || this.attributeTypeUUIDs != null && !this.attributeTypeUUIDs.isEmpty()) {
            // Null lists stay null so the server sees no constraint. A non-null list, even an
            // empty one, becomes a list of user names.
            List<String> creatorIds = null;
            if (this.creators != null) {
                creatorIds = new ArrayList<>();
                for (MTUserHeader user : this.creators) {
                    creatorIds.add(user.getUserName());
                }
            }
            List<String> ownerIds = null;
            if (this.owners != null) {
                ownerIds = new ArrayList<>();
                for (MTUserHeader user : this.owners) {
                    ownerIds.add(user.getUserName());
                }
            }
            List<Long> groupIDs = null;
            if (this.groups != null) {
                groupIDs = new ArrayList<>();
                for (MTGroupHeader group : this.groups) {
                    groupIDs.add(group.getID());
                }
            }
            List<String> lastModifiedByIDs = null;
            if (this.lastModifiedBy != null) {
                lastModifiedByIDs = new ArrayList<>();
                for (MTUserHeader user : this.lastModifiedBy) {
                    lastModifiedByIDs.add(user.getUserName());
                }
            }
            Collection<String> attributeStrings = generateAttributeFilterStrings(this.attributeFilters);
            // Replaces the starting IDs with the server's filtered subset. A null title language
            // is sent as a null ID.
            ids = this.service(QueryService.class).filterSymbols(this.workspaceID(), ids, this.symbolTypes, this.onlyLockedRevisions, this.includeInitialRevisions, this.titlePattern, this.titleLanguage == null ? null : this.titleLanguage.getID(), this.withChangesSince, this.withMissingTranslations, this.withoutHomeModel, creatorIds, ownerIds, groupIDs, lastModifiedByIDs, attributeStrings, this.attributeDataTypeIDs, this.attributeTypeUUIDs);
        }
        if (this.sortColumn != null && this.sortLanguage != null) {
            // Maps the column by enum name. valueOf throws IllegalArgumentException if
            // QueryService.SortColumn has no constant with the same name.
            QueryService.SortColumn column = QueryService.SortColumn.valueOf(this.sortColumn.name());
            ids = this.service(QueryService.class).sortSymbols(this.workspaceID(), ids, column, this.sortLanguage.getID(), this.sortLocale);
            // Descending order reverses the ascending result in place. For example, the sorted IDs
            // 4, 7, 9 become 9, 7, 4.
            if (!this.ascending) {
                Collections.reverse(ids);
            }
        }
        result.setIDs(MTSymbol.class, ids);
        // Context data is loaded for the final filtered and sorted IDs, once per context, using
        // the context's enum name.
        for (MTQuery.ResultContext context : this.contexts) {
            result.setContextData(MTSymbol.class, context, this.service(QueryService.class).loadSymbolContext(this.workspaceID(), ids, context.name()));
        }
    }

}
