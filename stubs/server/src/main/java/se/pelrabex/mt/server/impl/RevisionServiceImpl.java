// Stand-in for the repository server's revision service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ValueMap;

/**
 * A new revision is a copy of the model or symbol with the next revision number, unlocked, that
 * replaces the old one in the workspace. A model's copy takes its layers, vertices, edges,
 * attributes and extension documents along; the symbols it shows are shared. A new symbol
 * revision is shown in the workspace's models instead of the old one; locked models among those
 * get a new revision themselves first.
 */
class RevisionServiceImpl extends Base implements RevisionService {

    RevisionServiceImpl(Session session) {
        super(session);
    }

    private ValueMap log(Table t, long id, RevisionLogType reason, String message, boolean newRevision, Long trigger) {
        Object[] rev = db.row("SELECT rev, rev_from FROM " + t.name + " WHERE " + t.idCol + " = ?", id);
        long log = db.insert("INSERT INTO revision_log (entity_type, fk_entity, reason, message, created, is_new_revision, revision_number,"
                + " parent_revision, username, fk_trigger) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                t.entity, id, reason.name(), message, new Date(), newRevision, rev[0], rev[1], username(), trigger);
        return logEntry(log);
    }

    private void setLocked(Table t, long id) {
        ValueMap change = new ValueMap(ValueMap.Type.EDIT, t.entity);
        change.putLong("id", id);
        change.putBoolean("revisionLocked", true);
        t.save(db, change);
    }

    @Override
    public ValueMap lockModel(long modelID, Date lastModified, Map<Long, Date> symbols, String message) {
        return db.tx(() -> {
            checkWritable(Table.MODEL, modelID, lastModified);
            for (Map.Entry<Long, Date> e : symbols.entrySet()) {
                checkWritable(Table.SYMBOL, e.getKey(), e.getValue());
            }
            setLocked(Table.MODEL, modelID);
            ValueMap entry = log(Table.MODEL, modelID, RevisionLogType.REVISION_LOCKED, message, false, null);
            for (Long symbol : symbols.keySet()) {
                setLocked(Table.SYMBOL, symbol);
                log(Table.SYMBOL, symbol, RevisionLogType.REVISION_LOCKED, message, false, entry.getLong("id"));
            }
            return entry;
        });
    }

    @Override
    public ValueMap lockSymbol(long symbolID, Date lastModified, String message) {
        return db.tx(() -> {
            checkWritable(Table.SYMBOL, symbolID, lastModified);
            setLocked(Table.SYMBOL, symbolID);
            return log(Table.SYMBOL, symbolID, RevisionLogType.REVISION_LOCKED, message, false, null);
        });
    }

    /** A copy of the row as the next revision of its UUID. */
    private long copyRevision(Table t, long id) {
        ValueMap vm = t.load(db, id);
        vm.remove(t.idKey);
        Integer max = db.integer("SELECT MAX(rev) FROM " + t.name + " WHERE uuid = ? AND fk_repository = ?", vm.getString("uuid"), vm.getLong("repositoryID"));
        vm.putInteger("parentRevision", vm.getInteger("revision"));
        vm.putInteger("revision", max == null ? 0 : max + 1);
        vm.putBoolean("revisionLocked", false);
        vm.remove("workflowState");
        vm.putDate("lastModified", new Date());
        ValueMap me = me();
        if (me != null) {
            vm.putValueMap("lastModifiedBy", me);
        }
        long copy = t.save(db, vm);
        String fk = t == Table.MODEL ? "fk_model" : "fk_symbol";
        for (Long d : db.ids("SELECT id FROM description WHERE " + fk + " = ?", id)) {
            copy(Table.DESCRIPTION, d, t == Table.MODEL ? "modelId" : "symbolId", copy);
        }
        for (Long d : db.ids("SELECT id FROM extension_document WHERE " + fk + " = ?", id)) {
            copy(Table.EXTENSION_DOCUMENT, d, t == Table.MODEL ? "modelID" : "symbolID", copy);
        }
        db.update("INSERT INTO entity_property (uuid, " + fk + ", provider, name, prop_value) SELECT uuid, ?, provider, name, prop_value FROM entity_property WHERE " + fk + " = ?", copy, id);
        return copy;
    }

    private long copy(Table t, long id, String key, Object value) {
        ValueMap vm = t.load(db, id);
        vm.remove(t.idKey);
        vm.put(key, value);
        return t.save(db, vm);
    }

    private long newModelRevision(long workspaceID, long modelID, String message) {
        long copy = copyRevision(Table.MODEL, modelID);
        db.update("INSERT INTO model_person (fk_model, role, username) SELECT ?, role, username FROM model_person WHERE fk_model = ?", copy, modelID);
        db.update("INSERT INTO model_subscriber (fk_model, fk_subscriber) SELECT ?, fk_subscriber FROM model_subscriber WHERE fk_model = ?", copy, modelID);
        Map<Long, Long> layers = new HashMap<>();
        for (Long layer : db.ids("SELECT id FROM layer WHERE fk_model = ?", modelID)) {
            layers.put(layer, copy(Table.LAYER, layer, "modelID", copy));
        }
        Map<Long, Long> vertices = new HashMap<>();
        for (Long v : db.ids("SELECT id FROM vertex WHERE fk_model = ? ORDER BY id", modelID)) {
            ValueMap vm = Table.VERTEX.load(db, v);
            vm.remove("id");
            vm.putLong("modelID", copy);
            vm.putBoolean("owner", flag(db.value("SELECT do_owner FROM vertex WHERE id = ?", v)));
            vm.putLong("fk_layer", layers.get(vm.getLong("fk_layer")));
            vertices.put(v, Table.VERTEX.save(db, vm));
        }
        for (Long e : db.ids("SELECT id FROM edge WHERE fk_model = ? ORDER BY id", modelID)) {
            ValueMap vm = Table.EDGE.load(db, e);
            vm.remove("id");
            vm.putLong("modelID", copy);
            for (String end : new String[]{"fromVertex", "toVertex"}) {
                if (vm.getValueMap(end) != null) {
                    ValueMap v = vm.getValueMap(end).clone();
                    v.putLong("id", vertices.get(v.getLong("id")));
                    vm.putValueMap(end, v);
                }
            }
            long edge = Table.EDGE.save(db, vm);
            db.update("INSERT INTO edge_breakdown (fk_edge, model_uuid) SELECT ?, model_uuid FROM edge_breakdown WHERE fk_edge = ?", edge, e);
        }
        db.update("UPDATE snapshot_model SET fk_model = ? WHERE fk_snapshot = ? AND fk_model = ?", copy, workspaceID, modelID);
        log(Table.MODEL, copy, RevisionLogType.NEW_REVISION, message, true, null);
        return copy;
    }

    @Override
    public Map<String, Collection<Long>> newModel(long workspaceID, long modelID, Date lastModified, String message) {
        return db.tx(() -> {
            checkWritable(Table.MODEL, modelID, lastModified);
            Map<String, Collection<Long>> result = new HashMap<>();
            result.put("ChartModelEntity", new ArrayList<>(List.of(newModelRevision(workspaceID, modelID, message))));
            result.put("SymbolEntity", new ArrayList<>());
            return result;
        });
    }

    @Override
    public Map<String, Collection<Long>> newSymbol(long workspaceID, long symbolID, Date lastModified, String message) {
        return db.tx(() -> {
            checkWritable(Table.SYMBOL, symbolID, lastModified);
            long copy = copyRevision(Table.SYMBOL, symbolID);
            db.update("INSERT INTO symbol_breakdown (fk_symbol, model_uuid) SELECT ?, model_uuid FROM symbol_breakdown WHERE fk_symbol = ?", copy, symbolID);
            db.update("INSERT INTO symbol_document (fk_symbol, fk_document) SELECT ?, fk_document FROM symbol_document WHERE fk_symbol = ?", copy, symbolID);
            db.update("UPDATE snapshot_symbol SET fk_symbol = ? WHERE fk_snapshot = ? AND fk_symbol = ?", copy, workspaceID, symbolID);
            log(Table.SYMBOL, copy, RevisionLogType.NEW_REVISION, message, true, null);
            List<Long> models = new ArrayList<>();
            for (Long model : db.ids("SELECT DISTINCT v.fk_model FROM vertex v, snapshot_model sm WHERE sm.fk_snapshot = ? AND sm.fk_model = v.fk_model AND v.fk_symbol = ?", workspaceID, symbolID)) {
                long target = model;
                if (flag(db.value("SELECT rev_locked FROM model WHERE model_id = ?", model))) {
                    target = newModelRevision(workspaceID, model, message);
                    models.add(target);
                }
                for (Long v : db.ids("SELECT id FROM vertex WHERE fk_model = ? AND fk_symbol = ?", target, symbolID)) {
                    ValueMap change = new ValueMap(ValueMap.Type.EDIT, "VertexEntity");
                    change.putLong("id", v);
                    change.putLong("symbolID", copy);
                    Table.VERTEX.save(db, change);
                }
                for (Long e : db.ids("SELECT id FROM edge WHERE fk_model = ? AND (fk_from_symbol = ? OR fk_to_symbol = ?)", target, symbolID, symbolID)) {
                    ValueMap vm = Table.EDGE.load(db, e);
                    for (String end : new String[]{"fromSymbol", "toSymbol"}) {
                        if (id(vm.get(end)) == symbolID) {
                            vm.putLong(end, copy);
                        }
                    }
                    Table.EDGE.save(db, vm);
                }
            }
            Map<String, Collection<Long>> result = new HashMap<>();
            result.put("SymbolEntity", new ArrayList<>(List.of(copy)));
            result.put("ChartModelEntity", models);
            return result;
        });
    }

    @Override
    public ValueMap addLogEntryToModel(long modelID, String message) {
        return db.tx(() -> log(Table.MODEL, modelID, RevisionLogType.CHANGES_IN_REVISION, message, false, null));
    }

    @Override
    public ValueMap addLogEntryToSymbol(long symbolID, String message) {
        return db.tx(() -> log(Table.SYMBOL, symbolID, RevisionLogType.CHANGES_IN_REVISION, message, false, null));
    }

    @Override
    public List<ValueMap> getOpenSymbolsInModel(long modelID) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : db.ids("SELECT DISTINCT s.id FROM vertex v, symbol s WHERE v.fk_model = ? AND v.fk_symbol = s.id AND s.rev_locked = 0 ORDER BY s.id", modelID)) {
            result.add(symbol(id));
        }
        return result;
    }

    @Override
    public List<ValueMap> getLockedModelsUsingSymbol(long workspaceID, long symbolID) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : db.ids("SELECT DISTINCT m.model_id FROM model m, snapshot_model sm, vertex v WHERE sm.fk_snapshot = ? AND sm.fk_model = m.model_id"
                + " AND v.fk_model = m.model_id AND v.fk_symbol = ? AND m.rev_locked = 1 ORDER BY m.model_id", workspaceID, symbolID)) {
            result.add(model(id));
        }
        return result;
    }

    @Override
    public boolean obtainLocks(Map<Long, Date> models, Map<Long, Date> symbols) {
        synchronized (db) {
            try {
                models.forEach((id, date) -> checkWritable(Table.MODEL, id, date));
                symbols.forEach((id, date) -> checkWritable(Table.SYMBOL, id, date));
            } catch (LockException | OutOfDateException ex) {
                return false;
            }
            models.forEach((id, date) -> lock(Table.MODEL, id, date));
            symbols.forEach((id, date) -> lock(Table.SYMBOL, id, date));
            return true;
        }
    }

    @Override
    public List<ValueMap> getSymbolRevisions(long repositoryID, String uuid) {
        List<ValueMap> result = new ArrayList<>();
        for (Object[] r : db.rows("SELECT id, rev, rev_from, rev_locked FROM symbol WHERE fk_repository = ? AND uuid = ? ORDER BY rev", repositoryID, uuid)) {
            ValueMap vm = new ValueMap(ValueMap.Type.FULL, "RevisionInfoEntity");
            vm.putLong("id", id(r[0]));
            vm.putInteger("revisionNumber", r[1] == null ? 0 : ((Number) r[1]).intValue());
            vm.putInteger("parentRevision", r[2] == null ? null : ((Number) r[2]).intValue());
            vm.putBoolean("locked", flag(r[3]));
            result.add(vm);
        }
        return result;
    }
}
