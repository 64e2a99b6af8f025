// Stand-in for the repository server's model service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.ValueMap;

class ModelServiceImpl extends Base implements ModelService {

    ModelServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getModels(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            ValueMap vm = model(id);
            if (vm != null) {
                result.add(vm);
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getModelHeaders(List<Long> ids) {
        List<ValueMap> result = getModels(ids);
        result.forEach(vm -> vm.setType(ValueMap.Type.HEADER));
        return result;
    }

    @Override
    public void lockModels(Map<Long, Date> lastSeen) {
        synchronized (db) {
            for (Map.Entry<Long, Date> e : lastSeen.entrySet()) {
                checkWritable(Table.MODEL, e.getKey(), e.getValue());
            }
            for (Map.Entry<Long, Date> e : lastSeen.entrySet()) {
                lock(Table.MODEL, e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void setModelPeople(String role, Map<Long, List<String>> usernames) {
        if (!Set.of("approvers", "reviewers", "maintainers").contains(role)) {
            throw new IllegalArgumentException(role);
        }
        db.tx(() -> {
            for (Map.Entry<Long, List<String>> e : usernames.entrySet()) {
                ValueMap vm = model(e.getKey());
                vm.putList(role, new ArrayList<>(e.getValue()));
                saveModel(0, vm);
            }
            return null;
        });
    }

    @Override
    public void setModelSubscribers(Map<Long, Set<Long>> subscriberIDs) {
        db.tx(() -> {
            subscriberIDs.forEach((model, ids) -> saveSubscribers(model, ids));
            return null;
        });
    }

    @Override
    public void updateSubscriptions(long workspaceID, Map<Long, Set<Long>> modelIDs) {
        db.tx(() -> {
            for (Long model : modelsIn(workspaceID)) {
                Set<Long> ids = new LinkedHashSet<>(db.ids("SELECT fk_subscriber FROM model_subscriber WHERE fk_model = ?", model));
                Set<Long> before = new LinkedHashSet<>(ids);
                modelIDs.forEach((subscriber, models) -> {
                    if (models.contains(model)) {
                        ids.add(subscriber);
                    } else {
                        ids.remove(subscriber);
                    }
                });
                if (!ids.equals(before)) {
                    saveSubscribers(model, ids);
                }
            }
            return null;
        });
    }

    @Override
    public List<CompleteModelResult> getCompleteModels(List<Long> ids) {
        List<CompleteModelResult> result = new ArrayList<>();
        for (Long id : ids) {
            ValueMap model = model(id);
            if (model != null) {
                List<ValueMap> vertices = new ArrayList<>();
                db.ids("SELECT id FROM vertex WHERE fk_model = ? ORDER BY id", id).forEach(v -> vertices.add(vertex(v)));
                List<ValueMap> edges = new ArrayList<>();
                db.ids("SELECT id FROM edge WHERE fk_model = ? ORDER BY id", id).forEach(e -> edges.add(edge(e)));
                result.add(new CompleteModelResult(model, Table.LAYER.load(db, Table.LAYER.ids(db, "fk_model = ?", id)), vertices, edges,
                        Table.EXTENSION_DOCUMENT.load(db, Table.EXTENSION_DOCUMENT.ids(db, "fk_model = ?", id))));
            }
        }
        return result;
    }

    @Override
    public List<Long> saveModels(long workspaceID, List<ValueMap> models) {
        return db.tx(() -> {
            List<Long> result = new ArrayList<>();
            for (ValueMap vm : models) {
                result.add(saveModel(workspaceID, vm));
            }
            return result;
        });
    }

    @Override
    public List<Long> removeModels(long workspaceID, List<Long> ids) {
        return db.tx(() -> {
            List<Long> removed = new ArrayList<>();
            for (Long id : ids) {
                checkWritable(Table.MODEL, id, null);
                if (db.update("DELETE FROM snapshot_model WHERE fk_snapshot = ? AND fk_model = ?", workspaceID, id) > 0) {
                    removed.add(id);
                    unlock(Table.MODEL, id);
                }
            }
            return removed;
        });
    }

    @Override
    public Long restoreModel(long workspaceID, long modelID) {
        return db.tx(() -> {
            String uuid = (String) db.value("SELECT uuid FROM model WHERE model_id = ?", modelID);
            if (uuid == null) {
                return null;
            }
            long current = resolve(Table.MODEL, null, uuid, workspaceID);
            if (current > 0) {
                return current;
            }
            db.update("INSERT INTO snapshot_model (fk_snapshot, fk_model) VALUES (?, ?)", workspaceID, modelID);
            return modelID;
        });
    }

    @Override
    public List<Long> getBreakdownModelIDs(long workspaceID, long modelID) {
        return db.ids("SELECT DISTINCT sm.fk_model FROM snapshot_model sm, model m WHERE sm.fk_snapshot = ? AND m.model_id = sm.fk_model"
                + " AND (m.uuid IN (SELECT sb.model_uuid FROM symbol_breakdown sb, vertex v WHERE v.fk_model = ? AND sb.fk_symbol = v.fk_symbol)"
                + " OR m.uuid IN (SELECT eb.model_uuid FROM edge_breakdown eb, edge e WHERE e.fk_model = ? AND eb.fk_edge = e.id))"
                + " ORDER BY sm.fk_model", workspaceID, modelID, modelID);
    }

    private void saveSubscribers(long model, Set<Long> ids) {
        ValueMap vm = model(model);
        vm.putList("subscribers", new ArrayList<>(ids));
        saveModel(0, vm);
    }
}
