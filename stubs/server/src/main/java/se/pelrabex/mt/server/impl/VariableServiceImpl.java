// Stand-in for the repository server's variable service.
package se.pelrabex.mt.server.impl;

import java.util.List;

import se.pelrabex.mt.server.VariableService;
import se.pelrabex.mt.server.ValueMap;

class VariableServiceImpl extends Base implements VariableService {

    VariableServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getVariables(List<Long> ids) {
        return Table.VARIABLE.load(db, ids);
    }

    @Override
    public Long saveVariable(ValueMap vm) {
        return save(Table.VARIABLE, vm);
    }

    @Override
    public void removeVariables(List<Long> ids) {
        Table.VARIABLE.remove(db, ids);
    }
}
