/*
 * Builds immutable queries over plugin data records and turns them into a list of record ids. Each
 * builder method returns a new instance that passes the current one to the superclass as its
 * parent, and copies the fields it keeps. A query selects all records, an explicit id list or a
 * UUID list, chosen from either workspace or repository data. An optional provider and data key
 * then narrow that selection. serializeSubQuery writes the fields to an XML element under the same
 * names the Element constructor reads, so a query can be rebuilt from its serialized form.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.query.MTPluginDataQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

class MTPluginDataQueryImpl extends MTQueryImpl implements MTPluginDataQuery {
    /**
     * The selection modes are checked in the order selectAll, id list, UUID list, both in
     * executeSubQuery and in the state flags; the builder methods set at most one of them.
     */
    private final boolean selectAll;
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final String provider;
    private final String dataKey;
    private final boolean workspaceData;

    MTPluginDataQueryImpl(MTQueryImpl query, boolean workspaceData) {
        this(query, workspaceData, false, null, null, null, null);
    }

    MTPluginDataQueryImpl(MTQueryImpl other, Element queryElement) {
        // The "workspace-data" key is read with an explicit default of false.
        this(other,
             readBoolean(queryElement, "workspace-data", false),
             readBoolean(queryElement, "select-all"),
             readLongList(queryElement, "select-id-list"),
             readStringList(queryElement, "select-uuid-list"),
             readText(queryElement, "provider"),
             readText(queryElement, "data-key"));
    }

    private MTPluginDataQueryImpl(MTQueryImpl other, boolean workspaceData,
                                   boolean selectAll,
                                   List<Long> selectIdList,
                                   List<String> selectUUIDList,
                                   String provider, String dataKey) {
        super(MTPluginData.class, other, new HashSet<>());
        this.workspaceData = workspaceData;

        this.selectAll = selectAll;
        this.selectIdList = selectIdList;
        this.selectUUIDList = selectUUIDList;

        this.provider = provider;
        this.dataKey = dataKey;
    }

    @Override
    protected boolean hasSelection() {
        // A non-null list counts as a selection even when it is empty.
        return selectAll ||
               (selectIdList != null) || (selectUUIDList != null);
    }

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
                // Wrapping a null list throws NullPointerException, so callers check isSelectByIDs
                // first; the same holds for getUUIDs and isSelectByUUIDs.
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
            public boolean isWorkspaceData() {
                return workspaceData;
            }

            @Override
            public boolean isWithProvider() {
                return provider != null;
            }

            @Override
            public String getProvider() {
                return provider;
            }

            @Override
            public boolean isWithDataKey() {
                return dataKey != null;
            }

            @Override
            public String getDataKey() {
                return dataKey;
            }
        };
    }

    @Override
    public void serializeSubQuery(Element queryElement) {
        writeBoolean(queryElement, "workspace-data", workspaceData);

        writeBoolean(queryElement, "select-all", selectAll);
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-uuid-list", selectUUIDList);

        writeText(queryElement, "provider", provider);
        writeText(queryElement, "data-key", dataKey);
    }

    @Override
    public MTPluginDataQuery selectAll() {
        // Starting a new selection clears any provider or data key, so those filters survive only
        // when they are applied after selecting.
        return new MTPluginDataQueryImpl(this, workspaceData, true, null, null,
                                          null, null);
    }

    public MTPluginDataQuery select(List<Long> ids) {
        return new MTPluginDataQueryImpl(this, workspaceData, false, ids, null,
                                          null, null);
    }

    public MTPluginDataQuery selectByUUID(List<String> uuids) {
        return new MTPluginDataQueryImpl(this, workspaceData, false, null, uuids,
                                          null, null);
    }

    /**
     * Keeps the current selection and data key and replaces only the provider.
     */
    public MTPluginDataQuery withProvider(String providerUUID) {
        return new MTPluginDataQueryImpl(this, workspaceData,
                                          selectAll, selectIdList, selectUUIDList,
                                          providerUUID, dataKey);
    }

    public MTPluginDataQuery withDataKey(String dataKey) {
        return new MTPluginDataQueryImpl(this, workspaceData, selectAll,
                                          selectIdList, selectUUIDList,
                                          provider, dataKey);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // Starts empty, so a query with no selection mode ends up storing an empty id list.
        List<Long> selection = new ArrayList<>();

        if (selectAll) {
            selection = workspaceData ?
                        service(QueryService.class).
                            selectWorkspacePluginData(workspaceID()) :
                        service(QueryService.class).
                            selectRepositoryPluginData(repoID());
        } else if (selectIdList != null) {
            // Explicit ids are used as given, without asking the service whether they exist.
            selection = selectIdList;
        } else if (selectUUIDList != null) {
            selection = workspaceData ?
                        service(QueryService.class).
                            selectWorkspacePluginDataByUUID(workspaceID(),
                                                            selectUUIDList) :
                        service(QueryService.class).
                            selectRepositoryPluginDataByUUID(repoID(),
                                                             selectUUIDList);
        }

        // An empty selection returns at once, so no filter call is made for it.
        if (selection.isEmpty()) {
            result.setIDs(MTPluginData.class, new ArrayList<>());
            return;
        }

        // Example: select([5, 7]).withProvider("p") gives selection [5, 7], which is then narrowed
        // to the ids that match provider "p".
        if ((dataKey != null) || (provider != null)) {
            selection = service(QueryService.class).
                            filterRepositoryPluginData(repoID(), selection,
                                                       provider, dataKey);
        }

        result.setIDs(MTPluginData.class, selection);
    }
}
