// Stand-in for the repository server's error for a save of an entity that changed since it was read.
package se.pelrabex.mt.server;

import java.util.Map;

public class OutOfDateException extends RemoteChangeException {

    private static final long serialVersionUID = 1L;

    public OutOfDateException(String userID, String userFullName, Map<Long, String> titles, long id, boolean model) {
        super("Changed by " + userID, userID, userFullName, titles, id, model);
    }
}
