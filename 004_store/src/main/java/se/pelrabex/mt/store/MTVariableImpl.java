/*
 * Wraps one "VariableEntity" value map that holds all of the variable's state, and every getter
 * and setter reads or writes that map directly. The variable is saved in one of two ways. save
 * sends the whole map to VariableService. A bulk save takes the same map through
 * getBulkSaveValueMap, and postBulkSave then finds the new ID by UUID. Both paths end in postSave,
 * which stores the returned ID and a local timestamp and tells the store whether the variable was
 * added or changed. remove deletes the variable by ID, then resets the ID to 0, so a later save
 * counts as a new variable again.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VariableService;

/**
 * A repository variable ("VariableEntity"): a typed key with a value and a title per language. The
 * type groups variables, e.g. "mtDocumentRoot" for document roots; ${key} in texts is replaced by
 * the value (MTVariableSubstitutionImpl).
 */
public class MTVariableImpl extends AbstractMTImpl implements MTVariable, BulkSaveable {

    /**
     * The only state, and it is shared by reference: the bulk-save path receives this same map, so
     * any edit made after handing it out still goes into that bulk save.
     */
    private final ValueMap vm;

    /** An unsaved variable; its key doubles as its UUID, and every current language gets the key as title. */
    MTVariableImpl(MTStoreImpl store, String type, String key, String value, long repositoryID) {
        super(store);
        vm = new ValueMap(ValueMap.Type.FULL, "VariableEntity");
        // An ID of 0 marks an unsaved variable; postSave relies on it to choose between the added
        // and changed events.
        vm.putLong("id", 0L);
        // postBulkSave finds the server's new ID through this UUID, so it must be the same key
        // that the bulk result uses.
        vm.putString("uuid", validate(key));
        vm.putString("key", validate(key));
        vm.putString("type", type);
        vm.putString("value", value);
        vm.putLong("repositoryID", repositoryID);
        // Keyed by language ID; each entry starts with the key as its title and the translated
        // flag set to false.
        Map<Long, Map<String, Object>> langMap = new HashMap<>();
        for (MTLanguage lang : store.getCurrentLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("languageMapTitle", key);
            entry.put("languageMapTranslated", false);
            langMap.put(lang.getID(), entry);
        }
        vm.putMap("languageMap", langMap);
    }

    /**
     * The given map is kept, not copied; an empty language map is put in when it is missing, so
     * getTitle and setTitle never find null there.
     */
    MTVariableImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
        if (vm.getMap("languageMap") == null) {
            vm.putMap("languageMap", new HashMap<>());
        }
    }

    @Override
    public long getID() {
        Long id = vm.getLong("id");
        // A map without an id reads as 0, which means unsaved.
        return id == null ? 0 : id;
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    @Override
    public String getType() {
        return vm.getString("type");
    }

    @Override
    public String getKey() {
        return vm.getString("key");
    }

    @Override
    public String getValue() {
        return vm.getString("value");
    }

    @Override
    public void setValue(String value) {
        vm.putString("value", validate(value));
    }

    @Override
    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    /** Falls back to the key where the language has no title. */
    @Override
    public String getTitle(MTLanguageHeader language) {
        // A null language, or a language ID without an entry, gives a null entry; for example,
        // language 3 with no entry returns the key.
        Map<String, Object> entry = language == null ? null : (Map<String, Object>) vm.getMap("languageMap").get(language.getID());
        return entry == null || entry.get("languageMapTitle") == null ? getKey() : (String) entry.get("languageMapTitle");
    }

    @Override
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
        Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
        // The language must not be null, since its ID is read; an entry created here holds only
        // the title, with no translated flag.
        langMap.computeIfAbsent(language.getID(), id -> new HashMap<>()).put("languageMapTitle", validate(title));
    }

    @Override
    public Date getLastModified() {
        return vm.getDate("lastModified");
    }

    @Override
    public void save() {
        try {
            // A null ID from the service makes postSave return at once, so the map stays as it was
            // and no event fires.
            postSave(service(VariableService.class).saveVariable(vm));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving variable:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void remove() {
        try {
            service(VariableService.class).removeVariables(idList(getID()));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing variable:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
        // The event fires while the variable still has its old ID, and only after the server call
        // has succeeded; an exception skips both the event and the reset.
        getStore().fireVariableRemoved(this, getStore().getCurrentRepository());
        // Resetting to 0 makes a later save report the variable as added again.
        vm.putLong("id", 0L);
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        return vm;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        // If the bulk result has no ID for this UUID and getID returns null, postSave changes
        // nothing.
        postSave(result.getID(getUUID()));
    }

    /** A first save is reported as an added variable, later ones as changes. */
    private void postSave(Long newID) {
        if (newID == null) {
            return;
        }
        // This must be read before the new ID is written, or every save would look like a change.
        boolean isNew = getID() == 0;
        vm.putLong("id", newID);
        // The timestamp comes from the local clock at save time.
        vm.putDate("lastModified", new Date());
        if (isNew) {
            getStore().fireVariableAdded(this, getStore().getCurrentRepository());
        } else {
            getStore().fireVariableChanged(this, getStore().getCurrentRepository());
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof MTVariable && equalsID(getID(), ((MTVariable) obj).getID());
    }

    @Override
    public int hashCode() {
        // The hash follows the ID, which save and remove both change.
        return Long.hashCode(getID());
    }
}
