// Stand-in for the repository server's service layer: what several services share (users, locks, entity reads and saves).
package se.pelrabex.mt.server.impl;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Base of the service implementations: each service object serves one session. Entity maps read
 * here are completed with what other tables hold (users, groups, attributes, revision log,
 * history path, breakdowns, lock state).
 */
abstract class Base {

    final Session session;
    final Db db;

    Base(Session session) {
        this.session = session;
        this.db = session.db;
    }

    // ---- users and groups

    /** The user's map, or null. Full maps also carry the default groups, permissions and groups. */
    ValueMap user(String username, boolean full) {
        Object[] r = username == null ? null : db.row("SELECT id, uuid, first_name, last_name, admin, enabled, global_id, server_privileges, vm FROM users WHERE username = ?", username);
        if (r == null) {
            return null;
        }
        ValueMap vm = r[8] == null ? new ValueMap(ValueMap.Type.FULL, "UserEntity") : (ValueMap) Db.de(r[8]);
        vm.setType(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER);
        vm.putLong("id", ((Number) r[0]).longValue());
        vm.putString("username", username);
        vm.putString("uuid", (String) r[1]);
        vm.putString("firstName", (String) r[2]);
        vm.putString("lastName", (String) r[3]);
        vm.putBoolean("admin", flag(r[4]));
        vm.putBoolean("enabled", flag(r[5]));
        vm.putString("globally_unique_user_identifier", (String) r[6]);
        vm.putLong("serverPrivileges", r[7] == null ? 0L : ((Number) r[7]).longValue());
        vm.putBoolean("loggedIn", db.loggedIn.contains(username));
        if (vm.getMap("privileges") == null) {
            vm.putMap("privileges", new HashMap<>());
        }
        Map<Long, ValueMap> defaultGroups = new HashMap<>();
        Map<Long, Integer> defaultPermissions = new HashMap<>();
        for (Object[] ru : db.rows("SELECT fk_repository, fk_default_group, default_permissions FROM repository_user WHERE username = ?", username)) {
            long repo = ((Number) ru[0]).longValue();
            ValueMap group = ru[1] == null ? null : group(((Number) ru[1]).longValue());
            if (group != null) {
                defaultGroups.put(repo, group);
            }
            defaultPermissions.put(repo, ru[2] == null ? 31 : ((Number) ru[2]).intValue());
        }
        vm.putMap("defaultGroups", defaultGroups);
        vm.putMap("defaultPermissions", defaultPermissions);
        Set<ValueMap> groups = new HashSet<>();
        for (Long g : db.ids("SELECT fk_group FROM group_member WHERE username = ? ORDER BY fk_group", username)) {
            ValueMap group = group(g);
            if (group != null) {
                group.setType(ValueMap.Type.HEADER);
                groups.add(group);
            }
        }
        vm.putSet("groups", groups);
        return vm;
    }

    ValueMap group(long id) {
        ValueMap vm = Table.GROUP.load(db, id);
        if (vm != null) {
            Object[] r = db.row("SELECT uuid, fk_repository, name, repository_default FROM user_group WHERE id = ?", id);
            vm.putString("uuid", (String) r[0]);
            vm.putLong("repositoryID", r[1] == null ? 0L : ((Number) r[1]).longValue());
            vm.putString("name", (String) r[2]);
            vm.putBoolean("repositoryDefault", flag(r[3]));
        }
        return vm;
    }

    String username() {
        return session.username();
    }

    ValueMap me() {
        return user(username(), false);
    }

    boolean isAdmin() {
        return session.isLocal() || flag(db.value("SELECT admin FROM users WHERE username = ?", username()));
    }

    void requireAdmin() {
        if (!isAdmin()) {
            throw new AccessDeniedException(username() + " is not an administrator");
        }
    }

    String fullName(String username) {
        Object[] r = username == null ? null : db.row("SELECT first_name, last_name FROM users WHERE username = ?", username);
        return r == null ? username : ((r[0] == null ? "" : r[0] + " ") + (r[1] == null ? "" : r[1])).trim();
    }

    static boolean flag(Object o) {
        return o instanceof Boolean ? (Boolean) o : o instanceof Number && ((Number) o).intValue() != 0;
    }

    static long id(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    // ---- locks and out-of-date checks

    static String key(Table t, long id) {
        return t.entity + ":" + id;
    }

    Map<Long, String> titles(Table t, long id) {
        Map<Long, String> titles = new HashMap<>();
        if (t.langTable != null) {
            for (Object[] r : db.rows("SELECT fk_language, title FROM " + t.langTable + " WHERE " + t.langFk + " = ?", id)) {
                titles.put(id(r[0]), (String) r[1]);
            }
        }
        return titles;
    }

    boolean lockedByOther(Table t, long id) {
        synchronized (db) {
            Session holder = db.locks.get(key(t, id));
            return holder != null && !holder.id.equals(session.id);
        }
    }

    /**
     * Refuses a change of an entity that another session has locked, or that another session (or,
     * after a restart, another user) changed after the caller's last-seen date.
     */
    void checkWritable(Table t, long id, Date lastSeen) {
        synchronized (db) {
            Session holder = db.locks.get(key(t, id));
            if (holder != null && !holder.id.equals(session.id)) {
                String user = holder.username();
                throw new LockException(user, fullName(user), titles(t, id), id, t == Table.MODEL);
            }
            if (lastSeen != null) {
                boolean people = t == Table.MODEL || t == Table.SYMBOL || t == Table.DOCUMENT;
                Object[] r = db.row("SELECT last_modified, " + (people ? "last_modified_by" : "NULL") + " FROM " + t.name + " WHERE " + t.idCol + " = ?", id);
                if (r != null && r[0] != null && ((Date) r[0]).getTime() > lastSeen.getTime()) {
                    String writer = db.lastWriter.get(key(t, id));
                    String by = (String) r[1];
                    if (writer != null ? !writer.equals(session.id) : by != null && !by.equals(username())) {
                        throw new OutOfDateException(by, fullName(by), titles(t, id), id, t == Table.MODEL);
                    }
                }
            }
        }
    }

    void wrote(Table t, long id) {
        synchronized (db) {
            db.lastWriter.put(key(t, id), session.id);
        }
        session.wrote(key(t, id));
    }

    /** Locks for this session, or throws as checkWritable does. */
    void lock(Table t, long id, Date lastSeen) {
        synchronized (db) {
            checkWritable(t, id, lastSeen);
            db.locks.put(key(t, id), session);
        }
    }

    void unlock(Table t, long id) {
        synchronized (db) {
            if (!lockedByOther(t, id)) {
                db.locks.remove(key(t, id));
            }
        }
    }

    // ---- reading entities

    /** Replaces stored user and group maps by current ones and puts the users' and group's names. */
    void complete(ValueMap vm) {
        for (String key : new String[]{"owner", "createdBy", "lastModifiedBy"}) {
            Object u = vm.get(key);
            ValueMap current = u instanceof ValueMap ? user(((ValueMap) u).getString("username"), false) : null;
            if (current != null) {
                vm.putValueMap(key, current);
            }
        }
        // A vertex's "owner" is whether it owns its symbol, not a user.
        ValueMap owner = vm.get("owner") instanceof ValueMap ? vm.getValueMap("owner") : null;
        ValueMap modifier = vm.getValueMap("lastModifiedBy");
        vm.putString("ownerName", owner == null ? null : fullName(owner.getString("username")));
        vm.putString("lastModifiedByName", modifier == null ? null : fullName(modifier.getString("username")));
        if (vm.get("group") instanceof ValueMap) {
            ValueMap group = group(id(vm.getValueMap("group").get("id")));
            if (group != null) {
                vm.putValueMap("group", group);
            }
            vm.putString("groupTitle", vm.getValueMap("group").getString("name"));
        }
    }

    ValueMap symbol(long id) {
        ValueMap vm = Table.SYMBOL.load(db, id);
        if (vm == null) {
            return null;
        }
        complete(vm);
        vm.putList("breakDownModelUUIDs", db.strings("SELECT model_uuid FROM symbol_breakdown WHERE fk_symbol = ?", id));
        vm.putList("attributes", descriptions("fk_symbol", id));
        vm.putList("revisionLog", revisionLog("SymbolEntity", id));
        vm.putBoolean("lockedForEditing", lockedByOther(Table.SYMBOL, id));
        vm.putBoolean("hasPluginData", db.value("SELECT 1 FROM plugin_data WHERE fk_symbol = ?", id) != null);
        vm.putLong("ownerVertexID", db.longValue("SELECT MIN(id) FROM vertex WHERE fk_symbol = ? AND do_owner = 1", id));
        return vm;
    }

    ValueMap model(long id) {
        ValueMap vm = Table.MODEL.load(db, id);
        if (vm == null) {
            return null;
        }
        complete(vm);
        vm.putList("attributes", descriptions("fk_model", id));
        vm.putList("revisionLog", revisionLog("ChartModelEntity", id));
        vm.putBoolean("lockedForEditing", lockedByOther(Table.MODEL, id));
        return vm;
    }

    ValueMap vertex(long id) {
        ValueMap vm = Table.VERTEX.load(db, id);
        if (vm == null) {
            return null;
        }
        complete(vm);
        Object[] r = db.row("SELECT fk_symbol, fk_layer, do_owner, fk_model FROM vertex WHERE id = ?", id);
        vm.putBoolean("owner", flag(r[2]));
        vm.putLong("modelID", id(r[3]));
        ValueMap symbol = r[0] == null ? null : symbol(id(r[0]));
        if (symbol != null) {
            vm.putValueMap("symbol", symbol);
            vm.putLong("symbolID", id(r[0]));
            vm.putString("symbolUUID", symbol.getString("uuid"));
            vm.putString("symbolType", symbol.getString("objectType"));
            vm.putString("symbolVariant", symbol.getString("alternativeSymbol"));
        }
        vm.putLong("fk_layer", r[1] == null ? null : id(r[1]));
        vm.putValueMap("layer", r[1] == null ? null : Table.LAYER.load(db, id(r[1])));
        return vm;
    }

    List<ValueMap> descriptions(String fk, long id) {
        List<ValueMap> result = new ArrayList<>();
        for (Long d : db.ids("SELECT id FROM description WHERE " + fk + " = ? ORDER BY id", id)) {
            result.add(description(d));
        }
        return result;
    }

    ValueMap description(long id) {
        ValueMap vm = Table.DESCRIPTION.load(db, id);
        if (vm != null) {
            Long type = db.longValue("SELECT fk_description_type FROM description WHERE id = ?", id);
            ValueMap typeVM = type == null ? null : Table.DESCRIPTION_TYPE.load(db, type);
            if (typeVM != null) {
                vm.putValueMap("descriptionType", typeVM);
                vm.putString("descriptionTypeUUID", typeVM.getString("uuid"));
            }
        }
        return vm;
    }

    List<ValueMap> revisionLog(String entityType, long id) {
        List<ValueMap> result = new ArrayList<>();
        for (Long log : db.ids("SELECT id FROM revision_log WHERE entity_type = ? AND fk_entity = ? ORDER BY id", entityType, id)) {
            result.add(logEntry(log));
        }
        return result;
    }

    ValueMap logEntry(long id) {
        Object[] r = db.row("SELECT reason, message, created, is_new_revision, revision_number, parent_revision, username, fk_trigger FROM revision_log WHERE id = ?", id);
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "RevisionLogEntity");
        vm.putLong("id", id);
        vm.putString("reason", (String) r[0]);
        vm.putString("message", (String) r[1]);
        vm.putDate("timestamp", (Date) r[2]);
        vm.putBoolean("isNewRevision", flag(r[3]));
        vm.putInteger("revisionNumber", r[4] == null ? null : ((Number) r[4]).intValue());
        vm.putInteger("parentRevision", r[5] == null ? null : ((Number) r[5]).intValue());
        vm.putValueMap("user", user((String) r[6], false));
        vm.putValueMap("trigger", r[7] == null ? null : logEntry(id(r[7])));
        return vm;
    }

    // ---- saving entities

    /** The ID given on the map, or the ID of the workspace's entity with the map's UUID. */
    long resolve(Table t, Object id, String uuid, long workspaceID) {
        if (id(id) > 0 || uuid == null) {
            return id(id);
        }
        String member = t == Table.SYMBOL ? "snapshot_symbol s WHERE s.fk_symbol = e.id" : t == Table.MODEL ? "snapshot_model s WHERE s.fk_model = e.model_id" : null;
        Long found = member == null ? db.longValue("SELECT MAX(" + t.idCol + ") FROM " + t.name + " WHERE uuid = ?", uuid)
                : db.longValue("SELECT MAX(e." + t.idCol + ") FROM " + t.name + " e, " + member + " AND s.fk_snapshot = ? AND e.uuid = ?", workspaceID, uuid);
        return found == null ? 0 : found;
    }

    /** Stamps created, last modified and the users on a model or symbol map before it is stored. */
    private boolean stamp(Table t, ValueMap vm, long workspaceID) {
        long id = id(vm.get("id"));
        boolean isNew = id <= 0 || !t.exists(db, id);
        if (!isNew) {
            checkWritable(t, id, vm.getLastSeenDate());
        }
        Date now = new Date();
        ValueMap me = me();
        if (isNew) {
            vm.remove("id");
            vm.putDate("created", vm.getDate("overrideCreated") != null ? vm.getDate("overrideCreated") : now);
            vm.putInteger("revision", vm.getInteger("revision") == null ? Integer.valueOf(0) : vm.getInteger("revision"));
            if (vm.get("revisionLocked") == null) {
                vm.putBoolean("revisionLocked", false);
            }
            if (vm.get("repositoryID") == null) {
                vm.putLong("repositoryID", db.longValue("SELECT fk_repository FROM snapshot WHERE id = ?", workspaceID));
            }
            for (String key : new String[]{"owner", "createdBy"}) {
                if (vm.get(key) == null && me != null) {
                    vm.putValueMap(key, me);
                }
            }
            if (vm.get("group") == null) {
                Long group = db.longValue("SELECT fk_default_group FROM repository_user WHERE fk_repository = ? AND username = ?", vm.get("repositoryID"), username());
                vm.putValueMap("group", group == null ? null : group(group));
            }
        } else if (vm.getDate("overrideCreated") != null) {
            vm.putDate("created", vm.getDate("overrideCreated"));
        }
        vm.putDate("lastModified", vm.getDate("overrideLastModified") != null ? vm.getDate("overrideLastModified") : now);
        if (vm.get("lastModifiedBy") == null && me != null) {
            vm.putValueMap("lastModifiedBy", me);
        }
        return isNew;
    }

    long saveSymbol(long workspaceID, ValueMap vm) {
        boolean isNew = stamp(Table.SYMBOL, vm, workspaceID);
        long id = Table.SYMBOL.save(db, vm);
        if (isNew && workspaceID > 0) {
            db.update("INSERT INTO snapshot_symbol (fk_snapshot, fk_symbol, uuid) VALUES (?, ?, ?)", workspaceID, id, vm.getString("uuid"));
        }
        List breakdowns = vm.getList("newBreakDownModelUUIDs") != null ? vm.getList("newBreakDownModelUUIDs")
                : isNew ? vm.getList("breakDownModelUUIDs") : null;
        if (breakdowns != null) {
            db.update("DELETE FROM symbol_breakdown WHERE fk_symbol = ?", id);
            for (Object uuid : breakdowns) {
                db.update("INSERT INTO symbol_breakdown (fk_symbol, model_uuid) VALUES (?, ?)", id, uuid);
            }
        }
        Map<?, ?> updated = vm.getMap("updatedAttributes");
        if (updated != null) {
            for (Object d : updated.values()) {
                ValueMap attribute = (ValueMap) d;
                attribute.putLong("symbolId", id);
                saveDescription(attribute, vm.getLong("repositoryID"), "fk_symbol", id);
            }
        }
        List removed = vm.getList("removedAttributes");
        if (removed != null) {
            Table.DESCRIPTION.remove(db, (List<Long>) removed);
        }
        List operations = vm.getList("documentOperations");
        if (operations != null) {
            for (Object o : operations) {
                CollectionOperation op = (CollectionOperation) o;
                db.update("DELETE FROM symbol_document WHERE fk_symbol = ? AND fk_document = ?", id, op.getID());
                if (op.isAdd()) {
                    db.update("INSERT INTO symbol_document (fk_symbol, fk_document) VALUES (?, ?)", id, op.getID());
                }
            }
        }
        Map<?, ?> bounds = vm.getMap("languageBoundsMap");
        if (bounds != null) {
            for (Map.Entry<?, ?> e : bounds.entrySet()) {
                ValueMap v = new ValueMap(ValueMap.Type.EDIT, "VertexEntity");
                v.putLong("id", id(e.getKey()));
                v.putMap("labelBounds", (Map) e.getValue());
                if (Table.VERTEX.exists(db, id(e.getKey()))) {
                    Table.VERTEX.save(db, v);
                }
            }
        }
        saveProperties("fk_symbol", id, vm.getMap("properties"));
        wrote(Table.SYMBOL, id);
        return id;
    }

    long saveModel(long workspaceID, ValueMap vm) {
        boolean isNew = stamp(Table.MODEL, vm, workspaceID);
        long id = Table.MODEL.save(db, vm);
        if (isNew && workspaceID > 0) {
            db.update("INSERT INTO snapshot_model (fk_snapshot, fk_model) VALUES (?, ?)", workspaceID, id);
        }
        for (String role : new String[]{"approvers", "reviewers", "maintainers"}) {
            List people = vm.getList(role);
            if (people != null) {
                String name = role.substring(0, role.length() - 1).toUpperCase();
                db.update("DELETE FROM model_person WHERE fk_model = ? AND role = ?", id, name);
                for (Object p : people) {
                    db.update("INSERT INTO model_person (fk_model, role, username) VALUES (?, ?, ?)", id, name,
                            p instanceof ValueMap ? ((ValueMap) p).getString("username") : p);
                }
            }
        }
        Collection subscribers = (Collection) vm.get("subscribers");
        if (subscribers != null) {
            db.update("DELETE FROM model_subscriber WHERE fk_model = ?", id);
            for (Object s : subscribers) {
                db.update("INSERT INTO model_subscriber (fk_model, fk_subscriber) VALUES (?, ?)", id,
                        s instanceof ValueMap ? id(((ValueMap) s).get("ID")) : id(s));
            }
        }
        Map<?, ?> updated = vm.getMap("updatedAttributes");
        if (updated != null) {
            for (Object d : updated.values()) {
                ((ValueMap) d).putLong("modelId", id);
                saveDescription((ValueMap) d, vm.getLong("repositoryID"), "fk_model", id);
            }
        }
        if (vm.getList("removedAttributes") != null) {
            Table.DESCRIPTION.remove(db, (List<Long>) vm.getList("removedAttributes"));
        }
        saveProperties("fk_model", id, vm.getMap("properties"));
        wrote(Table.MODEL, id);
        return id;
    }

    /** Saves a description of a symbol or model; an unsaved one with the UUID of a stored one replaces it. */
    long saveDescription(ValueMap vm, Long repositoryID, String fk, long owner) {
        if (id(vm.get("id")) <= 0 && vm.getString("uuid") != null) {
            Long existing = db.longValue("SELECT id FROM description WHERE uuid = ? AND " + fk + " = ?", vm.getString("uuid"), owner);
            vm.putLong("id", existing);
        }
        ValueMap type = vm.getValueMap("descriptionType");
        long typeID = type == null ? 0 : id(type.get("id"));
        vm.putLong("descriptionTypeID", typeID > 0 ? Long.valueOf(typeID) : db.longValue("SELECT MAX(id) FROM description_type WHERE uuid = ?", vm.getString("descriptionTypeUUID")));
        if (vm.get("repositoryID") == null) {
            vm.putLong("repositoryID", repositoryID);
        }
        vm.remove("descriptionType");
        return Table.DESCRIPTION.save(db, vm);
    }

    /** Replaces the entity property rows from a "properties" map {provider: {name: value}}. */
    void saveProperties(String fk, long id, Map<?, ?> properties) {
        if (properties == null) {
            return;
        }
        Map<String, Object[]> old = new HashMap<>();
        for (Object[] r : db.rows("SELECT provider, name, uuid FROM entity_property WHERE " + fk + " = ?", id)) {
            old.put(r[0] + "\n" + r[1], r);
        }
        db.update("DELETE FROM entity_property WHERE " + fk + " = ?", id);
        for (Map.Entry<?, ?> p : properties.entrySet()) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) p.getValue()).entrySet()) {
                Object[] before = old.get(p.getKey() + "\n" + e.getKey());
                db.update("INSERT INTO entity_property (uuid, " + fk + ", provider, name, prop_value) VALUES (?, ?, ?, ?, ?)",
                        before == null ? Db.uuid() : before[2], id, p.getKey(), e.getKey(), e.getValue());
            }
        }
    }

    void saveHistory(String entityType, long id, ValueMap vm) {
        Table.history(db, entityType, id, vm);
    }

    /** Sets the model's last modified date and user, as a change of its content does. */
    void touchModel(long modelID) {
        ValueMap change = new ValueMap(ValueMap.Type.EDIT, "ChartModelEntity");
        change.putLong("id", modelID);
        change.putDate("lastModified", new Date());
        ValueMap me = me();
        if (me != null) {
            change.putValueMap("lastModifiedBy", me);
        }
        if (Table.MODEL.exists(db, modelID)) {
            Table.MODEL.save(db, change);
            wrote(Table.MODEL, modelID);
        }
    }

    long modelOf(ValueMap vm, long workspaceID) {
        return resolve(Table.MODEL, vm.get("modelID"), vm.getString("modelUUID"), workspaceID);
    }

    /** Saves a vertex; returns its ID and whether it owns its symbol. */
    Map.Entry<Long, Boolean> saveVertex(long workspaceID, ValueMap vm) {
        long model = modelOf(vm, workspaceID);
        vm.putLong("modelID", model);
        checkWritable(Table.MODEL, model, vm.getLastSeenDate());
        long symbol = resolve(Table.SYMBOL, vm.get("symbolID"), vm.getString("symbolUUID"), workspaceID);
        vm.putLong("symbolID", symbol);
        long id = id(vm.get("id"));
        boolean isNew = id <= 0 || !Table.VERTEX.exists(db, id);
        Boolean owner;
        if (vm.containsKey("updateOwner")) {
            owner = flag(vm.get("updateOwner"));
        } else if (isNew) {
            owner = !vm.containsKey("owner") ? ownerIn(workspaceID, symbol, 0) == null : flag(vm.get("owner"));
        } else {
            owner = flag(db.value("SELECT do_owner FROM vertex WHERE id = ?", id));
        }
        vm.putBoolean("owner", owner);
        id = Table.VERTEX.save(db, vm);
        if (owner) {
            Long other;
            while ((other = ownerIn(workspaceID, symbol, id)) != null) {
                setOwner(other, false);
            }
        }
        if (!flag(vm.get("doNotUpdateLastModified"))) {
            touchModel(model);
        }
        return new AbstractMap.SimpleEntry<>(id, owner);
    }

    /** The vertex other than "except" that owns the symbol in a model of the workspace. */
    Long ownerIn(long workspaceID, long symbolID, long except) {
        return db.longValue("SELECT MIN(v.id) FROM vertex v, snapshot_model sm WHERE sm.fk_snapshot = ? AND sm.fk_model = v.fk_model"
                + " AND v.fk_symbol = ? AND v.do_owner = 1 AND v.id <> ?", workspaceID, symbolID, except);
    }

    void setOwner(long vertexID, boolean owner) {
        ValueMap change = new ValueMap(ValueMap.Type.EDIT, "VertexEntity");
        change.putLong("id", vertexID);
        change.putBoolean("owner", owner);
        Table.VERTEX.save(db, change);
    }

    void removeVertex(long workspaceID, long id, boolean touch) {
        Object[] r = db.row("SELECT fk_model, fk_symbol, do_owner FROM vertex WHERE id = ?", id);
        if (r == null) {
            return;
        }
        checkWritable(Table.MODEL, id(r[0]), null);
        Table.VERTEX.remove(db, List.of(id));
        if (flag(r[2])) {
            Long next = db.longValue("SELECT MIN(v.id) FROM vertex v, snapshot_model sm WHERE sm.fk_snapshot = ? AND sm.fk_model = v.fk_model AND v.fk_symbol = ?",
                    workspaceID, id(r[1]));
            if (next != null) {
                setOwner(next, true);
            }
        }
        if (touch) {
            touchModel(id(r[0]));
        }
    }

    long saveEdge(long workspaceID, ValueMap vm) {
        long model = modelOf(vm, workspaceID);
        vm.putLong("modelID", model);
        checkWritable(Table.MODEL, model, vm.getLastSeenDate());
        for (String end : new String[]{"from", "to"}) {
            ValueMap v = vm.getValueMap(end + "Vertex");
            if (v != null && id(v.get("id")) <= 0) {
                v = v.clone();
                v.putLong("id", db.longValue("SELECT MAX(id) FROM vertex WHERE uuid = ? AND fk_model = ?", v.getString("uuid"), model));
                vm.putValueMap(end + "Vertex", v);
            }
            if (id(vm.get(end + "Symbol")) <= 0 && v != null) {
                vm.putLong(end + "Symbol", db.longValue("SELECT fk_symbol FROM vertex WHERE id = ?", id(v.get("id"))));
            }
        }
        long id = Table.EDGE.save(db, vm);
        List breakdowns = vm.getList("newBreakdownModelUUIDs") != null ? vm.getList("newBreakdownModelUUIDs") : vm.getList("breakdownModelUUIDs");
        if (breakdowns != null) {
            db.update("DELETE FROM edge_breakdown WHERE fk_edge = ?", id);
            for (Object uuid : breakdowns) {
                db.update("INSERT INTO edge_breakdown (fk_edge, model_uuid) VALUES (?, ?)", id, uuid);
            }
        }
        if (!flag(vm.get("doNotUpdateLastModified"))) {
            touchModel(model);
        }
        return id;
    }

    ValueMap edge(long id) {
        ValueMap vm = Table.EDGE.load(db, id);
        if (vm != null) {
            complete(vm);
            vm.putList("breakdownModelUUIDs", db.strings("SELECT model_uuid FROM edge_breakdown WHERE fk_edge = ?", id));
            Object[] r = db.row("SELECT fk_from_vertex, fk_to_vertex FROM edge WHERE id = ?", id);
            for (int i = 0; i < 2; i++) {
                ValueMap v = r[i] == null ? null : Table.VERTEX.load(db, id(r[i]));
                if (v != null) {
                    v.setType(ValueMap.Type.HEADER);
                    vm.putValueMap(i == 0 ? "fromVertex" : "toVertex", v);
                }
            }
        }
        return vm;
    }

    void removeEdge(long id, boolean touch) {
        Long model = db.longValue("SELECT fk_model FROM edge WHERE id = ?", id);
        if (model != null) {
            checkWritable(Table.MODEL, model, null);
            Table.EDGE.remove(db, List.of(id));
            db.update("DELETE FROM edge_breakdown WHERE fk_edge = ?", id);
            if (touch) {
                touchModel(model);
            }
        }
    }

    long saveLayer(long workspaceID, ValueMap vm) {
        long model = modelOf(vm, workspaceID);
        vm.putLong("modelID", model);
        return Table.LAYER.save(db, vm);
    }

    ValueMap document(long id) {
        ValueMap vm = Table.DOCUMENT.load(db, id);
        if (vm != null) {
            complete(vm);
        }
        return vm;
    }

    /** Saves a copy of the document, stamping created, last modified and the users like symbols. */
    long saveDocument(ValueMap vm) {
        vm = vm.clone();
        long id = id(vm.get("id"));
        boolean isNew = id <= 0 || !Table.DOCUMENT.exists(db, id);
        if (!isNew) {
            checkWritable(Table.DOCUMENT, id, vm.getLastSeenDate());
        }
        Date now = new Date();
        ValueMap me = me();
        if (isNew) {
            vm.remove("id");
            vm.putDate("created", vm.getDate("overrideCreated") != null ? vm.getDate("overrideCreated") : now);
            for (String key : new String[]{"owner", "createdBy"}) {
                if (vm.get(key) == null && me != null) {
                    vm.putValueMap(key, me);
                }
            }
        }
        vm.putDate("lastModified", vm.getDate("overrideLastModified") != null ? vm.getDate("overrideLastModified") : now);
        if (vm.get("lastModifiedBy") == null && me != null) {
            vm.putValueMap("lastModifiedBy", me);
        }
        if (vm.get("documentType") instanceof ValueMap) {
            vm.putLong("documentTypeID", id(vm.getValueMap("documentType").get("id")));
        }
        id = Table.DOCUMENT.save(db, vm);
        wrote(Table.DOCUMENT, id);
        return id;
    }

    /** Saves an extension document; its model or symbol may be given by UUID only. */
    long saveExtension(ValueMap vm) {
        for (String owner : new String[]{"model", "symbol"}) {
            Table t = owner.equals("model") ? Table.MODEL : Table.SYMBOL;
            if (id(vm.get(owner + "ID")) <= 0 && vm.getString(owner + "UUID") != null) {
                vm.putLong(owner + "ID", db.longValue("SELECT MAX(" + t.idCol + ") FROM " + t.name + " WHERE uuid = ?", vm.getString(owner + "UUID")));
            }
        }
        return save(Table.EXTENSION_DOCUMENT, vm);
    }

    /** Saves a copy of an entity of a plain table, stamping its last modified date when the table keeps one. */
    long save(Table t, ValueMap vm) {
        vm = vm.clone();
        if (t.columns.length > 0 && java.util.Arrays.asList(t.columns).contains("last_modified")) {
            vm.putDate("lastModified", new Date());
            vm.putDate("updatedLastModified", vm.getDate("lastModified"));
        }
        long id = t.save(db, vm);
        wrote(t, id);
        return id;
    }

    // ---- membership and matching

    List<Long> symbolsIn(long workspaceID) {
        return db.ids("SELECT fk_symbol FROM snapshot_symbol WHERE fk_snapshot = ? ORDER BY fk_symbol", workspaceID);
    }

    List<Long> modelsIn(long workspaceID) {
        return db.ids("SELECT fk_model FROM snapshot_model WHERE fk_snapshot = ? ORDER BY fk_model", workspaceID);
    }

    long repositoryOf(long workspaceID) {
        Long repo = db.longValue("SELECT fk_repository FROM snapshot WHERE id = ?", workspaceID);
        return repo == null ? 0 : repo;
    }

    /**
     * Wildcards * and ?, with the flags of MTPatternQuery.addFlags: "/=" matches the whole text,
     * otherwise a part of it; "/i" ignores case. Null matches everything.
     */
    static boolean matches(String pattern, String text) {
        if (pattern == null || pattern.isEmpty()) {
            return true;
        }
        if (text == null) {
            return false;
        }
        String plain = MTPatternQuery.removeFlags(pattern);
        boolean exact = pattern.equals(MTPatternQuery.addFlags(plain, true, false)) || pattern.equals(MTPatternQuery.addFlags(plain, true, true));
        boolean ignoreCase = pattern.equals(MTPatternQuery.addFlags(plain, false, true)) || pattern.equals(MTPatternQuery.addFlags(plain, true, true));
        StringBuilder regex = new StringBuilder();
        for (char c : plain.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern p = Pattern.compile(exact ? regex.toString() : ".*" + regex + ".*", Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return p.matcher(text).matches();
    }

    /** The titles of a map's per-language entries (all languages when languageID is null). */
    static List<String> titlesOf(ValueMap vm, Long languageID) {
        List<String> result = new ArrayList<>();
        Map<?, ?> langMap = vm.getMap("languageMap");
        if (langMap != null) {
            for (Map.Entry<?, ?> e : langMap.entrySet()) {
                if (languageID == null || id(e.getKey()) == languageID) {
                    Object v = e.getValue();
                    result.add(v instanceof Map ? (String) ((Map) v).get("languageMapTitle") : v == null ? null : v.toString());
                }
            }
        }
        for (String key : new String[]{"title", "name"}) {
            if (vm.get(key) instanceof String) {
                result.add(vm.getString(key));
            }
        }
        return result;
    }

    static String title(ValueMap vm, Long languageID) {
        List<String> titles = titlesOf(vm, languageID);
        return titles.isEmpty() || titles.get(0) == null ? "" : titles.get(0);
    }

    static boolean titleMatches(ValueMap vm, String pattern, Long languageID) {
        return pattern == null || titlesOf(vm, languageID).stream().anyMatch(t -> matches(pattern, t));
    }

    /** Whether some language of the map lacks a translation. */
    static boolean missingTranslation(ValueMap vm) {
        Map<?, ?> langMap = vm.getMap("languageMap");
        Map<?, ?> translated = vm.getMap("translatedMap");
        if (langMap == null) {
            return false;
        }
        for (Map.Entry<?, ?> e : langMap.entrySet()) {
            Object t = e.getValue() instanceof Map ? ((Map) e.getValue()).get("languageMapTranslated") : translated == null ? null : translated.get(e.getKey());
            if (!flag(t)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the IDs whose map passes the test, in their order. */
    static List<Long> keep(List<Long> ids, java.util.function.LongFunction<ValueMap> load, Predicate<ValueMap> test) {
        List<Long> result = new ArrayList<>();
        for (Long id : ids) {
            ValueMap vm = load.apply(id);
            if (vm != null && test.test(vm)) {
                result.add(id);
            }
        }
        return result;
    }

    /** IDs ordered by the key each gets, ignoring case, with the locale's collation. */
    static List<Long> sortBy(List<Long> ids, java.util.function.LongFunction<Object> sortKey, java.util.Locale locale) {
        java.text.Collator collator = java.text.Collator.getInstance(locale == null ? java.util.Locale.ENGLISH : locale);
        collator.setStrength(java.text.Collator.SECONDARY);
        Map<Long, Object> keys = new LinkedHashMap<>();
        for (Long id : ids) {
            keys.put(id, sortKey.apply(id));
        }
        List<Long> result = new ArrayList<>(ids);
        result.sort((a, b) -> {
            Object x = keys.get(a);
            Object y = keys.get(b);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return x instanceof String ? collator.compare(x, y) : ((Comparable) x).compareTo(y);
        });
        return result;
    }
}
