/*
 * Wraps one publish template record kept as a ValueMap, the form the store service exchanges. The
 * fields mirror the map keys "id", "type", "name", "defaultPublishTemplate" and, for full maps
 * only, "data". toValueMap copies the fields into the map, and the ValueMap constructor reads them
 * back out. Setters, save and getPublishTemplateData call assertFull, and expand fetches the full
 * record from StoreService. save sends the map to the service and adopts the id it returns, while
 * a new object starts with id 0 and default values.
 */
package se.pelrabex.mt.store;

import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.ValueMap;

public class MTPublishTemplateImpl extends AbstractMTImpl
implements MTPublishTemplate {
    /**
     * For a partial map the "data" entry is neither read nor written, and publishTemplateData
     * keeps its empty default.
     */
    private ValueMap valueMap;
    private long id = 0L;
    private String type = "2conciliate_html_profile";
    private String title = "New publish template";
    private boolean defaultPublishTemplate = false;
    private byte[] publishTemplateData = new byte[0];

    /**
     * Create a new (detached) publish template object.
     * Call save() and then getID() to obtain a persisted publish template
     * object.
     */
    MTPublishTemplateImpl(MTStoreImpl store) {
        super(store);

        valueMap = new ValueMap(ValueMap.Type.FULL, "PublishTemplateEntity");
        // Fills the map right away, so even an unsaved object has every key set to its default.
        toValueMap();
    }

    MTPublishTemplateImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;

        // The map is checked before any field is read from it.
        if (!"PublishTemplateEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " +
                                               valueMap.getEntityTypeName() +
                                               ": Expected \"PublishTemplateEntity\"");
        }

        this.id = valueMap.getLong("id");
        this.type = valueMap.getString("type");
        this.title = valueMap.getString("name");
        this.defaultPublishTemplate =
            valueMap.getBoolean("defaultPublishTemplate");

        if (valueMap.isFull()) {
            publishTemplateData = valueMap.getByteArray("data");
        }
    }

    ValueMap toValueMap() {
        valueMap.putLong("id", id);
        valueMap.putString("type", type);
        valueMap.putString("name", title);
        valueMap.putBoolean("defaultPublishTemplate",
                            defaultPublishTemplate);

        if (valueMap.isFull()) {
            valueMap.putByteArray("data", publishTemplateData);
        }

        return valueMap;
    }

    //
    // Object methods
    //
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof MTPublishTemplateImpl) {
            MTPublishTemplateImpl other = (MTPublishTemplateImpl) obj;
            // Equality depends only on the id, which save and remove can change.
            return (this == other) ?
                   true : equalsID(getID(), other.getID());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Because the id changes on save and remove, the hash also changes then, so an instance
        // stored in a hash-based collection should not be saved or removed while it is there.
        return new Long(getID()).hashCode();
    }

    //
    // MTPublishTemplate implementation
    //
    public long getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDefaultPublishTemplate() {
        return defaultPublishTemplate;
    }

    public MTPublishTemplate expand() throws MTAccessException {
        // A full object is returned as is. Otherwise a new full instance is built from the first
        // map the service returns, or null if it returns none, and this object stays partial.
        if (valueMap.isFull()) {
            return this;
        }

        try {
            List<ValueMap> result =
                service(StoreService.class).
                getPublishTemplates(idList(getID()));
            return result.isEmpty() ?
                   null : new MTPublishTemplateImpl(getStore(), result.get(0));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error expanding publish template " +
                                        "with id=" + getID(), t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void remove() throws MTAccessException {
        try {
            service(StoreService.class).removePublishTemplate(getID());
            // The id is cleared only after the service call succeeds, so after a failure it still
            // holds the old id.
            id = 0L;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error removing publish template:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void save() throws MTAccessException {
        // The full-map check runs before anything is sent, so a partial object cannot overwrite
        // the stored template data.
        valueMap.assertFull();

        try {
            postSave(service(StoreService.class).
                     savePublishTemplate(toValueMap()));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving publish template:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void setTitle(String title) {
        valueMap.assertFull();
        this.title = title;
    }

    public void setType(String type) {
        valueMap.assertFull();
        this.type = type;
    }

    public void setDefaultPublishTemplate(boolean defaultPublishTemplate) {
        valueMap.assertFull();
        this.defaultPublishTemplate = defaultPublishTemplate;
    }

    public byte[] getPublishTemplateData() {
        valueMap.assertFull();
        // Returns the stored array itself, so changes to it alter this object's data.
        return publishTemplateData;
    }

    public void setPublishTemplateData(byte[] data) {
        valueMap.assertFull();
        this.publishTemplateData = data;
    }

    //
    // Private methods
    //
    private void postSave(Long newID) {
        // A null id from the service leaves the current id unchanged, for example the 0 of a new
        // object.
        if (newID != null) {
            this.id = newID;
        }
    }
}
