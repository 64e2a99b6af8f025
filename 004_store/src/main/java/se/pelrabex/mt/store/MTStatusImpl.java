/*
 * Represents one status entity in memory, holding a title and a translated flag for each language,
 * and backs it with a ValueMap that the server fills and that toValueMap writes back before each
 * save. A status is built either new (ID 0, the placeholder title in every current language) or
 * from a server ValueMap of type "DataObjectStatusEntity". Both save and the bulk-save path send
 * toValueMap() to the server and pass the returned ID to postSave, which fires an added or a
 * changed event on the store. remove deletes through StatusService, resets the ID to 0 and fires a
 * removed event. Methods that call assertFull need the map to be FULL, which expand sets.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.StatusService;
import se.pelrabex.mt.server.ValueMap;

class MTStatusImpl extends AbstractMTImpl implements MTStatus, BulkSaveable {
    /**
     * The placeholder title comes from the "Strings" bundle; setTitle compares against it to tell
     * a status whose title was never set.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("Strings");
    private static final String NEW_TITLE = langBundle.getString("MTStatusImpl.newStatus");
    
    /**
     * Read once by the loading constructor and then reused as the save payload; its FULL or
     * partial type decides whether the mutators that call assertFull may run.
     */
    private ValueMap valueMap;
    private MTHistory history;
    private long id;
    private String uuid;
    private Integer position;
    private Date lastModified;
    /**
     * Set only by setLastModified, sent as "updatedLastModified" and cleared by postSave, so an
     * explicit timestamp goes to the server with a single save only.
     */
    private Date overrideLastModified;
    /**
     * Both maps are keyed by language ID and are filled only for the languages that are current
     * when the status is built.
     */
    private Map<Long, String> titles;
    private Map<Long, Boolean> translatedMap;
    private long repositoryID;

    /**
     * ID 0 marks a status the server has not stored yet; any non-null ID returned by the first
     * save differs from 0, so postSave reports it as added.
     */
    MTStatusImpl(MTStoreImpl store, String uuid, long repositoryID) {
        super(store);
        valueMap = new ValueMap(ValueMap.Type.FULL, "DataObjectStatusEntity");
        this.id = 0;
        this.uuid = uuid;
        this.lastModified = new Date();
        this.titles = new HashMap<>();
        this.translatedMap = new HashMap<>();
        for (MTLanguage lang : store.getCurrentLanguages()) {
            titles.put(lang.getID(), NEW_TITLE);
            translatedMap.put(lang.getID(), false);
        }
        this.position = 0;
        this.repositoryID = repositoryID;
        this.history = new MTHistoryImpl(store, "DataObjectStatusEntity", this);
    }

    MTStatusImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        // Only status entities are accepted, so the keys read below ("id", "languageMap", "path",
        // "edited"…) come from the expected entity layout.
        if (!"DataObjectStatusEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException(
                    "Wrong entity type name: " + valueMap.getEntityTypeName()
                    + ": Expected \"DataObjectStatusEntity\"");
        }
        
        this.id = valueMap.getLong("id");
        this.uuid = valueMap.getString("uuid");
        this.lastModified = valueMap.getDate("lastModified");
        this.position = valueMap.getInteger("position");
        
        Map<Long, Map<String, Object>> langMaps = valueMap.getMap("languageMap");
        titles = new HashMap<>();
        translatedMap = new HashMap<>();
        for (MTLanguage lang : getStore().getCurrentLanguages()) {
            long langID = lang.getID();
            Map<String, Object> langMap = langMaps.get(langID);
            // A language added after the status was stored has no entry; it gets "[missing-title]"
            // and not translated, with a warning logged instead of failing the load.
            if (langMap == null) {
                Logger.getLogger(getClass().getName()).log(
                        Level.WARNING,
                        "Missing title for status in language: {0}",
                        lang.getTitle());
                titles.put(langID, "[missing-title]");
                translatedMap.put(langID, false);
            } else {
                String title = (String)langMap.get("languageMapTitle");
                titles.put(langID, title);
                translatedMap.put(lang.getID(), 
                        (Boolean)langMaps.get(lang.getID()).get("languageMapTranslated"));
            }
        }
        this.repositoryID = valueMap.getLong("repositoryID");
        this.history = new MTHistoryImpl(
                store, "DataObjectStatusEntity", this, valueMap.getString("path"),
                valueMap.getBoolean("edited"));
    }

    public MTHistory getHistory() {
        return history;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MTStatusHeader) {
            MTStatusHeader other = (MTStatusHeader)obj;
            return this == other || equalsID(getID(), other.getID()) || obj == this;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The hash comes from the ID alone, and the ID changes in postSave and remove, so the hash
        // of a new status changes once it is saved.
        return new Long(getID()).hashCode();
    }

    /**
     * Copies the fields back into the same valueMap; the language map is rebuilt for the current
     * languages only, so entries for other languages are not sent.
     */
    ValueMap toValueMap() {
        valueMap.putLong("id", id);
        valueMap.putString("uuid", uuid);
        valueMap.putInteger("position", position);
        valueMap.putDate("lastModified", lastModified);
        valueMap.putDate("updatedLastModified", overrideLastModified);
        Map<Long, Map<String, Object>> langMaps = new HashMap<>();
        for (MTLanguage lang : getStore().getCurrentLanguages()) {
            Map<String, Object> langMap = new HashMap<>();
            String title = titles.get(lang.getID());
            Boolean translated = translatedMap.get(lang.getID());
            langMap.put("languageMapTitle", title);
            langMap.put("languageMapTranslated", translated);
            langMaps.put(lang.getID(), langMap);
        }
        valueMap.putMap("languageMap", langMaps);
        valueMap.putLong("repositoryID", repositoryID);
        
        return valueMap;
    }

    @Override
    public int compareTo(MTStatusHeader o) {
        // Ordering uses position when both sides are MTStatusImpl with non-null positions
        // (position 2 comes before 5), otherwise the current-language titles compared without
        // case.
        if (o instanceof MTStatusImpl && position != null
                && ((MTStatusImpl)o).position != null) {
            return position.compareTo(((MTStatusImpl)o).position);
        } else {
            return getTitle().compareToIgnoreCase(o.getTitle());
        }
    }

    @Override
    public MTStatus expand() throws MTAccessException {
        // Only switches the map type to FULL so the mutators pass assertFull; no data is reloaded
        // and the same object is returned.
        valueMap.setType(ValueMap.Type.FULL);
        return this;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }
    
    @Override
    public String getTitle(MTLanguageHeader language) {
        return titles.get(language.getID());
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void remove() throws MTAccessException {
        valueMap.assertFull();
        try {
            service(StatusService.class).removeStatuses(
                    idList(getID()));
            // The ID is cleared only after the service call returns, and the old value is kept so
            // the removed event still names the deleted status.
            long oldID = id;
            this.id = 0;
            getStore().fireStatusRemoved(oldID);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error removing status:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void save() throws MTAccessException {
        valueMap.assertFull();
        try {
            postSave(service(StatusService.class).saveStatus(
                    toValueMap()));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving status:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
        valueMap.assertFull();
        // While the current-language title is still the placeholder, the first title set fills
        // every current language, whatever language is passed: a new status given "Done" for one
        // language reads "Done" in all of them.
        if (NEW_TITLE.equals(getTitle())) {
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                titles.put(lang.getID(), title);
            }
        } else {
            titles.put(language.getID(), title);
        }
    }

    public void setLastModified(Date lastModified) {
        // Updates the visible timestamp and also marks it to be sent as an override with the next
        // save.
        this.lastModified = lastModified;
        this.overrideLastModified = lastModified;
    }

    public void setTranslated(MTLanguageHeader language, boolean translated) {
        valueMap.assertFull();
        translatedMap.put(language.getID(), translated);
    }

    public boolean isTranslated(MTLanguageHeader lang) {
        return translatedMap.get(lang.getID());
    }

    /**
     * Set the position used when ordering statuses.
     * @param position Status position
     */
    public void setPosition(int position) {
        this.position = position;
    }
    
    public int getPosition() {
        return position;
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        return toValueMap();
    }
    
    @Override
    public void postBulkSave(BulkOperationResult result) {
        // Bulk results are matched by UUID, because a new status has no server ID before the save.
        postSave(result.getID(getUUID()));
    }
    
    private void postSave(Long newID) {
        // A null ID fires no event, but the override timestamp is still cleared.
        if (newID != null) {
            // The same ID means an existing status was updated; otherwise the status is new, as
            // with ID 0 and a returned 42, which becomes the ID and fires an added event.
            if (newID.equals(id)) {
                getStore().fireStatusChanged(this);
            } else {
                // The new ID is stored before the event fires, so listeners see the new ID
                // from getID().
                this.id = newID;
                getStore().fireStatusAdded(this);
            }
        }
        overrideLastModified = null;
    }
}
