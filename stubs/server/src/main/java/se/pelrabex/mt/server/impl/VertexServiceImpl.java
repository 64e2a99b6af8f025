// Stand-in for the repository server's vertex service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;

class VertexServiceImpl extends Base implements VertexService {

    VertexServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getVertices(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            ValueMap vm = vertex(id);
            if (vm != null) {
                result.add(vm);
            }
        }
        return result;
    }

    @Override
    public List<Map.Entry<Long, Boolean>> saveVertices(List<ValueMap> vertices, long workspaceID) {
        return db.tx(() -> {
            List<Map.Entry<Long, Boolean>> result = new ArrayList<>();
            for (ValueMap vm : vertices) {
                result.add(saveVertex(workspaceID, vm));
            }
            return result;
        });
    }

    @Override
    public void removeVertices(long workspaceID, List<Long> ids) {
        db.tx(() -> {
            for (Long id : ids) {
                removeVertex(workspaceID, id, true);
            }
            return null;
        });
    }

    @Override
    public List<Long> getVertexIDsForSymbol(long workspaceID, long symbolID) {
        return db.ids("SELECT v.id FROM vertex v, snapshot_model sm WHERE sm.fk_snapshot = ? AND sm.fk_model = v.fk_model"
                + " AND v.fk_symbol = ? ORDER BY v.id", workspaceID, symbolID);
    }
}
