// Stand-in for the repository server's common part of its lock and out-of-date errors.
package se.pelrabex.mt.server;

import java.util.Map;

/**
 * Names the entity (its title by language ID, its ID, whether it is a model) and the user who
 * holds the lock or made the newer change.
 */
public abstract class RemoteChangeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String userID;
    private final String userFullName;
    private final Map<Long, String> titles;
    private final long id;
    private final boolean model;

    protected RemoteChangeException(String message, String userID, String userFullName, Map<Long, String> titles, long id, boolean model) {
        super(message);
        this.userID = userID;
        this.userFullName = userFullName;
        this.titles = titles;
        this.id = id;
        this.model = model;
    }

    public String getObjectName(long languageID) {
        String title = titles.get(languageID);
        return title != null || titles.isEmpty() ? title : titles.values().iterator().next();
    }

    public String getUserID() {
        return userID;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public long getId() {
        return id;
    }

    public boolean isModel() {
        return model;
    }
}
