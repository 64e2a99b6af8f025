// Stand-in for the repository server's notification service: publications, notified models, receipts, subscribers.
package se.pelrabex.mt.server;

import java.util.List;

public interface NotificationService {

    ValueMap getPublication(long pluginDataID, long workspaceID);

    ValueMap getPublicationByID(long id);

    List<ValueMap> getNotificationModels(long publicationID);

    List<ValueMap> getNotificationModelsByRevision(String modelUUID, int revision);

    List<ValueMap> getNotificationModelsByUUID(String modelUUID);

    ValueMap getNotificationModel(long publicationID, String modelUUID);

    ValueMap getNotificationModelByID(long id);

    List<ValueMap> getNotificationReceipts(long notificationModelID);

    ValueMap getNotificationReceipt(long notificationModelID, long subscriberID);

    void saveNotificationModel(ValueMap model);

    void removeNotificationModel(long id);

    List<ValueMap> getSubscribersByIds(List<Long> ids);

    List<ValueMap> getSubscribersByEmails(List<String> emails);

    List<String> getSubscriberEmails();

    List<Long> getSubscriberIds();

    List<ValueMap> getSubscribersFromModel(long modelID);

    List<ValueMap> getSubscribersFromModels(Long... modelIDs);

    Long saveSubscriber(ValueMap subscriber);

    void removeSubscriber(long id);
}
