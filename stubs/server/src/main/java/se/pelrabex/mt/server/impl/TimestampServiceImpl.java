// Stand-in for the repository server's timestamp service.
package se.pelrabex.mt.server.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.TimestampService;
import se.pelrabex.mt.server.ValueMap;

/** The stored time is the save's time unless the map gives an "overrideTime". */
class TimestampServiceImpl extends Base implements TimestampService {

    TimestampServiceImpl(Session session) {
        super(session);
    }

    @Override
    public Map<String, Object> saveTimestamp(ValueMap vm) {
        Date time = vm.getDate("overrideTime") != null ? vm.getDate("overrideTime") : new Date();
        vm.putDate("time", time);
        Map<String, Object> result = new HashMap<>();
        result.put("id", save(Table.TIMESTAMP, vm));
        result.put("time", time);
        return result;
    }

    @Override
    public void removeTimestamps(List<Long> ids) {
        Table.TIMESTAMP.remove(db, ids);
    }

    @Override
    public List<ValueMap> getTimestamps(List<Long> ids) {
        return Table.TIMESTAMP.load(db, ids);
    }
}
