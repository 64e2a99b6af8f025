// Stand-in for the repository server's error for an entity locked by another user.
package se.pelrabex.mt.server;

import java.util.Map;

public class LockException extends RemoteChangeException {

    private static final long serialVersionUID = 1L;

    public LockException(String userID, String userFullName, Map<Long, String> titles, long id, boolean model) {
        super("Locked by " + userID, userID, userFullName, titles, id, model);
    }
}
