// Stand-in for the repository server's history service.
package se.pelrabex.mt.server.impl;

import java.util.Collection;

import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.ValueMap;

class HistoryServiceImpl extends Base implements HistoryService {

    HistoryServiceImpl(Session session) {
        super(session);
    }

    @Override
    public void updateHistories(Collection<ValueMap> histories) {
        db.tx(() -> {
            for (ValueMap vm : histories) {
                saveHistory(vm.getString("entityType"), id(vm.get("entityID")), vm);
            }
            return null;
        });
    }

    @Override
    public Long restoreSymbol(long workspaceID, long symbolID) {
        return db.tx(() -> {
            String uuid = (String) db.value("SELECT uuid FROM symbol WHERE id = ?", symbolID);
            if (uuid == null) {
                return null;
            }
            Long current = resolve(Table.SYMBOL, null, uuid, workspaceID);
            if (current > 0) {
                return current;
            }
            db.update("INSERT INTO snapshot_symbol (fk_snapshot, fk_symbol, uuid) VALUES (?, ?, ?)", workspaceID, symbolID, uuid);
            return symbolID;
        });
    }
}
