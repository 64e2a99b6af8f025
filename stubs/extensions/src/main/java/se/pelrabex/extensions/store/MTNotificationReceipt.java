// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTNotificationReceipt {

    Long getNotificationModelId();

    Long getSubscriberId();

    boolean isConfirmed();

    Date getConfirmedTime();

    String getToken();

    String getBulkToken();
}
