// Stand-in for the repository server's edge service.
package se.pelrabex.mt.server.impl;

import java.util.List;

import se.pelrabex.mt.server.EdgeService;

class EdgeServiceImpl extends Base implements EdgeService {

    EdgeServiceImpl(Session session) {
        super(session);
    }

    @Override
    public void removeEdges(long workspaceID, List<Long> ids) {
        db.tx(() -> {
            for (Long id : ids) {
                removeEdge(id, true);
            }
            return null;
        });
    }
}
