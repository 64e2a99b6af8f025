/*
 * Read-only notification receipt that pairs a notification model ID with a subscriber ID. It also
 * carries a confirmation flag, a confirmation time and two tokens. A receipt is either created
 * here as new and unconfirmed with a generated token, or loaded from a "NotificationReceiptEntity"
 * map. The loaded form takes every value, including the token, from the map, and no setters exist.
 */
package se.pelrabex.mt.store;

import java.security.SecureRandom;
import java.util.Date;

import org.apache.commons.lang3.RandomStringUtils;

import se.pelrabex.extensions.store.MTNotificationReceipt;
import se.pelrabex.mt.server.ValueMap;

public class MTNotificationReceiptImpl extends AbstractMTImpl implements MTNotificationReceipt {

    private final ValueMap valueMap;

    private Long notificationModelId;
    private Long subscriberId;
    private boolean confirmed;
    private String token;
    private String bulkToken;
    private Date confirmedTime;

    /**
     * Marks the map with "new" set to true and starts unconfirmed. The token is seven characters
     * long, while the bulk token and the confirmation time stay null.
     */
    MTNotificationReceiptImpl(final MTStoreImpl store,
            final Long notificationModelId,
            final Long subscriberId) {
        super(store);

        this.valueMap = new ValueMap(ValueMap.Type.FULL, "NotificationReceiptEntity");
        this.valueMap.putBoolean("new", true);
        this.notificationModelId = notificationModelId;
        this.subscriberId = subscriberId;
        this.confirmed = false;
        // alphanumeric token drawn from a cryptographically strong source
        this.token = RandomStringUtils.random(7, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * Throws IllegalArgumentException for any other entity type. The token is read from the map
     * and not generated.
     */
    public MTNotificationReceiptImpl(final MTStoreImpl store, final ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;

        if (!"NotificationReceiptEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: "
                    + valueMap.getEntityTypeName() + ": Expected \"NotificationReceiptEntity\"");
        }
        this.notificationModelId = valueMap.getLong("notificationModelID");
        this.subscriberId = valueMap.getLong("subscriberID");
        this.confirmed = valueMap.getBoolean("confirmed");
        this.token = valueMap.getString("token");
        this.bulkToken = valueMap.getString("bulkToken");
        this.confirmedTime = valueMap.getDate("confirmedTime");
    }

    @Override
    public Long getNotificationModelId() {
        return notificationModelId;
    }

    @Override
    public Long getSubscriberId() {
        return subscriberId;
    }

    @Override
    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public Date getConfirmedTime() {
        return confirmedTime;
    }

    @Override
    public String getToken() {
        return token;
    }
    
    @Override
    public String getBulkToken() {
        return bulkToken;
    }
}
