// Stand-in for the repository server's symbol service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.CompleteSymbolResult;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;

class SymbolServiceImpl extends Base implements SymbolService {

    SymbolServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getSymbols(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            ValueMap vm = symbol(id);
            if (vm != null) {
                result.add(vm);
            }
        }
        return result;
    }

    @Override
    public List<CompleteSymbolResult> getCompleteSymbols(List<Long> ids) {
        List<CompleteSymbolResult> result = new ArrayList<>();
        for (ValueMap symbol : getSymbols(ids)) {
            long id = symbol.getLong("id");
            List<ValueMap> documents = new ArrayList<>();
            for (Long d : db.ids("SELECT fk_document FROM symbol_document WHERE fk_symbol = ? ORDER BY fk_document", id)) {
                ValueMap document = document(d);
                if (document != null) {
                    documents.add(document);
                }
            }
            result.add(new CompleteSymbolResult(symbol, documents, Table.EXTENSION_DOCUMENT.load(db, getExtensionDocuments(id, null))));
        }
        return result;
    }

    @Override
    public List<Long> saveSymbols(long workspaceID, List<ValueMap> symbols) {
        return db.tx(() -> {
            List<Long> ids = new ArrayList<>();
            for (ValueMap vm : symbols) {
                ids.add(saveSymbol(workspaceID, vm));
            }
            return ids;
        });
    }

    @Override
    public void lockSymbols(Map<Long, Date> lastSeen) {
        synchronized (db) {
            for (Map.Entry<Long, Date> e : lastSeen.entrySet()) {
                checkWritable(Table.SYMBOL, e.getKey(), e.getValue());
            }
            for (Map.Entry<Long, Date> e : lastSeen.entrySet()) {
                lock(Table.SYMBOL, e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public void releaseLocksOnSymbols(Set<Long> ids) {
        for (Long id : ids) {
            unlock(Table.SYMBOL, id);
        }
    }

    @Override
    public List<Long> removeSymbols(long repositoryID, long workspaceID, List<Long> ids) {
        return db.tx(() -> {
            List<Long> removed = new ArrayList<>();
            for (Long id : ids) {
                checkWritable(Table.SYMBOL, id, null);
                if (db.update("DELETE FROM snapshot_symbol WHERE fk_snapshot = ? AND fk_symbol = ?", workspaceID, id) > 0) {
                    removed.add(id);
                    unlock(Table.SYMBOL, id);
                }
            }
            return removed;
        });
    }

    @Override
    public List<ValueMap> getDescriptions(long symbolID) {
        return descriptions("fk_symbol", symbolID);
    }

    @Override
    public List<ValueMap> getDescriptionHeaders(long symbolID) {
        List<ValueMap> result = descriptions("fk_symbol", symbolID);
        result.forEach(vm -> vm.setType(ValueMap.Type.HEADER));
        return result;
    }

    @Override
    public List<Long> getDocuments(long symbolID, long repositoryID) {
        return db.ids("SELECT d.id FROM symbol_document sd, document d WHERE sd.fk_symbol = ? AND sd.fk_document = d.id"
                + " AND d.fk_repository = ? ORDER BY d.id", symbolID, repositoryID);
    }

    @Override
    public List<Long> getExtensionDocuments(long symbolID, String provider) {
        return Table.EXTENSION_DOCUMENT.ids(db, "fk_symbol = ? AND (? IS NULL OR provider = ?)", symbolID, provider, provider);
    }

    @Override
    public List<Long> getBreakdownModelIDs(long repositoryID, long workspaceID, long symbolID) {
        return db.ids("SELECT m.model_id FROM model m, snapshot_model sm, symbol_breakdown b WHERE sm.fk_snapshot = ?"
                + " AND sm.fk_model = m.model_id AND b.fk_symbol = ? AND b.model_uuid = m.uuid AND m.fk_repository = ? ORDER BY m.model_id",
                workspaceID, symbolID, repositoryID);
    }

    @Override
    public List<Long> getRelationsInSnapshot(long symbolID, long repositoryID, long workspaceID) {
        return db.ids("SELECT e.id FROM edge e, snapshot_model sm WHERE sm.fk_snapshot = ? AND sm.fk_model = e.fk_model"
                + " AND (e.fk_from_symbol = ? OR e.fk_to_symbol = ?) ORDER BY e.id", workspaceID, symbolID, symbolID);
    }

    @Override
    public Map<Long, Boolean> getParticipatesIn(long symbolID, long repositoryID, long workspaceID) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (Object[] r : db.rows("SELECT v.fk_model, MAX(v.do_owner) FROM vertex v, snapshot_model sm WHERE sm.fk_snapshot = ?"
                + " AND sm.fk_model = v.fk_model AND v.fk_symbol = ? GROUP BY v.fk_model ORDER BY v.fk_model", workspaceID, symbolID)) {
            result.put(id(r[0]), flag(r[1]));
        }
        return result;
    }

    /** Documents whose "responsible" list holds the symbol's ID. */
    @Override
    public List<Long> getResponsibleForDocuments(long symbolID, long repositoryID) {
        return keep(Table.DOCUMENT.ids(db, "fk_repository = ?", repositoryID), id -> Table.DOCUMENT.load(db, id),
                vm -> vm.get("responsible") instanceof java.util.Collection
                        && ((java.util.Collection<?>) vm.get("responsible")).stream().anyMatch(o -> id(o) == symbolID));
    }
}
