// Stand-in for the repository server's timestamp service.
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;

public interface TimestampService {

    /** Returns "id" (Long) and the stored "time" (Date). */
    Map<String, Object> saveTimestamp(ValueMap timestamp);

    void removeTimestamps(List<Long> ids);

    List<ValueMap> getTimestamps(List<Long> ids);
}
