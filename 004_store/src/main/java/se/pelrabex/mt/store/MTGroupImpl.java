/*
 * Holds a user group in a repository and mirrors its name, UUID, default flag and repository ID
 * into a ValueMap that UserService saves. Membership changes are not sent one at a time: addUser
 * and removeUser collect user names in pending addedUsers and removedUsers sets inside that map.
 * These sets go out with the next save and are cleared once it succeeds.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

public class MTGroupImpl extends AbstractMTImpl implements MTGroup {
    private ValueMap valueMap;

    private long id;
    private String title;
    private String uuid;
    private long repoID;
    private boolean isDefault;

    /**
     * A new group starts with ID 0, the title "New group" and an empty full map; toValueMap fills
     * the map at save time.
     */
    MTGroupImpl(MTStoreImpl store, String uuid, long repositoryID) {
        super(store);

        uuid = validate(uuid);

        this.valueMap = new ValueMap(ValueMap.Type.FULL, "GroupEntity");
        this.title = "New group";
        this.uuid = uuid;
        this.repoID = repositoryID;
        this.isDefault = false;
    }

    MTGroupImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        // Rejects a map of any other entity type before reading fields from it.
        if (!"GroupEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: "
                    + valueMap.getEntityTypeName() + ": Expected \"GroupEntity\"");
        }

        this.id = valueMap.getLong("id");
        this.title = valueMap.getString("name");
        this.uuid = valueMap.getString("uuid");
        this.repoID = valueMap.getLong("repositoryID");
        this.isDefault = valueMap.getBoolean("repositoryDefault");
    }

    ValueMap toValueMap() {
        valueMap.putLong("id", id);
        valueMap.putString("name", title);
        valueMap.putString("uuid", uuid);
        valueMap.putBoolean("repositoryDefault", isDefault);
        valueMap.putLong("repositoryID", repoID);

        return valueMap;
    }

    /**
     * Groups are equal when they are the same object or when equalsID accepts their IDs; hashCode
     * hashes the same ID.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MTGroupHeader) {
            MTGroupHeader other = (MTGroupHeader)obj;
            return this == other || equalsID(getID(), other.getID());
        }

        return false;
    }

    public int hashCode() {
        return new Long(getID()).hashCode();
    }

    public long getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUUID() {
        return uuid;
    }

    public MTGroup expand() throws MTAccessException {
        // Only marks the map as full and returns this group; no service is called here.
        valueMap.setType(ValueMap.Type.FULL);
        return this;
    }

    @Override
    public long getRepositoryID() {
        return repoID;
    }

    public List<MTUserHeader> findUserHeaders() {
        List<MTUserHeader> result = new ArrayList<MTUserHeader>();

        // Queries UserService on each call and wraps each returned map in a new MTUserImpl;
        // nothing is cached.
        List<ValueMap> valueMaps
                = service(UserService.class).getUserHeadersInGroup(getID());

        for (ValueMap map : valueMaps) {
            result.add(new MTUserImpl(getStore(), map));
        }

        return result;
    }

    public void save() throws MTAccessException {
        valueMap.assertFull();
        try {
            id = service(UserService.class).saveGroup(toValueMap());
            // The pending membership sets are cleared only after a successful save, so a save that
            // throws keeps them for the next attempt.
            valueMap.putSet("addedUsers", null);
            valueMap.putSet("removedUsers", null);
        }
        catch (AccessDeniedException e) {
            throw new MTAccessException("Error saving group:", e);
        }
        catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void remove() {
        valueMap.assertFull();
        try {
            service(UserService.class).removeGroup(getID());
            id = 0;
        }
        catch (AccessDeniedException e) {
            throw new MTAccessException("Error removing group", e);
        }
        catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void setTitle(String title) {
        // Changes only the local title; it reaches the server with the next save.
        title = validate(title);
        valueMap.assertFull();
        this.title = title;
    }

    @Override
    public boolean isRepositoryDefault() {
        return isDefault;
    }

    public void addUser(MTUser user) {
        Set<String> users = valueMap.getSet("removedUsers");
        // A name pending removal is only taken off that set, which cancels the removal:
        // removeUser(a) then addUser(a) leaves a in neither set.
        if (users != null && users.remove(user.getUserName())) {
            return;
        }

        users = valueMap.getSet("addedUsers");
        if (users == null) {
            users = new HashSet<String>();
            valueMap.putSet("addedUsers", users);
        }

        users.add(user.getUserName());
    }

    public void removeUser(MTUser user) {
        Set<String> users = valueMap.getSet("addedUsers");
        // Mirrors addUser: a pending addition is cancelled instead of queueing a removal.
        if (users != null && users.remove(user.getUserName())) {
            return;
        }

        users = valueMap.getSet("removedUsers");
        if (users == null) {
            users = new HashSet<String>();
            valueMap.putSet("removedUsers", users);
        }

        users.add(user.getUserName());
    }
}
