// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.Date;

public interface MTNotificationModel {

    Long getId();

    String getModelUuid();

    Long getPublicationId();

    int getRevision();

    String getWorkflowState();

    void setWorkflowState(String workflowState);

    Date getPublishDate();

    void setPublishDate(Date date);

    Collection<MTNotificationReceipt> findNotificationReceipts();

    void remove() throws MTAccessException;

    void save() throws MTAccessException;
}
