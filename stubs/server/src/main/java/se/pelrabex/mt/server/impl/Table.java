// Stand-in for the repository server's entity storage: how each entity's ValueMap maps onto its table.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.ValueMap;

/**
 * An entity table: the columns that are copied from ValueMap keys (a key path "owner.username"
 * reads into a nested map), the rest of the map serialized in the "vm" column, and the
 * per-language map (key langKey, language ID to value) kept as rows of a language table.
 */
final class Table {

    static final Table REPOSITORY = new Table("RepositoryEntity", "repository", "uuid=uuid", "title=title", "created=created",
            "last_modified=lastModified", "fk_color_scheme=colorSchemeID");
    static final Table WORKSPACE = new Table("SnapshotEntity", "snapshot", "uuid=uuid", "fk_repository=repositoryID",
            "title=title", "locked=locked", "active=active");
    static final Table LANGUAGE = new Table("LanguageEntity", "language", "uuid=uuid", "fk_repository=repositoryID",
            "title=title", "iso_code=locale", "is_default=defaultLanguage");
    static final Table GROUP = new Table("GroupEntity", "user_group", "uuid=uuid", "fk_repository=repositoryID", "name=name",
            "repository_default=repositoryDefault");
    static final Table ROLE = new Table("UserRoleEntity", "user_role", "uuid=uuid", "fk_repository=repositoryID", "name=name",
            "privileges=privileges");
    static final Table MODEL = new Table("ChartModelEntity", "model", "uuid=uuid", "fk_repository=repositoryID",
            "model_type=modelType", "rev=revision", "rev_locked=revisionLocked", "rev_from=parentRevision",
            "workflow_state=workflowState", "created=created", "last_modified=lastModified", "created_by=createdBy.username",
            "last_modified_by=lastModifiedBy.username", "owner=owner.username", "fk_group=group.id", "permissions=permissions")
            .key("model_id").lang("language_model", "fk_model", "languageMap");
    static final Table SYMBOL = new Table("SymbolEntity", "symbol", "uuid=uuid", "fk_repository=repositoryID",
            "symbol_type=objectType", "variant=alternativeSymbol", "rev=revision", "rev_locked=revisionLocked",
            "rev_from=parentRevision", "created=created", "last_modified=lastModified", "created_by=createdBy.username",
            "last_modified_by=lastModifiedBy.username", "owner=owner.username", "fk_group=group.id", "permissions=permissions",
            "reference_id=referenceID", "prefix=prefix").lang("language_symbol", "fk_symbol", "languageMap");
    static final Table LAYER_TYPE = new Table("LayerTypeEntity", "layer_type", "uuid=uuid", "fk_repository=repositoryID")
            .lang("language_layer_type", "fk_layer_type", "languageMap");
    static final Table LAYER = new Table("LayerEntity", "layer", "uuid=uuid", "fk_repository=repositoryID", "fk_model=modelID",
            "fk_layer_type=layerTypeID");
    static final Table VERTEX = new Table("VertexEntity", "vertex", "uuid=uuid", "fk_repository=repositoryID",
            "fk_model=modelID", "fk_symbol=symbolID", "fk_layer=fk_layer", "do_owner=owner")
            .lang("label_bounds", "fk_vertex", "labelBounds");
    static final Table EDGE = new Table("EdgeEntity", "edge", "uuid=uuid", "fk_repository=repositoryID", "fk_model=modelID",
            "edge_type=edgeType", "fk_from_symbol=fromSymbol", "fk_to_symbol=toSymbol", "fk_from_vertex=fromVertex.id",
            "fk_to_vertex=toVertex.id").lang("language_edge", "fk_edge", "languageMap");
    static final Table DESCRIPTION_TYPE = new Table("DescriptionTypeEntity", "description_type", "uuid=uuid",
            "fk_repository=repositoryID", "data_type=dataType", "last_modified=lastModified")
            .lang("language_description_type", "fk_description_type", "languageMap");
    static final Table DESCRIPTION = new Table("DescriptionEntity", "description", "uuid=uuid", "fk_repository=repositoryID",
            "fk_description_type=descriptionTypeID", "fk_symbol=symbolId", "fk_model=modelId")
            .lang("language_description", "fk_description", "languageMap");
    static final Table DOCUMENT_TYPE = new Table("DocumentTypeEntity", "document_type", "uuid=uuid",
            "fk_repository=repositoryID", "last_modified=lastModified")
            .lang("language_document_type", "fk_document_type", "languageMap");
    static final Table DOCUMENT = new Table("ExternalDocEntity", "document", "uuid=uuid", "fk_repository=repositoryID",
            "fk_document_type=documentTypeID", "href=href", "root_key=rootKey", "created=created", "last_modified=lastModified",
            "created_by=createdBy.username", "last_modified_by=lastModifiedBy.username", "owner=owner.username",
            "fk_group=group.id").lang("language_document", "fk_document", "languageMap");
    static final Table EXTENSION_DOCUMENT = new Table("ExtensionDocumentEntity", "extension_document", "uuid=uuid",
            "fk_repository=repositoryID", "fk_model=modelID", "fk_symbol=symbolID", "provider=provider", "href=href",
            "name=name");
    static final Table CATEGORY = new Table("DataObjectCategoryEntity", "category", "uuid=uuid",
            "fk_repository=repositoryID", "position=position", "last_modified=lastModified");
    static final Table STATUS = new Table("DataObjectStatusEntity", "status", "uuid=uuid", "fk_repository=repositoryID",
            "position=position", "last_modified=lastModified");
    static final Table LIST = new Table("ListEntity", "list", "uuid=uuid", "fk_repository=repositoryID", "script=script",
            "result_type=resultType", "last_modified=lastModified").lang("language_list", "fk_list", "languageMap");
    static final Table VARIABLE = new Table("VariableEntity", "variable", "uuid=uuid", "fk_repository=repositoryID",
            "var_key=key", "var_type=type", "last_modified=lastModified").lang("language_variable", "fk_variable", "languageMap");
    static final Table IMAGE = new Table("UserImageEntity", "image", "uuid=uuid", "fk_repository=repositoryID", "name=name");
    static final Table TIMESTAMP = new Table("TimestampEntity", "timestamp", "uuid=uuid", "fk_repository=repositoryID",
            "title=title", "type=type", "time=time");
    static final Table PUBLISH_PROFILE = new Table("PublishProfileEntity", "publish_profile", "fk_repository=repositoryID",
            "name=name", "type=type");
    static final Table PUBLISH_TEMPLATE = new Table("PublishTemplateEntity", "publish_template", "name=name", "type=type",
            "is_default=defaultPublishTemplate");
    static final Table COLOR_SCHEME = new Table("ColorSchemeEntity", "color_scheme", "uuid=uuid", "name=name");
    static final Table PUBLICATION = new Table("PublicationEntity", "publication", "fk_plugin_data=pluginDataID",
            "fk_snapshot=snapshotID", "published=date", "base_url=baseUrl");
    static final Table NOTIFICATION_MODEL = new Table("NotificationModelEntity", "notification_model",
            "fk_publication=publicationID", "model_uuid=modelUUID", "revision=revision", "workflow_state=workflowState",
            "publish_date=publishDate").idKey("ID");
    static final Table NOTIFICATION_RECEIPT = new Table("NotificationReceiptEntity", "notification_receipt",
            "fk_notification_model=notificationModelID", "fk_subscriber=subscriberID", "confirmed=confirmed",
            "confirmed_time=confirmedTime", "token=token", "bulk_token=bulkToken");
    static final Table SUBSCRIBER = new Table("SubscriberEntity", "subscriber", "is_group=isGroup", "email=email",
            "first_name=firstName", "last_name=lastName", "username=user").idKey("ID");

    /** Plugin data is kept in plain columns only; this entry serves lock and out-of-date checks. */
    static final Table PLUGIN_DATA = new Table("PluginDataEntity", "plugin_data");

    /** Keys that are instructions to the save, or are rebuilt on every read: never kept in "vm". */
    static final Set<String> NOT_KEPT = Set.of("documentOperations", "updatedAttributes", "removedAttributes", "attributes",
            "addedUsers", "removedUsers", "addedPrivileges", "removedPrivileges", "password", "new", "doNotUpdateLastModified",
            "updateOwner", "saveHistory", "languageBoundsMap", "newBreakDownModelUUIDs", "newBreakdownModelUUIDs",
            "breakDownModelUUIDs", "breakdownModelUUIDs", "symbolLastSeenDate", "lockedForEditing", "path", "edited",
            "revisionLog", "overrideCreated", "overrideLastModified", "workspaces", "languages", "symbol", "layer",
            "hasPluginData", "ownerVertexID", "ownerName", "groupTitle", "lastModifiedByName", "_editable");

    final String entity;
    final String name;
    String idCol = "id";
    String idKey = "id";
    String langTable;
    String langFk;
    String langKey;
    final String[] columns;
    final String[] keys;

    private Table(String entity, String name, String... columnKeys) {
        this.entity = entity;
        this.name = name;
        columns = new String[columnKeys.length];
        keys = new String[columnKeys.length];
        for (int i = 0; i < columnKeys.length; i++) {
            String[] pair = columnKeys[i].split("=");
            columns[i] = pair[0];
            keys[i] = pair[1];
        }
    }

    private Table key(String column) {
        idCol = column;
        return this;
    }

    private Table idKey(String key) {
        idKey = key;
        return this;
    }

    private Table lang(String table, String fk, String key) {
        langTable = table;
        langFk = fk;
        langKey = key;
        return this;
    }

    /** The value at a key path, e.g. "owner.username". */
    static Object path(ValueMap vm, String path) {
        Object value = vm;
        for (String key : path.split("\\.")) {
            if (!(value instanceof ValueMap)) {
                return null;
            }
            value = ((ValueMap) value).get(key);
        }
        return value;
    }

    boolean exists(Db db, long id) {
        return db.value("SELECT 1 FROM " + name + " WHERE " + idCol + " = ?", id) != null;
    }

    /** The stored entity as a full map, or null. */
    ValueMap load(Db db, long id) {
        Object[] row = db.row("SELECT vm FROM " + name + " WHERE " + idCol + " = ?", id);
        if (row == null) {
            return null;
        }
        ValueMap vm = row[0] == null ? new ValueMap(ValueMap.Type.FULL, entity) : (ValueMap) Db.de(row[0]);
        vm.setType(ValueMap.Type.FULL);
        vm.put(idKey, id);
        if (langTable != null) {
            Map<Long, Object> entries = new HashMap<>();
            Map<Long, Boolean> translated = new HashMap<>();
            for (Object[] r : db.rows("SELECT fk_language, entry, translated FROM " + langTable + " WHERE " + langFk + " = ? ORDER BY id", id)) {
                long lang = ((Number) r[0]).longValue();
                entries.put(lang, Db.de(r[1]));
                translated.put(lang, r[2] != null && ((Number) r[2]).intValue() == 1);
            }
            vm.putMap(langKey, entries);
            if (this == DESCRIPTION) {
                vm.putMap("translatedMap", translated);
            }
        }
        Object[] h = db.row("SELECT path, edited FROM history WHERE entity_type = ? AND fk_entity = ?", entity, id);
        vm.putString("path", h == null ? null : (String) h[0]);
        vm.putBoolean("edited", h == null ? null : ((Number) h[1]).intValue() == 1);
        vm.setLastSeenDate(new Date());
        return vm;
    }

    /** Keeps the map's history path and edited flag, when it has a path, for the entity. */
    static void history(Db db, String entity, long id, ValueMap vm) {
        if (vm.containsKey("path")) {
            db.update("DELETE FROM history WHERE entity_type = ? AND fk_entity = ?", entity, id);
            db.update("INSERT INTO history (entity_type, fk_entity, uuid, path, edited) VALUES (?, ?, ?, ?, ?)", entity, id,
                    vm.getString(vm.containsKey("entityUUID") ? "entityUUID" : "uuid"), vm.getString("path"), Boolean.TRUE.equals(vm.get("edited")));
        }
    }

    /** The stored entities in the order of the IDs; missing ones are left out. */
    List<ValueMap> load(Db db, Collection<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            ValueMap vm = id == null ? null : load(db, id);
            if (vm != null) {
                result.add(vm);
            }
        }
        return result;
    }

    /**
     * Inserts the entity (ID missing or 0) or merges the given values into the stored ones; per
     * language values are merged language by language. Returns the ID, which is also put on the map.
     */
    long save(Db db, ValueMap given) {
        Number givenID = (Number) given.get(idKey);
        long id = givenID == null ? 0 : givenID.longValue();
        ValueMap vm = id > 0 ? load(db, id) : null;
        if (vm == null) {
            id = 0;
            vm = new ValueMap(ValueMap.Type.FULL, entity);
        }
        Map<Object, Object> langValues = langTable == null ? null : new LinkedHashMap<>(vm.getMap(langKey) == null ? Map.of() : vm.getMap(langKey));
        vm.putAll(given);
        if (langTable != null && given.getMap(langKey) != null) {
            langValues.putAll(given.getMap(langKey));
        }
        Map translatedMap = vm.getMap("translatedMap");
        ValueMap kept = vm.clone();
        for (String key : NOT_KEPT) {
            kept.remove(key);
        }
        kept.remove(idKey);
        if (langTable != null) {
            kept.remove(langKey);
            kept.remove("translatedMap");
        }
        Object[] params = new Object[columns.length + 1];
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            Object v = path(vm, keys[i]);
            params[i] = v instanceof ValueMap ? null : v;
            sql.append(id > 0 ? "" : "?, ").append(id > 0 ? columns[i] + " = ?, " : "");
        }
        params[columns.length] = Db.ser(kept);
        if (id > 0) {
            Object[] all = java.util.Arrays.copyOf(params, params.length + 1);
            all[params.length] = id;
            db.update("UPDATE " + name + " SET " + sql + "vm = ? WHERE " + idCol + " = ?", all);
        } else {
            String cols = String.join(", ", columns);
            id = db.insert("INSERT INTO " + name + " (" + (cols.isEmpty() ? "" : cols + ", ") + "vm) VALUES (" + sql + "?)", params);
        }
        if (langTable != null) {
            for (Map.Entry<Object, Object> e : langValues.entrySet()) {
                long lang = ((Number) e.getKey()).longValue();
                Object entry = e.getValue();
                Object title = entry instanceof Map ? ((Map) entry).get("languageMapTitle") : entry instanceof String ? entry : null;
                Object translated = entry instanceof Map ? ((Map) entry).get("languageMapTranslated")
                        : translatedMap == null ? null : translatedMap.get(e.getKey());
                Object[] p = {title, translated, Db.ser(entry), id, lang};
                if (db.update("UPDATE " + langTable + " SET title = ?, translated = ?, entry = ? WHERE " + langFk + " = ? AND fk_language = ?", p) == 0) {
                    db.insert("INSERT INTO " + langTable + " (title, translated, entry, " + langFk + ", fk_language) VALUES (?, ?, ?, ?, ?)", p);
                }
            }
        }
        if (given.get("path") instanceof String) {
            history(db, entity, id, given);
        }
        given.put(idKey, id);
        return id;
    }

    void remove(Db db, Collection<Long> ids) {
        for (Long id : ids) {
            db.update("DELETE FROM " + name + " WHERE " + idCol + " = ?", id);
            if (langTable != null) {
                db.update("DELETE FROM " + langTable + " WHERE " + langFk + " = ?", id);
            }
        }
    }

    /** IDs of the table's rows matching the condition, in ID order. */
    List<Long> ids(Db db, String where, Object... params) {
        return db.ids("SELECT " + idCol + " FROM " + name + (where == null ? "" : " WHERE " + where) + " ORDER BY " + idCol, params);
    }
}
