// Stand-in for the repository server's user service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

/** Changing users, groups and roles is for administrators; users may save themselves. */
class UserServiceImpl extends Base implements UserService {

    UserServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getUsers(List<String> usernames) {
        return users(usernames, true);
    }

    @Override
    public List<ValueMap> getUserHeaders(List<String> usernames) {
        return users(usernames, false);
    }

    private List<ValueMap> users(Collection<String> usernames, boolean full) {
        List<ValueMap> result = new ArrayList<>();
        for (String name : usernames) {
            ValueMap vm = user(name, full);
            if (vm != null) {
                result.add(vm);
            }
        }
        return result;
    }

    @Override
    public List<String> getUserNames(boolean includeDisabled) {
        return db.strings("SELECT username FROM users" + (includeDisabled ? "" : " WHERE enabled = 1") + " ORDER BY username");
    }

    @Override
    public void saveUser(ValueMap vm) {
        String username = vm.getString("username");
        if (!username.equals(username()) && !isAdmin()) {
            throw new AccessDeniedException("Only administrators may change other users");
        }
        db.tx(() -> {
            ValueMap kept = vm.clone();
            for (String key : new String[]{"id", "username", "uuid", "firstName", "lastName", "admin", "enabled", "loggedIn",
                    "serverPrivileges", "globally_unique_user_identifier", "defaultGroups", "defaultPermissions", "groups", "name",
                    "repositoryDefault", "repositoryID"}) {
                kept.remove(key);
            }
            for (String key : Table.NOT_KEPT) {
                kept.remove(key);
            }
            Object[] params = {vm.getString("uuid"), vm.getString("firstName"),
                    vm.getString("lastName"), flag(vm.get("admin")), vm.get("enabled") == null || flag(vm.get("enabled")),
                    vm.getLong("serverPrivileges") == null ? 0L : vm.getLong("serverPrivileges"), Db.ser(kept), username};
            if (db.update("UPDATE users SET uuid = COALESCE(?, uuid), first_name = ?, last_name = ?, admin = ?, enabled = ?, server_privileges = ?, vm = ? WHERE username = ?", params) == 0) {
                params[0] = params[0] == null ? Db.uuid() : params[0];
                db.insert("INSERT INTO users (uuid, first_name, last_name, admin, enabled, server_privileges, vm, username) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", params);
            }
            if (vm.getString("globally_unique_user_identifier") != null) {
                setGlobalID(username, vm.getString("globally_unique_user_identifier"));
            }
            if (vm.getByteArray("password") != null) {
                db.update("UPDATE users SET password = ? WHERE username = ?", vm.getByteArray("password"), username);
            }
            Map<?, ?> permissions = vm.getMap("defaultPermissions");
            if (permissions != null) {
                for (Map.Entry<?, ?> e : permissions.entrySet()) {
                    member(id(e.getKey()), username);
                    db.update("UPDATE repository_user SET default_permissions = ? WHERE fk_repository = ? AND username = ?", e.getValue(), id(e.getKey()), username);
                }
            }
            Map<?, ?> groups = vm.getMap("defaultGroups");
            if (groups != null) {
                for (Map.Entry<?, ?> e : groups.entrySet()) {
                    long group = id(((ValueMap) e.getValue()).get("id"));
                    member(id(e.getKey()), username);
                    db.update("UPDATE repository_user SET fk_default_group = ? WHERE fk_repository = ? AND username = ?", group, id(e.getKey()), username);
                    addToGroup(group, username);
                }
            }
            return null;
        });
    }

    /** Makes the user a member of the repository. */
    private void member(long repositoryID, String username) {
        if (db.value("SELECT 1 FROM repository_user WHERE fk_repository = ? AND username = ?", repositoryID, username) == null) {
            db.update("INSERT INTO repository_user (fk_repository, username) VALUES (?, ?)", repositoryID, username);
        }
    }

    private void addToGroup(long group, String username) {
        if (db.value("SELECT 1 FROM group_member WHERE fk_group = ? AND username = ?", group, username) == null) {
            db.update("INSERT INTO group_member (fk_group, username) VALUES (?, ?)", group, username);
        }
    }

    @Override
    public void removeUser(String username) {
        requireAdmin();
        db.tx(() -> {
            for (String table : new String[]{"users", "group_member", "role_member", "repository_user"}) {
                db.update("DELETE FROM " + table + " WHERE username = ?", username);
            }
            return null;
        });
    }

    @Override
    public void addUserToRepository(long repositoryID, String username) {
        db.tx(() -> {
            Long group = db.longValue("SELECT MIN(id) FROM user_group WHERE fk_repository = ? AND repository_default = 1", repositoryID);
            if (group == null) {
                group = Table.GROUP.save(db, Db.map("GroupEntity", "uuid", Db.uuid(), "repositoryID", repositoryID, "name", "Everyone", "repositoryDefault", true));
            }
            member(repositoryID, username);
            addToGroup(group, username);
            db.update("UPDATE repository_user SET fk_default_group = ? WHERE fk_repository = ? AND username = ? AND fk_default_group IS NULL", group, repositoryID, username);
            return null;
        });
    }

    @Override
    public void setGlobalID(String username, String globalID) {
        db.update("UPDATE users SET global_id = ? WHERE username = ?", globalID, username);
    }

    @Override
    public List<ValueMap> getGroups(long repositoryID) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : Table.GROUP.ids(db, "fk_repository = ?", repositoryID)) {
            result.add(group(id));
        }
        return result;
    }

    @Override
    public Long saveGroup(ValueMap group) {
        requireAdmin();
        return saveMembers(Table.GROUP, "group_member", "fk_group", group);
    }

    private long saveMembers(Table table, String members, String fk, ValueMap vm) {
        return db.tx(() -> {
            long id = table.save(db, vm);
            Collection<?> added = vm.getSet("addedUsers");
            Collection<?> removed = vm.getSet("removedUsers");
            for (Object user : removed == null ? List.of() : removed) {
                db.update("DELETE FROM " + members + " WHERE " + fk + " = ? AND username = ?", id, user);
            }
            for (Object user : added == null ? List.of() : added) {
                db.update("DELETE FROM " + members + " WHERE " + fk + " = ? AND username = ?", id, user);
                db.update("INSERT INTO " + members + " (" + fk + ", username) VALUES (?, ?)", id, user);
            }
            return id;
        });
    }

    @Override
    public void removeGroup(long id) {
        requireAdmin();
        db.tx(() -> {
            Table.GROUP.remove(db, List.of(id));
            db.update("DELETE FROM group_member WHERE fk_group = ?", id);
            return db.update("UPDATE repository_user SET fk_default_group = NULL WHERE fk_default_group = ?", id);
        });
    }

    @Override
    public List<ValueMap> getUserHeadersInGroup(long groupID) {
        return users(db.strings("SELECT username FROM group_member WHERE fk_group = ? ORDER BY username", groupID), false);
    }

    @Override
    public Long saveRole(ValueMap role) {
        requireAdmin();
        return saveMembers(Table.ROLE, "role_member", "fk_role", role);
    }

    @Override
    public void removeRole(long id) {
        requireAdmin();
        Table.ROLE.remove(db, List.of(id));
        db.update("DELETE FROM role_member WHERE fk_role = ?", id);
    }

    @Override
    public List<ValueMap> getUserHeadersInRole(long roleID) {
        return users(db.strings("SELECT username FROM role_member WHERE fk_role = ? ORDER BY username", roleID), false);
    }
}
