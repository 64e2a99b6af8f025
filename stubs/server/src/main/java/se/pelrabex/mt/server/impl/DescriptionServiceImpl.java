// Stand-in for the repository server's description service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.ValueMap;

class DescriptionServiceImpl extends Base implements DescriptionService {

    DescriptionServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getDescriptions(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            ValueMap vm = description(id);
            if (vm != null) {
                result.add(vm);
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getDescriptionTypes(List<Long> ids) {
        return Table.DESCRIPTION_TYPE.load(db, ids);
    }

    @Override
    public Long saveDescriptionType(ValueMap type) {
        return save(Table.DESCRIPTION_TYPE, type);
    }

    @Override
    public void removeDescriptionTypes(List<Long> ids) {
        db.tx(() -> {
            for (Long id : ids) {
                Table.DESCRIPTION.remove(db, db.ids("SELECT id FROM description WHERE fk_description_type = ?", id));
            }
            Table.DESCRIPTION_TYPE.remove(db, ids);
            return null;
        });
    }
}
