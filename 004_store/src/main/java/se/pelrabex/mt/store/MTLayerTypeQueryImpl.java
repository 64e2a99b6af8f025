/*
 * Builds immutable layer type queries. Each select or sort call returns a new instance that
 * carries its selection and sort through the private constructor. The state can be written to an
 * XML element and read back from one, and getState exposes it read-only. executeSubQuery turns the
 * state into a list of layer type IDs through the query service and stores them in the result.
 * Sorting happens on the server, and the client reverses the list for descending order.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.query.MTLayerTypeQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Immutable query for layer types. Each select method replaces the selection and drops the sort;
 * sort keeps the selection.
 */
public class MTLayerTypeQueryImpl extends MTQueryImpl implements MTLayerTypeQuery {

    private final boolean selectAll;
    private final boolean selectUnused;
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTQuery.SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;

    MTLayerTypeQueryImpl(MTQueryImpl other) {
        // A starting query with no selection and no sort.
        this(other, false, false, null, null, null, false, null, null);
    }

    /**
     * Reads the element names that serializeSubQuery writes.
     */
    MTLayerTypeQueryImpl(MTQueryImpl other, Element queryElement) {
        // The arguments are in the private constructor's order. The sort language is resolved
        // through the store of the query this one is made from.
        this(other,
                readBoolean(queryElement, "select-all"),
                readBoolean(queryElement, "select-unused"),
                readLongList(queryElement, "select-id-list"),
                readStringList(queryElement, "select-uuid-list"),
                readSortColumn(queryElement, "sort-column"),
                readBoolean(queryElement, "ascending"),
                readLanguage(other.getStore(), queryElement, "sort-language"),
                readLocale(queryElement, "sort-locale"));
    }

    private MTLayerTypeQueryImpl(MTQueryImpl other, boolean selectAll, boolean selectUnused,
            List<Long> selectIdList, List<String> selectUUIDList, MTQuery.SortColumn sortColumn,
            boolean ascending, MTLanguage sortLanguage, Locale sortLocale) {
        super(MTLayerType.class, other, new HashSet<>());
        this.selectAll = selectAll;
        this.selectUnused = selectUnused;
        this.selectIdList = selectIdList;
        this.selectUUIDList = selectUUIDList;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
    }

    @Override
    protected boolean hasSelection() {
        // A sort alone is not a selection. With none of these set, executeSubQuery yields an empty
        // list.
        return selectAll || selectUnused || selectIdList != null || selectUUIDList != null;
    }

    @Override
    public MTQuery.State getState() {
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
            public boolean isSort() {
                // Matches the test in executeSubQuery: a column without a language does not sort.
                // The locale may be null.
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
        // These element names must match those the element-reading constructor reads, or a round
        // trip loses the state.
        writeBoolean(queryElement, "select-all", selectAll);
        writeBoolean(queryElement, "select-unused", selectUnused);
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-uuid-list", selectUUIDList);
        writeSortColumn(queryElement, "sort-column", sortColumn);
        writeBoolean(queryElement, "ascending", ascending);
        writeLanguage(queryElement, "sort-language", sortLanguage);
        writeLocale(queryElement, "sort-locale", sortLocale);
    }

    @Override
    public MTLayerTypeQuery select(List<Long> ids) {
        // The ID list is stored as given, not copied, so later changes the caller makes to it
        // reach this query.
        return new MTLayerTypeQueryImpl(this, false, false, ids, null, null, false, null, null);
    }

    @Override
    public MTLayerTypeQuery selectByUUID(List<String> uuids) {
        return new MTLayerTypeQueryImpl(this, false, false, null, uuids, null, false, null, null);
    }

    @Override
    public MTLayerTypeQuery selectAll() {
        return new MTLayerTypeQueryImpl(this, true, false, null, null, null, false, null, null);
    }

    @Override
    public MTLayerTypeQuery selectUnused() {
        return new MTLayerTypeQueryImpl(this, false, true, null, null, null, false, null, null);
    }

    @Override
    public MTLayerTypeQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale) {
        // The selection is carried over unchanged, and a later sort call replaces all four sort
        // values.
        return new MTLayerTypeQueryImpl(this, selectAll, selectUnused, selectIdList, selectUUIDList,
                sortColumn, ascending, language, locale);
    }

    /**
     * One selection is used, in this order: all or unused, IDs, UUIDs. Given IDs are taken as
     * they are. Descending order reverses the server's ascending one.
     */
    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // With no selection, the list stays empty, and a sort then sorts nothing.
        List<Long> layerTypes = new ArrayList<>();
        if (selectAll || selectUnused) {
            // Both flags go to the server in one call. Only one of them is set by the select
            // methods.
            layerTypes = service(QueryService.class).selectLayerTypes(repoID(), selectAll, selectUnused);
        } else if (selectIdList != null) {
            // The given IDs skip the server, so IDs of layer types that do not exist also reach
            // the result unless a sort filters them.
            layerTypes = selectIdList;
        } else if (selectUUIDList != null) {
            layerTypes = service(QueryService.class).selectLayerTypesByUUID(repoID(), selectUUIDList);
        }
        if (sortColumn != null && sortLanguage != null) {
            // The column is mapped by enum constant name, so QueryService.SortColumn needs a
            // constant of the same name, or valueOf throws IllegalArgumentException. Titles are
            // compared in the sort language by its ID.
            layerTypes = service(QueryService.class).sortLayerTypes(workspaceID(), layerTypes,
                    QueryService.SortColumn.valueOf(sortColumn.name()), sortLanguage.getID(), sortLocale);
            if (!ascending) {
                // The returned list is reversed in place: a server order of [3, 1, 2] becomes [2,
                // 1, 3] for descending.
                Collections.reverse(layerTypes);
            }
        }
        // The IDs are stored under the layer type class for the result to hand out.
        result.setIDs(MTLayerType.class, layerTypes);
    }
}
