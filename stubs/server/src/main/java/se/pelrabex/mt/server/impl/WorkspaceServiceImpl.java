// Stand-in for the repository server's workspace service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.WorkspaceService;

class WorkspaceServiceImpl extends Base implements WorkspaceService {

    WorkspaceServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<Long> getRemovedModelIDs(long workspaceID) {
        return db.ids("SELECT MAX(m.model_id) FROM model m WHERE m.fk_repository = ? AND m.uuid NOT IN (SELECT m2.uuid FROM model m2,"
                + " snapshot_model sm WHERE sm.fk_snapshot = ? AND sm.fk_model = m2.model_id) GROUP BY m.uuid ORDER BY 1", repositoryOf(workspaceID), workspaceID);
    }

    @Override
    public List<Long> getRemovedSymbolIDs(long workspaceID) {
        return db.ids("SELECT MAX(s.id) FROM symbol s WHERE s.fk_repository = ? AND s.uuid NOT IN (SELECT ss.uuid FROM snapshot_symbol ss"
                + " WHERE ss.fk_snapshot = ? AND ss.uuid IS NOT NULL) GROUP BY s.uuid ORDER BY 1", repositoryOf(workspaceID), workspaceID);
    }

    @Override
    public Long getModelIDByPrefix(long workspaceID, String prefix) {
        for (Long id : modelsIn(workspaceID)) {
            ValueMap vm = Table.MODEL.load(db, id);
            if (vm != null && prefix.equals(vm.getString("prefix"))) {
                return id;
            }
        }
        return null;
    }

    @Override
    public Long getSymbolIDByPrefix(long workspaceID, String prefix) {
        return db.longValue("SELECT MIN(s.id) FROM symbol s, snapshot_symbol ss WHERE ss.fk_snapshot = ? AND ss.fk_symbol = s.id AND s.prefix = ?",
                workspaceID, prefix);
    }

    @Override
    public void replaceSymbols(long workspaceID, List<Long> replaced, long replacement) {
        db.tx(() -> {
            String inWorkspace = " IN (SELECT fk_model FROM snapshot_model WHERE fk_snapshot = ?)";
            for (Long old : replaced) {
                checkWritable(Table.SYMBOL, old, null);
                for (Long vertex : db.ids("SELECT id FROM vertex WHERE fk_symbol = ? AND fk_model" + inWorkspace, old, workspaceID)) {
                    ValueMap change = new ValueMap(ValueMap.Type.EDIT, "VertexEntity");
                    change.putLong("id", vertex);
                    change.putLong("symbolID", replacement);
                    if (flag(db.value("SELECT do_owner FROM vertex WHERE id = ?", vertex)) && ownerIn(workspaceID, replacement, vertex) != null) {
                        change.putBoolean("owner", false);
                    }
                    Table.VERTEX.save(db, change);
                    touchModel(id(db.value("SELECT fk_model FROM vertex WHERE id = ?", vertex)));
                }
                for (Long edge : db.ids("SELECT id FROM edge WHERE (fk_from_symbol = ? OR fk_to_symbol = ?) AND fk_model" + inWorkspace, old, old, workspaceID)) {
                    ValueMap vm = Table.EDGE.load(db, edge);
                    for (String end : new String[]{"fromSymbol", "toSymbol"}) {
                        if (id(vm.get(end)) == old) {
                            vm.putLong(end, replacement);
                        }
                    }
                    Table.EDGE.save(db, vm);
                }
                db.update("INSERT INTO symbol_document (fk_symbol, fk_document) SELECT ?, fk_document FROM symbol_document sd WHERE sd.fk_symbol = ?"
                        + " AND NOT EXISTS (SELECT 1 FROM symbol_document x WHERE x.fk_symbol = ? AND x.fk_document = sd.fk_document)", replacement, old, replacement);
                db.update("DELETE FROM snapshot_symbol WHERE fk_snapshot = ? AND fk_symbol = ?", workspaceID, old);
            }
            wrote(Table.SYMBOL, replacement);
            return null;
        });
    }

    @Override
    public void replaceDocumentTypes(long repositoryID, List<Long> replaced, long replacement) {
        db.tx(() -> {
            for (Long doc : Table.DOCUMENT.ids(db, "fk_repository = ?", repositoryID)) {
                ValueMap vm = Table.DOCUMENT.load(db, doc);
                List<Object> types = vm.getList("documentTypeIDs") == null ? new ArrayList<>() : new ArrayList<>(vm.getList("documentTypeIDs"));
                boolean changed = types.removeIf(t -> replaced.contains(id(t)));
                if (replaced.contains(id(vm.get("documentTypeID")))) {
                    vm.putLong("documentTypeID", replacement);
                    changed = true;
                }
                if (changed) {
                    if (!types.contains(replacement)) {
                        types.add(replacement);
                    }
                    vm.putList("documentTypeIDs", types);
                    Table.DOCUMENT.save(db, vm);
                    wrote(Table.DOCUMENT, doc);
                }
            }
            Table.DOCUMENT_TYPE.remove(db, replaced);
            return null;
        });
    }

    @Override
    public void replaceDocuments(long repositoryID, List<Long> replaced, long replacement) {
        db.tx(() -> {
            for (Long old : replaced) {
                checkWritable(Table.DOCUMENT, old, null);
                db.update("INSERT INTO symbol_document (fk_symbol, fk_document) SELECT fk_symbol, ? FROM symbol_document sd WHERE sd.fk_document = ?"
                        + " AND NOT EXISTS (SELECT 1 FROM symbol_document x WHERE x.fk_document = ? AND x.fk_symbol = sd.fk_symbol)", replacement, old, replacement);
                db.update("DELETE FROM symbol_document WHERE fk_document = ?", old);
            }
            Table.DOCUMENT.remove(db, replaced);
            return null;
        });
    }

    @Override
    public List<ValueMap> getEntityProperties(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            Object[] r = db.row("SELECT uuid, fk_symbol, fk_model, provider, name, prop_value FROM entity_property WHERE id = ?", id);
            if (r != null) {
                result.add(Db.map("EntityPropertyEntity", "id", id, "uuid", r[0], "symbolID", r[1] == null ? null : id(r[1]),
                        "modelID", r[2] == null ? null : id(r[2]), "provider", r[3], "name", r[4], "value", r[5], "entityDefinition",
                        r[1] == null ? null : db.value("SELECT MAX(text_content) FROM plugin_data WHERE fk_symbol = ? AND data_key = 'informationEntity'", r[1])));
            }
        }
        return result;
    }
}
