/*
 * Holds one user account, either created new or rebuilt from a "UserEntity" ValueMap, and writes
 * its state back into that same ValueMap so UserService can save it, alone or in bulk. Repository
 * privileges are kept per repository ID as enum lists and turned into bit masks and back; a few
 * privileges use inverted bits. Each privilege add or remove is also logged in
 * "addedPrivileges"/"removedPrivileges" sets inside the ValueMap, and save clears them. Many
 * members call assertFull, so a header-only instance must be turned into a full one with expand
 * first.
 */
package se.pelrabex.mt.store;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.MTUserHeader.ServerPrivilege;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.connection.ServerDataSourceConnection;
import se.pelrabex.mt.store.connection.ServerRepositoryConnection;

public class MTUserImpl extends AbstractMTImpl implements MTUser, BulkSaveable
{
    /**
     * Privileges stored with inverted bit sense: a clear bit in the stored mask means the
     * privilege is granted, and a set bit means it is withheld. parsePrivileges, toValuePrivilege
     * and the added/removed change tracking all depend on this list.
     */
    public static final List<MTUserHeader.RepositoryPrivilege> INVERTED_PRIVILEGES = Arrays.asList(
            new MTUserHeader.RepositoryPrivilege[] {
                MTUserHeader.RepositoryPrivilege.EXPORT_DATA,
                MTUserHeader.RepositoryPrivilege.PUBLISH,
                MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS,
                MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW
            }
            );

    /**
     * Backing map shared with the server protocol. toValueMap writes the fields back into this
     * same instance, and the change-tracking sets are stored in it directly.
     */
    private ValueMap valueMap;
    private String username;
    private String uuid;
    private String firstName;
    private String lastName;
    private boolean admin;
    private boolean loggedIn;
    private boolean enabled;
    /**
     * Repository ID to granted privileges. A repository with no entry grants nothing, apart from
     * the local-store and admin shortcuts in hasPrivileges.
     */
    private Map<Long, List<MTUserHeader.RepositoryPrivilege>> privileges = new HashMap<Long, List<MTUserHeader.RepositoryPrivilege>>();
    private List<MTUserHeader.ServerPrivilege> serverPrivileges = new ArrayList<MTUserHeader.ServerPrivilege>();
    private List<MTGroupHeader> groups = new ArrayList<MTGroupHeader>();
    private Map<Long, MTGroupImpl> defaultGroups = new HashMap<Long, MTGroupImpl>();
    private Map<Long, Integer> defaultPermissions = new HashMap<Long, Integer>();
    /**
     * md5Pass is the current hash and oldPass the hash as loaded. toValueMap sends a password only
     * when the two differ.
     */
    private byte[] md5Pass;
    private byte[] oldPass;
    /**
     * Plain text of the last password given to setPassword. save passes it to the server
     * connection when the current user's password changes.
     */
    private String newPass;
    private String globalID;

    MTUserImpl(MTStoreImpl store, String username)
    {
        super(store);
        valueMap = new ValueMap(ValueMap.Type.FULL, "UserEntity");
        // Marks the entity as not yet stored. save sets it to false after a successful saveUser
        // call.
        valueMap.putBoolean("new", true);
        this.username = username;
        this.uuid = UUID.randomUUID().toString();
        this.firstName = "John";
        this.lastName = "Doe";
        this.enabled = true;
        this.admin = false;

        // random placeholder password until one is set
        md5Pass = new byte[1];
        // One random byte against an empty array makes Arrays.equals false, so the first
        // toValueMap sends this placeholder as the password.
        oldPass = new byte[0];

        SecureRandom r = new SecureRandom();
        r.nextBytes(md5Pass);
    }
    
    MTUserImpl(MTStoreImpl store, ValueMap valueMap)
    {
        super(store);
        this.valueMap = valueMap;
        // Rejects maps of any other entity type before any field is read.
        if(!"UserEntity".equals(valueMap.getEntityTypeName()))
            throw new IllegalArgumentException("Wrong entity type name: "+valueMap.getEntityTypeName()+": Expected \"UserEntity\"");
        this.username = valueMap.getString("username");
        this.uuid = valueMap.getString("uuid");
        this.globalID = valueMap.getString("globally_unique_user_identifier");
        this.firstName = valueMap.getString("firstName");
        this.lastName = valueMap.getString("lastName");
        this.admin = valueMap.getBoolean("admin");
        this.loggedIn = valueMap.getBoolean("loggedIn");
        this.enabled = valueMap.getBoolean("enabled");
        // The raw map is copied into a new HashMap, so later setDefaultPermissions calls do not
        // change the map the ValueMap held.
        Map defPerms = valueMap.getMap("defaultPermissions");
        if(defPerms == null)
            defaultPermissions = new HashMap<Long, Integer>();
        else
        {
            defaultPermissions = new HashMap<Long, Integer>(defPerms);
        }
        Map<Long, Long> privMap = valueMap.getMap("privileges");
        if(privMap != null)
        {
            for(Entry<Long, Long> entry : privMap.entrySet())
                privileges.put(entry.getKey(), parsePrivileges(entry.getValue()));
        }
        Long serverLong = valueMap.getLong("serverPrivileges");
        if(serverLong != null)
            serverPrivileges = parseServerPrivileges(serverLong);
        // Default groups and group memberships are only read from full maps. A header map leaves
        // both collections empty.
        if(valueMap.isFull())
        {
            Map defGroups = valueMap.getMap("defaultGroups");
            if(defGroups != null)
            {
                for(Entry<Long, ValueMap> defaultGroupVM : ((Map<Long, ValueMap>)defGroups).entrySet())
                {
                    defaultGroups.put(defaultGroupVM.getKey(), new MTGroupImpl(store, defaultGroupVM.getValue()));
                }
            }
            Set<ValueMap> localGroups = valueMap.getSet("groups");
            if(localGroups != null)
            {
                for(ValueMap groupMap : localGroups)
                    groups.add(new MTGroupImpl(store, groupMap));
            }
        }
        // The loaded hash is copied into oldPass so changes can be detected. The "password" key is
        // then cleared, so a later toValueMap sends no password unless setPassword was called.
        md5Pass = valueMap.getByteArray("password");
        if(md5Pass != null)
            oldPass = Arrays.copyOf(md5Pass, md5Pass.length);
        valueMap.putByteArray("password", null);
    }

    /**
     * Mutates and returns the backing ValueMap rather than a copy. Each call overwrites every
     * listed key from the current field values. Groups are written as HEADER-type maps that carry
     * only id, uuid, name, repository flag and repository ID.
     */
    ValueMap toValueMap()
    {
        valueMap.putString("username", username);
        valueMap.putString("uuid", uuid);
        valueMap.putString("firstName", firstName);
        valueMap.putString("lastName", lastName);
        valueMap.putBoolean("admin", admin);
        valueMap.putBoolean("enabled", enabled);
        valueMap.putLong("serverPrivileges", toValueServerPrivilege(serverPrivileges));
        valueMap.putBoolean("loggedIn", loggedIn);
        // An unchanged password leaves "password" as the constructor left it, null for loaded
        // users.
        if(!Arrays.equals(md5Pass, oldPass))
            valueMap.putByteArray("password", md5Pass);

        Map<Long, ValueMap> defaultGroupVMs = new HashMap<Long, ValueMap>();
        for(Entry<Long, MTGroupImpl> groupEntry : defaultGroups.entrySet())
            defaultGroupVMs.put(groupEntry.getKey(), groupEntry.getValue().toValueMap());
        valueMap.putMap("defaultGroups", defaultGroupVMs);

        valueMap.putMap("defaultPermissions", defaultPermissions);

        Set<ValueMap> groupMaps = new HashSet<ValueMap>();
        for(MTGroupHeader group : groups)
        {
            ValueMap groupMap = new ValueMap(ValueMap.Type.HEADER, "GroupEntity");
            groupMap.putLong("id", group.getID());
            groupMap.putString("uuid", group.getUUID());
            groupMap.putString("name", group.getTitle());
            groupMap.putBoolean("repositoryDefault", group.isRepositoryDefault());
            groupMap.putLong("repositoryID", group.getRepositoryID());
            groupMaps.add(groupMap);
        }
        valueMap.putSet("groups", groupMaps);
        Map<Long, Long> privMap = new HashMap<Long, Long>();
        for(Entry<Long, List<MTUserHeader.RepositoryPrivilege>> entry : privileges.entrySet())
            privMap.put(entry.getKey(), toValuePrivilege(entry.getValue()));
        valueMap.putMap("privileges", privMap);
        return valueMap;
    }

    /**
     * Identity is the user name alone, so any MTUserHeader with the same name is equal, whatever
     * its other fields. hashCode matches this.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof MTUserHeader)
        {
            MTUserHeader other = (MTUserHeader) obj;
            return getUserName().equals(other.getUserName());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getUserName().hashCode();
    }

    /**
     * A disabled user always reports no global ID, even when one was loaded.
     */
    public Optional<String> getGlobalID()
    {
        return isEnabled() ? Optional.ofNullable(globalID) : Optional.empty();
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    /**
     * Both parts are trimmed, and the separating space is added only when the last name is not
     * empty. Example: first " Ann", last "  " gives "Ann", while "Ann" and "Lee" give "Ann Lee".
     */
    public String getFullName()
    {
        String first = getFirstName().trim();
        String last = getLastName().trim();
        return first + (last.isEmpty() ? "" : " " + last);
    }

    public String getUUID()
    {
        return uuid;
    }

    public String getUserName()
    {
        return username;
    }

    /**
     * On a local store every user counts as admin. The stored flag only matters for remote stores.
     */
    public boolean isAdmin()
    {
        valueMap.assertFull();
        if(getStore().isLocal())
            return true;
        return admin;
    }
    
    public boolean isLoggedIn()
    {
        valueMap.assertFull();
        return loggedIn;
    }

    /**
     * True when any single repository grants all the requested privileges together; grants spread
     * across repositories do not add up. With no arguments it is true as soon as any repository
     * has an entry, even an empty one.
     */
    public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege... privileges)
    {
        if(isAdmin())
            return true;
        List<RepositoryPrivilege> list = Arrays.asList(privileges);
        for(List<RepositoryPrivilege> inRepo : this.privileges.values())
            if(inRepo.containsAll(list))
                return true;
        return false;
    }

    public boolean hasPrivileges(RepositoryPrivilege... privileges)
    {
        return hasPrivileges(getStore().getCurrentRepository(), privileges);
    }
    
    public boolean hasPrivileges(Collection<RepositoryPrivilege> privileges)
    {
        return hasPrivileges(getStore().getCurrentRepository(), privileges);
    }

    /**
     * A null repository is logged and treated as denied rather than throwing.
     */
    public boolean hasPrivileges(MTRepositoryHeader repository, RepositoryPrivilege... privileges)
    {
        if(repository == null)
        {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "repository is null, can not check privileges");
            return false;
        }
        return hasPrivileges(repository, Arrays.asList(privileges));
    }

    /**
     * Checks run in order: local store, admin, then the per-repository list. An empty request
     * still returns false when the repository has no entry, because of the null check, but true
     * when an entry exists.
     */
    public boolean hasPrivileges(MTRepositoryHeader repository, Collection<RepositoryPrivilege> privileges)
    {
        valueMap.assertFull();
        if(getStore().isLocal())
            return true;
        if(isAdmin())
            return true;
        List<RepositoryPrivilege> list = this.privileges.get(repository.getID());
        return list != null && list.containsAll(privileges);
    }

    /**
     * A full instance returns itself. Otherwise the user is fetched again by user name and a new
     * full instance is returned, or null when the server returns no match.
     */
    public MTUser expand() throws MTAccessException
    {
        if(valueMap.isFull())
            return this;
        try {
            List<ValueMap> result = service(UserService.class).getUsers(idList(getUserName()));
            return result.isEmpty() ? null : new MTUserImpl(getStore(), result.get(0));
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error expanding user with username=" + getUserName(), e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void remove() throws MTAccessException
    {
        try {
            service(UserService.class).removeUser(getUserName());
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error removing user " + getUserName(), e);
        }
    }

    /**
     * Order matters: the map is sent first, and only then are the "new" flag and the pending
     * privilege change sets cleared. A failed save therefore keeps them for a retry.
     */
    public void save() throws MTAccessException
    {
        valueMap.assertFull();
        try {
            service(UserService.class).saveUser(toValueMap());
            valueMap.putBoolean("new", false);
            valueMap.remove("addedPrivileges");
            valueMap.remove("removedPrivileges");
            // When the saved user is the session's current user, the store's current user is
            // replaced with this instance. On a remote store a changed password hash is also
            // pushed to the server connection, which is reached directly or through a repository
            // connection.
            if(equals(getStore().getCurrentUser()))
            {
                getStore().setCurrentUser(this);
                //update the connection password if the store is remote
                if(getStore().isRemote() && !Arrays.equals(oldPass, md5Pass))
                {
                    ServerDataSourceConnection serverConnection = null;
                    MTConnection conn = getStore().getConnection();
                    if(conn instanceof ServerDataSourceConnection)
                        serverConnection = (ServerDataSourceConnection) conn;
                    else if(conn instanceof ServerRepositoryConnection)
                        serverConnection = ((ServerRepositoryConnection)conn).getServerConnection();
                    if(serverConnection != null)
                        serverConnection.setPassword(newPass);
                }
            }
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error saving user:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }

        // After saving the current user, the session's current group is reset to the expanded
        // default group of the current repository, if one is set.
        if(equals(getStore().getCurrentUser()))
        {
            if(getStore().getCurrentRepository() != null)
            {
                MTGroupHeader group = getDefaultGroup(getStore().getCurrentRepository().getID());
                if(group != null)
                {
                    getStore().setCurrentGroup(group.expand());
                }
            }
        }
    }

    public void setFirstName(String firstName)
    {
        // The value is validated before assertFull, so invalid input is rejected even on a header
        // instance.
        firstName = validate(firstName);
        valueMap.assertFull();
        this.firstName = firstName;
    }

    public void setLastName(String lastName)
    {
        lastName = validate(lastName);
        valueMap.assertFull();
        this.lastName = lastName;
    }
    
    /**
     * Scans all memberships and keeps those whose repository ID matches. An unknown ID gives an
     * empty set, and a header instance always gives an empty set.
     */
    public Set<MTGroupHeader> getGroups(long repoID)
    {
        Set<MTGroupHeader> result = new HashSet<MTGroupHeader>();
        for(MTGroupHeader group : groups)
            if(group.getRepositoryID() == repoID)
                result.add(group);
        return result;
    }

    @Override
    public ValueMap getBulkSaveValueMap()
    {
        return toValueMap();
    }

    @Override
    public void postBulkSave(BulkOperationResult result)
    {
        
    }

    /**
     * Updates the granted list, ignoring duplicates, and records the change. For a normal
     * privilege, adding cancels a pending removal or else logs an addition. For an inverted one,
     * granting clears a bit, so it cancels a pending addition or logs a removal. Example: adding
     * PUBLISH on a fresh instance puts PUBLISH's bit into the removed set.
     */
    public void addPrivilege(MTRepository repository, RepositoryPrivilege priv)
    {
        List<RepositoryPrivilege> privs = privileges.get(repository.getID());
        if(privs == null)
        {
            privs = new ArrayList<RepositoryPrivilege>();
            privileges.put(repository.getID(), privs);
        }
        if(!privs.contains(priv))
            privs.add(priv);

        if(INVERTED_PRIVILEGES.contains(priv))
        {
            if(getAddedPrivileges(repository).contains(priv.bit()))
            {
                getAddedPrivileges(repository).remove(priv.bit());
            }
            else getRemovedPrivileges(repository).add(priv.bit());
        }
        else
        {
            if(getRemovedPrivileges(repository).contains(priv.bit()))
            {
                getRemovedPrivileges(repository).remove(priv.bit());
            }
            else getAddedPrivileges(repository).add(priv.bit());
        }
    }

    /**
     * Mirror of addPrivilege. For a normal privilege, removing cancels a pending addition or logs
     * a removal. For an inverted one, revoking sets its bit, so it cancels a pending removal or
     * logs an addition.
     */
    public void removePrivilege(MTRepository repository, RepositoryPrivilege priv)
    {
        List<RepositoryPrivilege> privs = privileges.get(repository.getID());
        if(privs != null)
            privs.remove(priv);

        if(INVERTED_PRIVILEGES.contains(priv))
        {
            if(getRemovedPrivileges(repository).contains(priv.bit()))
            {
                getRemovedPrivileges(repository).remove(priv.bit());
            }
            else getAddedPrivileges(repository).add(priv.bit());
        }
        else
        {
            if(getAddedPrivileges(repository).contains(priv.bit()))
            {
                getAddedPrivileges(repository).remove(priv.bit());
            }
            else getRemovedPrivileges(repository).add(priv.bit());
        }
    }

    public void setEnabled(boolean enabled)
    {
        valueMap.assertFull();
        this.enabled = enabled;
    }
    
    /**
     * Stores the MD5 digest of the password's UTF-8 bytes, which makes md5Pass differ from oldPass
     * so the next toValueMap sends it. The plain text is kept for the connection update in save.
     */
    public void setPassword(char[] password)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md5Pass = md.digest(new String(password).getBytes("UTF-8"));
            newPass = new String(password);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("No provider has support for MD5", ex);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UTF-8 not found, go figure");
        }
    }

    public void setAdmin(boolean admin)
    {
        this.admin = admin;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setDefaultPermissions(MTPermissions permissions, long repositoryID)
    {
        valueMap.assertFull();
        // Packs the six flags into bits: owner read 1, owner write 2, group read 4, group write 8,
        // all read 16, all write 32. Example: owner read and write plus all read gives 1 + 2 + 16
        // = 19.
        int perms = (permissions.isOwnerRead() ? 1 : 0);
        perms += (permissions.isOwnerWrite() ? 1 : 0) * 2;
        perms += (permissions.isGroupRead() ? 1 : 0) * 4;
        perms += (permissions.isGroupWrite() ? 1 : 0) * 8;
        perms += (permissions.isAllRead() ? 1 : 0) * 16;
        perms += (permissions.isAllWrite() ? 1 : 0) * 32;
        defaultPermissions.put(repositoryID, perms);
    }

    public MTGroupHeader getDefaultGroup(long repositoryID)
    {
        valueMap.assertFull();
        return defaultGroups.get(repositoryID);
    }
    
    public void setDefaultGroup(MTGroupHeader defaultGroup, long repositoryID)
    {
        valueMap.assertFull();
        // The group must be an MTGroupImpl, because toValueMap serialises default groups through
        // MTGroupImpl.toValueMap. Any other implementation fails the cast.
        defaultGroups.put(repositoryID, (MTGroupImpl) defaultGroup);
    }

    /**
     * Returns null when no permissions were set for the repository. Unlike the setter, it does not
     * require a full map.
     */
    public MTPermissions getDefaultPermissions(long repositoryID)
    {
        Integer perm = defaultPermissions.get(repositoryID);
        if(perm == null)
            return null;
        return new MTPermissionsImpl(perm);
    }

    /**
     * Decodes a stored mask. Normal privileges are granted when their bit is set, inverted ones
     * when their bit is clear. So a mask of 0 grants every inverted privilege and nothing else.
     */
    public static List<RepositoryPrivilege> parsePrivileges(long value)
    {
        List<RepositoryPrivilege> list = new ArrayList<RepositoryPrivilege>();
        for(RepositoryPrivilege priv : RepositoryPrivilege.values())
        {
            if(INVERTED_PRIVILEGES.contains(priv))
            {
                if((value & priv.bit()) == 0)
                    list.add(priv);
            }
            else
            {
                if((value & priv.bit()) != 0)
                    list.add(priv);
            }
        }
        return list;
    }

    /**
     * Starts from all inverted bits set, meaning none granted, then XORs each listed privilege.
     * That clears the bit of a granted inverted privilege and sets the bit of a granted normal
     * one. Example: [PUBLISH] leaves only the other three inverted bits set. The result
     * round-trips through parsePrivileges.
     */
    public static long toValuePrivilege(List<RepositoryPrivilege> privList)
    {
        long result = 0;
        for(RepositoryPrivilege priv : INVERTED_PRIVILEGES)
            result |= priv.bit();
        for(RepositoryPrivilege priv : privList)
            result ^= priv.bit();
        return result;
    }

    /**
     * Server privileges use plain bits: set means granted, with no inversion.
     */
    private List<ServerPrivilege> parseServerPrivileges(long value)
    {
        List<ServerPrivilege> list = new ArrayList<ServerPrivilege>();
        for(ServerPrivilege priv : ServerPrivilege.values())
        {
            if((value & priv.bit()) != 0)
                list.add(priv);
        }
        return list;
    }

    private long toValueServerPrivilege(List<ServerPrivilege> privList)
    {
        long result = 0;

        for(ServerPrivilege priv : privList)
        {
            result |= priv.bit();
        }
        return result;
    }
    
    /**
     * Lazily creates the per-repository set inside the ValueMap, so pending changes travel with
     * the saved map. Both this and getRemovedPrivileges return the live set, and callers change it
     * in place.
     */
    private Set<Long> getAddedPrivileges(MTRepository repository)
    {
        Map<Long, Set<Long>> map = valueMap.getMap("addedPrivileges");
        if(map == null)
        {
            map = new HashMap<Long, Set<Long>>();
            valueMap.putMap("addedPrivileges", map);
        }
        Set<Long> set = map.get(repository.getID());
        if(set == null)
        {
            set = new HashSet<Long>();
            map.put(repository.getID(), set);
        }
        return set;
    }

    private Set<Long> getRemovedPrivileges(MTRepository repository)
    {
        Map<Long, Set<Long>> map = valueMap.getMap("removedPrivileges");
        if(map == null)
        {
            map = new HashMap<Long, Set<Long>>();
            valueMap.putMap("removedPrivileges", map);
        }
        Set<Long> set = map.get(repository.getID());
        if(set == null)
        {
            set = new HashSet<Long>();
            map.put(repository.getID(), set);
        }
        return set;
    }

    public void addPrivilege(ServerPrivilege priv)
    {
        if(!serverPrivileges.contains(priv))
            serverPrivileges.add(priv);
    }

    public void removePrivilege(ServerPrivilege priv)
    {
        serverPrivileges.remove(priv);
    }
    
    /**
     * The request is copied first so removing admin privileges does not change the caller's
     * collection. Admins are excused only from privileges flagged isAdminPrivilege. Example: an
     * admin asking only for admin privileges ends with an empty request and gets true.
     */
    public boolean hasServerPrivileges(Collection<ServerPrivilege> privileges)
    {
        valueMap.assertFull();
        if(getStore().isLocal())
            return true;
        privileges = new ArrayList<ServerPrivilege>(privileges);
        if(isAdmin())
        {
            for(ServerPrivilege p : ServerPrivilege.values())
            {
                if(p.isAdminPrivilege())
                    privileges.remove(p);
            }
        }
        return privileges.isEmpty() || (serverPrivileges != null && serverPrivileges.containsAll(privileges));
    }

    public boolean hasServerPrivileges(ServerPrivilege... privileges)
    {
        return hasServerPrivileges(Arrays.asList(privileges));
    }
}
