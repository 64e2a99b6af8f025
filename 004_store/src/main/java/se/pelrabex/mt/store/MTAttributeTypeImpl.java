/*
 * Wraps a ValueMap of type "DescriptionTypeEntity" as an attribute type. Every getter and setter
 * reads or writes that map directly, so edits stay local until save or a bulk save sends the map
 * to DescriptionService. One constructor wraps a loaded map and makes sure its two nested maps
 * exist; the other builds a new map with id 0, which marks an unsaved type. postSave stores the
 * server's ID and fires added or changed, and remove fires removed and resets the id to 0.
 * Equality and hashing use the UUID alone.
 */
package se.pelrabex.mt.store;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.URLS;

/**
 * An attribute type ("DescriptionTypeEntity"): the data type of its values, a title per language,
 * and where it is shown: on symbols of the connected symbol types and on models, each at a
 * position ("connectedSymbolTypes": symbol type ID to position; "connectedToModels": position or
 * null). The refinement is kept while the object lives, as its data type made it.
 */
public class MTAttributeTypeImpl extends AbstractMTImpl implements MTAttributeType, BulkSaveable {

    /**
     * The only persistent state; it is also handed out for bulk saves.
     */
    private final ValueMap vm;
    /**
     * Set only by the constructor that builds a new type; a type wrapped from a loaded map starts
     * with null.
     */
    private Refinement refinement;

    MTAttributeTypeImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
        // Both nested maps are created when absent, so entry() and connected() never see null.
        // LinkedHashMap keeps the connection order that getConnectedSymbolTypes copies.
        if (vm.getMap("languageMap") == null) {
            vm.putMap("languageMap", new HashMap<>());
        }
        if (vm.getMap("connectedSymbolTypes") == null) {
            vm.putMap("connectedSymbolTypes", new LinkedHashMap<>());
        }
    }

    MTAttributeTypeImpl(MTStoreImpl store, String uuid, String dataType, Refinement refinement, long repositoryID) {
        this(store, new ValueMap(ValueMap.Type.FULL, "DescriptionTypeEntity"));
        // Id 0 marks a type the server has not saved; postSave uses it to choose between added and
        // changed.
        vm.putLong("id", 0L);
        vm.putString("uuid", validate(uuid));
        vm.putString("dataType", dataType);
        vm.putLong("repositoryID", repositoryID);
        this.refinement = refinement;
    }

    /** Whether values differ per language: text types (and types not chosen yet) do. */
    static boolean isTranslatable(String dataType) {
        // Example: "Text" and "RichText" contain "text" and are translatable, "Integer" is not,
        // and null is. Locale.ENGLISH keeps the lower-casing the same in every default locale.
        return dataType == null || dataType.toLowerCase(Locale.ENGLISH).contains("text");
    }

    ValueMap getValueMap() {
        return vm;
    }

    @Override
    public long getID() {
        Long id = vm.getLong("id");
        // A missing id reads as 0, the same as an unsaved type.
        return id == null ? 0 : id;
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    @Override
    public String getDataType() {
        return vm.getString("dataType");
    }

    @Override
    public Date getLastModified() {
        return vm.getDate("lastModified");
    }

    @Override
    public Refinement getRefinement() {
        return refinement;
    }

    @Override
    public Refinement getRefinement(MTLanguageHeader language) {
        // The same refinement is returned for every language.
        return refinement;
    }

    /** A type without an icon of its own shows the generic attribute icon. */
    @Override
    public URL getIconURL() {
        String icon = vm.getString("icon");
        return URLS.createURL(icon == null ? "icon:o16/document_text.png" : icon);
    }

    @Override
    public URL getIconURL(int size) {
        // The size is ignored; there is one icon URL per type.
        return getIconURL();
    }

    @Override
    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
        // A language without a title gives "".
        Object title = entry(language).get("languageMapTitle");
        return title == null ? "" : (String) title;
    }

    @Override
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
        entry(language).put("languageMapTitle", validate(title));
    }

    private Map<String, Object> entry(MTLanguageHeader language) {
        Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
        // computeIfAbsent also adds an empty entry when only reading, so getTitle for a new
        // language adds that language to languageMap.
        return langMap.computeIfAbsent(language.getID(), id -> new HashMap<>());
    }

    private Map<String, Integer> connected() {
        return vm.getMap("connectedSymbolTypes");
    }

    /** Symbol types the store does not know come back as its unknown-type stand-ins. */
    @Override
    public Map<SymbolType, Integer> getConnectedSymbolTypes() {
        Map<SymbolType, Integer> result = new LinkedHashMap<>();
        connected().forEach((typeID, position) -> result.put(getStore().getSymbolType(typeID), position));
        return result;
    }

    /** Connects at the end, after the types already connected. */
    @Override
    public void connectToSymbolType(SymbolType type) {
        // Example: with two types connected, the new type gets position 2.
        connectToSymbolType(type, connected().size());
    }

    @Override
    public void connectToSymbolType(SymbolType type, int position) {
        // Connecting a type that is already connected replaces its position but keeps its place in
        // the map's insertion order.
        connected().put(type.getID(), position);
    }

    @Override
    public void removeFromSymbolType(SymbolType type) {
        connected().remove(type.getID());
    }

    @Override
    public boolean isConnectedToModels() {
        // A null position means not connected; removeFromModels stores exactly that.
        return vm.getInteger("connectedToModels") != null;
    }

    /** -1 when not connected to models. */
    @Override
    public int getConnectedToModelPosition() {
        Integer position = vm.getInteger("connectedToModels");
        return position == null ? -1 : position;
    }

    @Override
    public void connectToModels() {
        connectToModels(0);
    }

    @Override
    public void connectToModels(int position) {
        vm.putInteger("connectedToModels", position);
    }

    @Override
    public void removeFromModels() {
        vm.putInteger("connectedToModels", null);
    }

    @Override
    public void save() {
        try {
            // The ID returned by the service goes to postSave; access and connection failures are
            // rethrown as the store's own exceptions.
            postSave(service(DescriptionService.class).saveDescriptionType(vm));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving attribute type:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /** Removes the type together with every attribute value of the type. */
    @Override
    public void remove() {
        try {
            // The removed event fires only after the service call returns, and the id is reset to
            // 0, so a later save would count as a new type.
            service(DescriptionService.class).removeDescriptionTypes(idList(getID()));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing attribute type:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
        getStore().fireAttributeTypeRemoved(this);
        vm.putLong("id", 0L);
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        return vm;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        // The bulk result is looked up by this type's UUID.
        postSave(result.getID(getUUID()));
    }

    private void postSave(Long newID) {
        // No ID from the server leaves the type unchanged and fires no event.
        if (newID == null) {
            return;
        }
        // isNew is read before the new ID overwrites id 0; the other order would always report a
        // change.
        boolean isNew = getID() == 0;
        vm.putLong("id", newID);
        // The server stamps the save as the last modification; without it a new type has none to show.
        vm.putDate("lastModified", new Date());
        if (isNew) {
            getStore().fireAttributeTypeAdded(this);
        } else {
            getStore().fireAttributeTypeChanged(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any MTAttributeTypeHeader with the same non-null UUID is equal; a type with a null UUID
        // equals only itself, and its hash is 0.
        return obj == this || obj instanceof MTAttributeTypeHeader && getUUID() != null
                && getUUID().equals(((MTAttributeTypeHeader) obj).getUUID());
    }

    @Override
    public int hashCode() {
        return getUUID() == null ? 0 : getUUID().hashCode();
    }
}
