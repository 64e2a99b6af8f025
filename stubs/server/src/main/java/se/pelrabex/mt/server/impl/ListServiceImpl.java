// Stand-in for the repository server's list service.
package se.pelrabex.mt.server.impl;

import java.util.List;

import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.ValueMap;

class ListServiceImpl extends Base implements ListService {

    ListServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getLists(List<Long> ids) {
        return Table.LIST.load(db, ids);
    }

    @Override
    public Long saveList(ValueMap vm) {
        return save(Table.LIST, vm);
    }

    @Override
    public void removeLists(List<Long> ids) {
        Table.LIST.remove(db, ids);
    }
}
