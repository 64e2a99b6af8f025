// Stand-in for the repository server's plugin data service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Plugin data belongs to one model, symbol, document, repository or workspace. Relations are
 * ordered by position; removing data also removes the data it holds by strong relations.
 */
class PluginDataServiceImpl extends Base implements PluginDataService {

    private static final String COLUMNS = "id, uuid, plugin_uuid, data_key, text_content, binary_content, fk_model, fk_symbol, fk_document, fk_repository, fk_snapshot, root";
    private static final String[] KEYS = {"id", "uuid", "pluginUUID", "key", "textContent", "binaryContent", "modelID", "symbolID", "documentID", "repositoryID", "snapshotID", "root"};

    PluginDataServiceImpl(Session session) {
        super(session);
    }

    private static String column(String entityName) {
        switch (entityName) {
            case "ChartModelEntity": return "fk_model";
            case "SymbolEntity": return "fk_symbol";
            case "ExternalDocEntity": return "fk_document";
            case "RepositoryEntity": return "fk_repository";
            default: return "fk_snapshot";
        }
    }

    private ValueMap data(Object[] r) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "PluginDataEntity");
        for (int i = 0; i < KEYS.length; i++) {
            vm.put(KEYS[i], r[i] instanceof Integer ? flag(r[i]) : r[i]);
        }
        vm.setLastSeenDate(new Date());
        return vm;
    }

    private List<ValueMap> data(String where, Object... params) {
        List<ValueMap> result = new ArrayList<>();
        for (Object[] r : db.rows("SELECT " + COLUMNS + " FROM plugin_data WHERE " + where, params)) {
            result.add(data(r));
        }
        return result;
    }

    @Override
    public Map<String, Long> createPluginData(List<Object[]> rows) {
        return db.tx(() -> {
            Map<String, Long> ids = new HashMap<>();
            for (Object[] r : rows) {
                ids.put((String) r[1], db.insert("INSERT INTO plugin_data (plugin_uuid, uuid, data_key, binary_content, text_content, fk_model, fk_symbol,"
                        + " fk_document, fk_repository, fk_snapshot, root, last_modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], flag(r[10]), new Date()));
            }
            return ids;
        });
    }

    @Override
    public void createPluginRelations(List<Object[]> rows) {
        db.tx(() -> {
            for (Object[] r : rows) {
                if (r[0] != null && r[1] != null) {
                    db.insert("INSERT INTO plugin_relation (fk_parent, fk_child, relation_type, position, strong) VALUES (?, ?, ?, ?, ?)",
                            r[0], r[1], r[2], r[3] == null ? 0 : r[3], flag(r[4]));
                }
            }
            return null;
        });
    }

    @Override
    public List<Long> getAllPluginData(String entityName, long entityID) {
        return db.ids("SELECT id FROM plugin_data WHERE " + column(entityName) + " = ? ORDER BY id", entityID);
    }

    @Override
    public List<Object[]> getAllRelations(Collection<Long> ids) {
        List<Object[]> result = new ArrayList<>();
        for (Long id : ids) {
            for (Object[] r : db.rows("SELECT fk_parent, fk_child, relation_type, position, strong FROM plugin_relation WHERE fk_parent = ? ORDER BY relation_type, position, id", id)) {
                result.add(new Object[]{id(r[0]), id(r[1]), r[2], ((Number) r[3]).intValue(), flag(r[4])});
            }
        }
        return result;
    }

    @Override
    public void removeAllPluginData(String entityName, long entityID) {
        removePluginData(getAllPluginData(entityName, entityID));
    }

    @Override
    public ValueMap getPluginData(long id) {
        List<ValueMap> found = data("id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<ValueMap> getPluginDataForSymbol(String providerUUID, String key, long symbolID) {
        return data("plugin_uuid = ? AND data_key = ? AND fk_symbol = ? ORDER BY id", providerUUID, key, symbolID);
    }

    @Override
    public List<ValueMap> getRelations(String relationType, long id) {
        List<ValueMap> result = new ArrayList<>();
        for (Long child : getRelationIDs(relationType, id)) {
            result.addAll(data("id = ?", child));
        }
        return result;
    }

    @Override
    public List<Long> getRelationIDs(String relationType, long id) {
        return db.ids("SELECT fk_child FROM plugin_relation WHERE fk_parent = ? AND relation_type = ? ORDER BY position, id", id, relationType);
    }

    @Override
    public Long savePluginData(ValueMap vm) {
        return db.tx(() -> {
            long id = id(vm.get("id"));
            Object[] params = {vm.getString("uuid") == null ? Db.uuid() : vm.getString("uuid"), vm.getString("pluginUUID"), vm.getString("key"),
                    vm.getString("textContent"), vm.getByteArray("binaryContent"), vm.getLong("modelID"), vm.getLong("symbolID"),
                    vm.getLong("documentID"), vm.getLong("repositoryID"), vm.getLong("snapshotID"), flag(vm.get("root")), new Date(), id};
            String set = "uuid = ?, plugin_uuid = ?, data_key = ?, text_content = ?, binary_content = ?, fk_model = ?, fk_symbol = ?,"
                    + " fk_document = ?, fk_repository = ?, fk_snapshot = ?, root = ?, last_modified = ?";
            if (id > 0 && db.value("SELECT 1 FROM plugin_data WHERE id = ?", id) != null) {
                checkWritable(Table.PLUGIN_DATA, id, vm.getLastSeenDate());
                db.update("UPDATE plugin_data SET " + set + " WHERE id = ?", params);
            } else {
                id = db.insert("INSERT INTO plugin_data (uuid, plugin_uuid, data_key, text_content, binary_content, fk_model, fk_symbol,"
                        + " fk_document, fk_repository, fk_snapshot, root, last_modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        java.util.Arrays.copyOf(params, params.length - 1));
            }
            for (String key : new String[]{"addedStrongRelations", "addedWeakRelations"}) {
                Map<?, ?> added = vm.getMap(key);
                for (Map.Entry<?, ?> e : added == null ? Map.<Object, Object>of().entrySet() : added.entrySet()) {
                    for (Object child : (Collection<?>) e.getValue()) {
                        db.update("DELETE FROM plugin_relation WHERE fk_parent = ? AND fk_child = ? AND relation_type = ?", id, child, e.getKey());
                        db.insert("INSERT INTO plugin_relation (fk_parent, fk_child, relation_type, position, strong) VALUES (?, ?, ?,"
                                + " (SELECT COALESCE(MAX(position) + 1, 0) FROM plugin_relation WHERE fk_parent = ? AND relation_type = ?), ?)",
                                id, child, e.getKey(), id, e.getKey(), key.equals("addedStrongRelations"));
                    }
                }
            }
            Map<?, ?> removed = vm.getMap("removedRelations");
            for (Map.Entry<?, ?> e : removed == null ? Map.<Object, Object>of().entrySet() : removed.entrySet()) {
                for (Object child : (Collection<?>) e.getValue()) {
                    db.update("DELETE FROM plugin_relation WHERE fk_parent = ? AND fk_child = ? AND relation_type = ?", id, child, e.getKey());
                }
            }
            wrote(Table.PLUGIN_DATA, id);
            return id;
        });
    }

    @Override
    public void setRelationOrder(long id, String relationType, List<Long> order) {
        db.tx(() -> {
            for (int i = 0; i < order.size(); i++) {
                db.update("UPDATE plugin_relation SET position = ? WHERE fk_parent = ? AND relation_type = ? AND fk_child = ?", i, id, relationType, order.get(i));
            }
            return null;
        });
    }

    @Override
    public void removePluginData(List<Long> ids) {
        db.tx(() -> {
            for (Long id : ids) {
                checkWritable(Table.PLUGIN_DATA, id, null);
                List<Long> owned = db.ids("SELECT fk_child FROM plugin_relation WHERE fk_parent = ? AND strong = 1", id);
                db.update("DELETE FROM plugin_data WHERE id = ?", id);
                db.update("DELETE FROM plugin_relation WHERE fk_parent = ? OR fk_child = ?", id, id);
                removePluginData(owned);
            }
            return null;
        });
    }

    @Override
    public void removePluginDataAsync(long id) {
        removePluginData(List.of(id));
    }
}
