// Stand-in for the repository server's status service.
package se.pelrabex.mt.server.impl;

import java.util.List;

import se.pelrabex.mt.server.StatusService;
import se.pelrabex.mt.server.ValueMap;

class StatusServiceImpl extends Base implements StatusService {

    StatusServiceImpl(Session session) {
        super(session);
    }

    @Override
    public Long saveStatus(ValueMap vm) {
        return save(Table.STATUS, vm);
    }

    @Override
    public void removeStatuses(List<Long> ids) {
        Table.STATUS.remove(db, ids);
    }
}
