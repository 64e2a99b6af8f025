/*
 * Notification model stored through NotificationService as a "NotificationModelEntity" value map.
 * It holds the publication, model UUID, revision, workflow state and publish date. A model is
 * either created here with ID 0 and a full map, or loaded from a server map using the same keys
 * that toValueMap writes. Only the workflow state and publish date can be changed before save.
 * findNotificationReceipts loads the receipts linked to this model's ID.
 */
package se.pelrabex.mt.store;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.extensions.store.MTNotificationReceipt;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Implementation of notification model.
 *
 */
public class MTNotificationModelImpl extends AbstractMTImpl implements MTNotificationModel {

    /**
     * Final, and reused by toValueMap, which writes the fields into this same map before each
     * save.
     */
    private final ValueMap valueMap;

    private Long id;
    private Long publicationId;
    private String modelUuid;
    private int revision;
    private String workflowState;
    private Date publishDate;

    /**
     * A new model gets ID 0 and a FULL map, so save passes assertFull.
     */
    MTNotificationModelImpl(final MTStoreImpl store,
            final Long publicationId,
            final String modelUuid,
            final int revision,
            final String workflowState,
            final Date publishDate) {
        super(store);

        this.valueMap = new ValueMap(ValueMap.Type.FULL, "NotificationModelEntity");
        this.id = 0L;
        this.publicationId = publicationId;
        this.modelUuid = modelUuid;
        this.revision = revision;
        this.workflowState = workflowState;
        this.publishDate = publishDate;
    }

    /**
     * The keys read here, such as "ID" and "publicationID", must match those written in toValueMap
     * for a load-then-save round trip.
     */
    public MTNotificationModelImpl(final MTStoreImpl store, final ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;

        if (!"NotificationModelEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: "
                    + valueMap.getEntityTypeName() + ": Expected \"NotificationModelEntity\"");
        }
        this.id = valueMap.getLong("ID");
        this.publicationId = valueMap.getLong("publicationID");
        this.modelUuid = valueMap.getString("modelUUID");
        this.revision = valueMap.getInteger("revision");
        this.workflowState = valueMap.getString("workflowState");
        this.publishDate = valueMap.getDate("publishDate");
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getModelUuid() {
        return modelUuid;
    }

    @Override
    public Long getPublicationId() {
        return publicationId;
    }

    /**
     * Reports the stored revision plus one. For example, a stored 2 returns 3, while toValueMap
     * still writes the stored 2.
     */
    @Override
    public int getRevision() {
        return revision + 1;
    }

    @Override
    public String getWorkflowState() {
        return workflowState;
    }

    @Override
    public void setWorkflowState(final String workflowState) {
        this.workflowState = workflowState;
    }

    @Override
    public Date getPublishDate() {
        return publishDate;
    }

    @Override
    public void setPublishDate(final Date date) {
        publishDate = date;
    }

    /**
     * Wraps each map returned for this model's ID as a receipt bound to the same store.
     */
    @Override
    public Collection<MTNotificationReceipt> findNotificationReceipts() {
        return service(NotificationService.class).getNotificationReceipts(getId())
                .stream().<MTNotificationReceipt>map(vm -> new MTNotificationReceiptImpl(getStore(), vm))
                .collect(Collectors.toList());
    }

    /**
     * Only AccessDeniedException is wrapped here. The local fields, including the ID, are left
     * unchanged after removal.
     */
    @Override
    public void remove() throws MTAccessException {
        try {
            service(NotificationService.class).removeNotificationModel(id);
        } catch (final AccessDeniedException t) {
            throw new MTAccessException(
                    String.format("Error removing notification model, id: %d", getId()), t);
        }
    }

    /**
     * A model loaded from a map that is not full fails the assertion before any service call. The
     * local ID is not updated from the save.
     */
    @Override
    public void save() throws MTAccessException {
        valueMap.assertFull();

        try {
            service(NotificationService.class).saveNotificationModel(toValueMap());
        } catch (final AccessDeniedException t) {
            throw new MTAccessException("Error saving notification model", t);
        } catch (final ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Writes every field into the held map and returns that same object.
     */
    ValueMap toValueMap() {
        valueMap.putLong("ID", id);
        valueMap.putLong("publicationID", publicationId);
        valueMap.putString("modelUUID", modelUuid);
        valueMap.putInteger("revision", revision);
        valueMap.putString("workflowState", workflowState);
        valueMap.putDate("publishDate", publishDate);
        return valueMap;
    }
}
