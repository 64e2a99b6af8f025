// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public class MTRemoteChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int changeCause;
    private final String userName;
    private final String userFullName;
    private final String dataObjectName;
    private final boolean model;

    /**
     * @param changeCause 0: the object was changed by someone else since it was read; 1: it is locked
     * @param id the ID of the object
     */
    public MTRemoteChangeException(int changeCause, String userName, String userFullName, String dataObjectName,
            long id, boolean model) {
        super((changeCause == 1 ? "Locked by " : "Changed by ") + userName + ": " + dataObjectName + " (" + id + ")");
        this.changeCause = changeCause;
        this.userName = userName;
        this.userFullName = userFullName;
        this.dataObjectName = dataObjectName;
        this.model = model;
    }

    /** 0: changed by someone else; 1: locked by someone else. */
    public int getChangeCause() {
        return changeCause;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getDataObjectName() {
        return dataObjectName;
    }

    public boolean isModel() {
        return model;
    }
}
