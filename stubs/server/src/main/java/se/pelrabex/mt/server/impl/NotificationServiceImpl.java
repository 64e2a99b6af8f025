// Stand-in for the repository server's notification service.
package se.pelrabex.mt.server.impl;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Subscriber maps carry "members" (IDs of a group's members), "groups" (ID and name of the groups
 * the subscriber is in) and "models" (model ID and repository ID of the models subscribed to).
 */
class NotificationServiceImpl extends Base implements NotificationService {

    NotificationServiceImpl(Session session) {
        super(session);
    }

    private ValueMap first(Table t, String where, Object... params) {
        List<ValueMap> found = t.load(db, t.ids(db, where, params));
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public ValueMap getPublication(long pluginDataID, long workspaceID) {
        return first(Table.PUBLICATION, "fk_plugin_data = ? AND fk_snapshot = ?", pluginDataID, workspaceID);
    }

    @Override
    public ValueMap getPublicationByID(long id) {
        return Table.PUBLICATION.load(db, id);
    }

    @Override
    public List<ValueMap> getNotificationModels(long publicationID) {
        return Table.NOTIFICATION_MODEL.load(db, Table.NOTIFICATION_MODEL.ids(db, "fk_publication = ?", publicationID));
    }

    @Override
    public List<ValueMap> getNotificationModelsByRevision(String modelUUID, int revision) {
        return Table.NOTIFICATION_MODEL.load(db, Table.NOTIFICATION_MODEL.ids(db, "model_uuid = ? AND revision = ?", modelUUID, revision));
    }

    @Override
    public List<ValueMap> getNotificationModelsByUUID(String modelUUID) {
        return Table.NOTIFICATION_MODEL.load(db, Table.NOTIFICATION_MODEL.ids(db, "model_uuid = ?", modelUUID));
    }

    @Override
    public ValueMap getNotificationModel(long publicationID, String modelUUID) {
        return first(Table.NOTIFICATION_MODEL, "fk_publication = ? AND model_uuid = ?", publicationID, modelUUID);
    }

    @Override
    public ValueMap getNotificationModelByID(long id) {
        return Table.NOTIFICATION_MODEL.load(db, id);
    }

    @Override
    public List<ValueMap> getNotificationReceipts(long notificationModelID) {
        return Table.NOTIFICATION_RECEIPT.load(db, Table.NOTIFICATION_RECEIPT.ids(db, "fk_notification_model = ?", notificationModelID));
    }

    @Override
    public ValueMap getNotificationReceipt(long notificationModelID, long subscriberID) {
        return first(Table.NOTIFICATION_RECEIPT, "fk_notification_model = ? AND fk_subscriber = ?", notificationModelID, subscriberID);
    }

    @Override
    public void saveNotificationModel(ValueMap model) {
        save(Table.NOTIFICATION_MODEL, model);
    }

    @Override
    public void removeNotificationModel(long id) {
        Table.NOTIFICATION_MODEL.remove(db, List.of(id));
        db.update("DELETE FROM notification_receipt WHERE fk_notification_model = ?", id);
    }

    private ValueMap subscriber(long id) {
        ValueMap vm = Table.SUBSCRIBER.load(db, id);
        if (vm != null) {
            vm.putSet("members", new HashSet<>(db.ids("SELECT fk_subscriber FROM subscriber_member WHERE fk_group = ?", id)));
            Set<Object> groups = new HashSet<>();
            for (Object[] r : db.rows("SELECT s.id, s.first_name, s.last_name FROM subscriber_member m, subscriber s WHERE m.fk_subscriber = ? AND m.fk_group = s.id", id)) {
                groups.add(new AbstractMap.SimpleEntry<>(id(r[0]), ((r[1] == null ? "" : r[1] + " ") + (r[2] == null ? "" : r[2])).trim()));
            }
            vm.putSet("groups", groups);
            Set<Object> models = new HashSet<>();
            for (Object[] r : db.rows("SELECT m.model_id, m.fk_repository FROM model_subscriber ms, model m WHERE ms.fk_subscriber = ? AND ms.fk_model = m.model_id", id)) {
                models.add(new AbstractMap.SimpleEntry<>(id(r[0]), id(r[1])));
            }
            vm.putSet("models", models);
        }
        return vm;
    }

    private List<ValueMap> subscribers(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            ValueMap vm = subscriber(id);
            if (vm != null) {
                result.add(vm);
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getSubscribersByIds(List<Long> ids) {
        return subscribers(ids);
    }

    @Override
    public List<ValueMap> getSubscribersByEmails(List<String> emails) {
        List<Long> ids = new ArrayList<>();
        for (String email : emails) {
            ids.addAll(Table.SUBSCRIBER.ids(db, "LOWER(email) = LOWER(?)", email));
        }
        return subscribers(ids);
    }

    @Override
    public List<String> getSubscriberEmails() {
        return db.strings("SELECT email FROM subscriber WHERE is_group = 0 AND email IS NOT NULL ORDER BY email");
    }

    @Override
    public List<Long> getSubscriberIds() {
        return Table.SUBSCRIBER.ids(db, null);
    }

    @Override
    public List<ValueMap> getSubscribersFromModel(long modelID) {
        return subscribers(db.ids("SELECT fk_subscriber FROM model_subscriber WHERE fk_model = ? ORDER BY fk_subscriber", modelID));
    }

    @Override
    public List<ValueMap> getSubscribersFromModels(Long... modelIDs) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        for (Long model : Arrays.asList(modelIDs)) {
            ids.addAll(db.ids("SELECT fk_subscriber FROM model_subscriber WHERE fk_model = ? ORDER BY fk_subscriber", model));
        }
        return subscribers(new ArrayList<>(ids));
    }

    @Override
    public Long saveSubscriber(ValueMap subscriber) {
        return db.tx(() -> {
            long id = save(Table.SUBSCRIBER, subscriber);
            if (subscriber.getSet("members") != null) {
                db.update("DELETE FROM subscriber_member WHERE fk_group = ?", id);
                for (Object member : subscriber.getSet("members")) {
                    db.update("INSERT INTO subscriber_member (fk_group, fk_subscriber) VALUES (?, ?)", id, id(member));
                }
            }
            return id;
        });
    }

    @Override
    public void removeSubscriber(long id) {
        db.tx(() -> {
            Table.SUBSCRIBER.remove(db, List.of(id));
            db.update("DELETE FROM subscriber_member WHERE fk_group = ? OR fk_subscriber = ?", id, id);
            return db.update("DELETE FROM model_subscriber WHERE fk_subscriber = ?", id);
        });
    }
}
