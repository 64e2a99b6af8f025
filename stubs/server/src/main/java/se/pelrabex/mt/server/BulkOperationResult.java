// Stand-in for the repository server's outcome of a batch of bulk operations, by entity UUID (or e-mail for subscribers).
package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BulkOperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Long> ids = new HashMap<>();
    private final Set<String> locked = new HashSet<>();
    private final Set<String> outOfDate = new HashSet<>();

    public Long getID(String key) {
        return ids.get(key);
    }

    public boolean isLocked(String key) {
        return locked.contains(key);
    }

    public boolean isOutOfDate(String key) {
        return outOfDate.contains(key);
    }

    public void putID(String key, Long id) {
        ids.put(key, id);
    }

    public void addLocked(String key) {
        locked.add(key);
    }

    public void addOutOfDate(String key) {
        outOfDate.add(key);
    }
}
