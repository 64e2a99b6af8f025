/*
 * Wraps a role record held in a ValueMap of entity type "UserRoleEntity" and keeps it in step with
 * a remote UserService. A role is either built new (id 0, name "New role") or wrapped around a map
 * loaded from the service. Privileges live in a separate list, decoded from the map's "privileges"
 * long on load and packed back into it only when saving. Membership edits are kept as pending
 * "addedUsers" and "removedUsers" name sets that cancel each other out, are sent with save, and
 * are cleared after a save succeeds.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

public class MTRoleImpl extends AbstractMTImpl implements MTRole {
    private ValueMap valueMap;
    private List<MTUserHeader.RepositoryPrivilege> privileges;

    /**
     * Builds an unsaved role; id 0 stands for "not stored yet" until save writes in the id the
     * service returns.
     */
    MTRoleImpl(MTStoreImpl store, final String uuid, final long repositoryID) {
        super(store);
        String u = validate(uuid);
        valueMap = new ValueMap(ValueMap.Type.FULL, "UserRoleEntity");
        valueMap.putLong("id", 0L);
        valueMap.putString("uuid", u);
        valueMap.putString("name", "New role");
        valueMap.putLong("repositoryID", repositoryID);
        privileges = new ArrayList<MTUserHeader.RepositoryPrivilege>();
    }

    /**
     * Rejects maps of any other entity type with IllegalArgumentException. From here on, privilege
     * edits touch only the list until toValueMap writes them back.
     */
    MTRoleImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        if(!"UserRoleEntity".equals(valueMap.getEntityTypeName()))
            throw new IllegalArgumentException("Wrong entity type name: " 
                    + valueMap.getEntityTypeName() + ": Expected \"UserRoleEntity\"");
        this.valueMap = valueMap;
        privileges = MTUserImpl.parsePrivileges(valueMap.getLong("privileges"));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTRole) {
            MTRole other = (MTRole) obj;
            // Identity is the id alone, and hashCode hashes the same id, so roles that are equal
            // also hash alike.
            return this == other || equalsID(this.getID(), other.getID());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new Long(getID()).hashCode();
    }

    @Override
    public long getID() {
        return valueMap.getLong("id");
    }

    public String getTitle() {
        return valueMap.getString("name");
    }

    public String getUUID() {
        return valueMap.getString("uuid");
    }

    public long getRepositoryID() {
        return valueMap.getLong("repositoryID");
    }

    /**
     * The contains check stops the same privilege from being stored twice.
     */
    public void addPrivilege(MTUserHeader.RepositoryPrivilege priv) {
        if (!privileges.contains(priv)) {
            privileges.add(priv);
        }
    }

    public void removePrivilege(MTUserHeader.RepositoryPrivilege priv) {
        privileges.remove(priv);
    }

    public void setTitle(String title) {
        title = validate(title);
        valueMap.putString("name", title);
    }

    /**
     * Calling it with no arguments returns true, since containsAll of an empty collection is true.
     */
    public boolean hasPrivileges(MTUserHeader.RepositoryPrivilege... privileges) {
        return hasPrivileges(Arrays.asList(privileges));
    }

    public boolean hasPrivileges(Collection<MTUserHeader.RepositoryPrivilege> privileges) {
        return this.privileges.containsAll(privileges);
    }

    public void addUser(MTUser user) {
        // A name still waiting to be removed is taken out of that set instead of being added. For
        // example, removeUser(a) then addUser(a) leaves a in neither set, so save sends no change
        // for a.
        Set<String> users = valueMap.getSet("removedUsers");
        if ((users != null) && users.remove(user.getUserName())) {
            return;
        }
        users = valueMap.getSet("addedUsers");
        if (users == null) {
            users = new HashSet<String>();
            valueMap.putSet("addedUsers", users);
        }
        users.add(user.getUserName());
    }

    /**
     * Mirrors addUser: removing a user who is still pending addition just drops that pending
     * addition.
     */
    public void removeUser(MTUser user) {
        Set<String> users = valueMap.getSet("addedUsers");
        if ((users != null) && users.remove(user.getUserName())) {
            return;
        }
        users = valueMap.getSet("removedUsers");
        if (users == null) {
            users = new HashSet<String>();
            valueMap.putSet("removedUsers", users);
        }
        users.add(user.getUserName());
    }

    public void save() throws MTAccessException {
        // The assertion on the map comes before any service call, so nothing is sent when it
        // fails.
        valueMap.assertFull();
        try {
            // toValueMap folds the privilege list into the map before sending. The pending sets
            // are removed only after saveRole returns, so a failed save keeps them for a retry.
            valueMap.putLong("id", service(UserService.class).saveRole(toValueMap()));
            valueMap.remove("addedUsers");
            valueMap.remove("removedUsers");
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving role:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void remove() {
        valueMap.assertFull();
        try {
            service(UserService.class).removeRole(getID());
            valueMap.putLong("id", 0L); // Invalidate ID
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error removing role", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTUserHeader> findUserHeaders() {
        List<MTUserHeader> result = new ArrayList<MTUserHeader>();
        // Each header map returned for this role's id is wrapped as an MTUserImpl on the same
        // store.
        List<ValueMap> valueMaps = service(UserService.class).getUserHeadersInRole(getID());
        for (ValueMap map : valueMaps) {
            result.add(new MTUserImpl(getStore(), map));
        }
        return result;
    }

    private ValueMap toValueMap() {
        // Uses MTUserImpl.toValuePrivilege, the inverse of the parsePrivileges call in the loading
        // constructor.
        valueMap.putLong("privileges", MTUserImpl.toValuePrivilege(privileges));
        return valueMap;
    }
}
