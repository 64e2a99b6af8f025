/*
 * Models one symbol ("SymbolEntity") on the client by keeping its last known server state in a
 * ValueMap and collecting unsaved changes in a separate EDIT-type map held by the inner
 * MTSymbolEdit. Setters write each change into both maps; prepareSave detaches the current edit,
 * so the next change starts a new one, and passes it to the store's save queue. MTSymbolEdit.save
 * recomputes vertex label bounds when a title changed, sends the map to SymbolService, and calls
 * postSave, which assigns the new ID, reloads attributes and fires store events. The find methods
 * query server services directly and turn AccessDeniedException and ServiceConnectException into
 * MTAccessException and MTConnectException. editLock guards the current edit and the remembered
 * old titles, while the attribute list and the changed-attribute map are each locked on
 * themselves.
 */
package se.pelrabex.mt.store;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;
import se.pelrabex.mt.tools.text.TextPainter;

public class MTSymbolImpl extends AbstractMTImpl 
    implements MTSymbol, MTSymbolInternal, BulkSaveable {

    /**
     * Loaded once when the class initialises; the looked-up string becomes the placeholder title
     * for every current language of a newly created symbol.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("Strings");
    private static final String NEW_TITLE = 
        langBundle.getString("MTSymbolImpl.newSymbol");
    /**
     * Last known state of the symbol, either full or partial. Most getters read it directly, and
     * every set* helper writes to it and to the current edit.
     */
    private final ValueMap vm;
    /**
     * Set only by the public setLastModifiedBy. prepareSave reads it so an explicitly chosen user
     * is not replaced by the current user, then resets it, so the choice holds for one save only.
     */
    private boolean overrideLastModifiedBy = false; 
    private MTHistory history;
    private MTUserImpl owner;
    private MTGroupImpl group;
    private MTUserImpl lastModifiedBy;
    private MTUserImpl createdBy;
    /**
     * Rebuilt from the "revisionLog" list whenever a full map is applied; addToRevisionLog changes
     * only this in-memory list.
     */
    private List<MTRevisionLogEntry> revisionLog = new ArrayList<MTRevisionLogEntry>();
    /**
     * Changed locally by addDocument and removeDocument; the server learns of those changes only
     * through the documentOperations list in the edit.
     */
    private List<MTDocument> documents = new ArrayList<MTDocument>();
    private final List<MTExtensionDocument> extensionDocuments = 
        new ArrayList<MTExtensionDocument>();
    private final List<MTAttribute> attributes = new ArrayList<MTAttribute>();
    /**
     * First raw title per language since the last prepareSave. It is moved into the edit so
     * isLabelChanged can compare the new titles against it.
     */
    private final Map<MTLanguageHeader, String> oldTitles = 
        new HashMap<MTLanguageHeader, String>();
    private MTPermissionsImpl permissions;
    /**
     * Keyed by the provider UUID as a string. No method in this class writes it into either value
     * map.
     */
    private final Map<String, Object> pluginData = 
        new HashMap<String, Object>();
    /**
     * Guards creation and detachment of currentEdit and updates to oldTitles, so a setter racing
     * with prepareSave cannot write into an edit that has already left.
     */
    private final Object editLock = new Object();
    /**
     * Created lazily by getCurrentEdit and set back to null by prepareSave; between saves all
     * setters share this one instance.
     */
    private MTSymbolEdit currentEdit;
    /**
     * Held here only through the get and set accessors below.
     */
    private List<MTPluginDataOperations.Data> newPluginData;
    private List<MTPluginDataOperations.Relation> newPluginRelations;
    /**
     * Attribute type to its latest data, with "" for a removed attribute. postSave drains it to
     * fire one change event per type.
     */
    private final Map<MTAttributeType, String> changedAttributes = 
        new HashMap<MTAttributeType, String>();
    
    /**
     * Builds a new, unsaved symbol. An ID of 0 is how createPluginData and postSave recognise that
     * the symbol has never been saved.
     */
    MTSymbolImpl(MTStoreImpl store, SymbolVariant symbolVariant, String uuid) {
        super(store);
        uuid = validate(uuid);
        vm = new ValueMap(ValueMap.Type.FULL, "SymbolEntity");
        vm.putBoolean("hasPluginData", false);
        vm.putLong("id", 0l);
        vm.putString("uuid", uuid);
        // One entry per current language, keyed by language ID: placeholder title, no raw title,
        // not translated.
        HashMap<Long, Map> langMap = new HashMap<Long, Map>();
        for(MTLanguage lang : store.getCurrentLanguages()) {
            Map<String, Object> langMapEntry = new HashMap<String, Object>();
            langMapEntry.put("languageMapTitle", NEW_TITLE);
            langMapEntry.put("languageMapRawTitle", null);
            langMapEntry.put("languageMapTranslated", false);
            langMap.put(lang.getID(), langMapEntry);
        }
        // The same Date goes into both fields, so a new symbol starts with equal created and
        // lastModified times.
        Date now = new Date();
        vm.putMap("languageMap", langMap);
        vm.putString("objectType", symbolVariant.getType().getID());
        vm.putString("alternativeSymbol", symbolVariant.getID());
        vm.putDate("lastModified", now);
        vm.putDate("created", now);
        history = new MTHistoryImpl(store, "SymbolEntity", this);
        owner = (MTUserImpl)store.getCurrentUser();
        group = (MTGroupImpl)store.getCurrentGroup();
        lastModifiedBy = (MTUserImpl)store.getCurrentUser();
        createdBy = (MTUserImpl)store.getCurrentUser();
        // Reads owner, so it must stay after owner is assigned; the defaults are those of the
        // current repository.
        permissions = new MTPermissionsImpl(owner.getDefaultPermissions(store.getCurrentRepository().getID()));
        vm.putBoolean("lockedForEditing", Boolean.FALSE);
        vm.putInteger("revision", 0);
        vm.putBoolean("revisionLocked", Boolean.FALSE);
        vm.putLong("repositoryID", store.getCurrentRepository().getID());
        vm.putList("breakDownModelUUIDs", new ArrayList<String>());
        vm.putMap("properties", new HashMap<String, Map>());
        vm.putList("attributes", new ArrayList<ValueMap>());
        // Stored as an int so that toValueMap and the edit carry the same permissions that the
        // member object holds.
        vm.putInteger("permissions", permissions.getInt());
        // Copies the whole initial state into the edit so the first save sends every field, not
        // just later changes. This must come after the owner, group and user assignments, because
        // the edit's constructor reads them.
        synchronized (editLock) {
            MTSymbolEdit edit = getCurrentEdit();
            edit.getEditValueMap().putAll(vm);
        }
    }
    
    /**
     * Wraps a map received from the server and rejects any other entity type. Only a full map
     * fills the member objects; for a partial map they stay null, and the name getters fall back
     * to flat fields.
     */
    MTSymbolImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        vm = valueMap;
        if(!"SymbolEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: "
                + valueMap.getEntityTypeName()
                + ": Expected \"SymbolEntity\"");
        }
        if (valueMap.isFull()) {
            setMemberVariablesFromValueMap(valueMap);
        }
    }
    
    /**
     * Lazily creates the edit and returns the same instance until prepareSave detaches it. The
     * field is copied inside the lock so the caller gets a consistent reference.
     */
    final MTSymbolEdit getCurrentEdit() {
        MTSymbolEdit currentEdit;
        synchronized (editLock) {
            if(this.currentEdit == null) {
                this.currentEdit = new MTSymbolEdit(this);
            }
            currentEdit = this.currentEdit;
        }
        return currentEdit;
    }

    /**
     * Compared with repoID() by most server lookups and by prepareSave, which refuse symbols from
     * another repository.
     */
    long getRepositoryID() {
        return vm.getLong("repositoryID");
    }
    
    /**
     * Records a changed attribute. It cancels any queued removal of that attribute, merges it into
     * the local list by attribute type, stores its ValueMap under its UUID in the edit's
     * updatedAttributes, and notes its data for the change events fired by postSave.
     */
    void updatedAttribute(MTSymbolAttributeImpl attribute) {
        {
            // An attribute removed and then updated within the same edit must not be sent as both,
            // so its ID is taken off the removal list.
            List removedList = getCurrentEdit().getEditValueMap().getList("removedAttributes");
            if (removedList != null) {
                removedList.remove(attribute.getID());
            }
        }
        
        MTSymbolAttributeImpl valid = null;
        
        synchronized(attributes) {
            // Matched by attribute type UUID, so the list holds one attribute per type. The loop
            // does not stop early, so if several match, the last one wins.
            for(MTAttribute potential : attributes) {
                if(potential.getAttributeTypeUUID().equals(attribute.getAttributeTypeUUID())) {
                    valid = (MTSymbolAttributeImpl)potential;
                }
            }
            if(valid == null) {
                // An attribute type not connected to this symbol type only produces a warning; the
                // attribute is still added.
                if(!attribute.getType().getConnectedSymbolTypes().containsKey(getType())) {
                    final String message = "Adding attribute that should not be connected to this type: %s -> %s";
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, String.format(message, attribute.getType().getTitle(), getTypeID()));
                }
                attributes.add(valid = attribute);
            }else {
                // The existing instance copies the new values, so code already holding that
                // instance sees the update.
                valid.copyOf(attribute);
            }
        }
        
        // The edit's constructor creates this map, but a missing one is recreated here.
        Map<String, ValueMap> map = getCurrentEdit().getEditValueMap().getMap("updatedAttributes");

        if(map == null) {
            map = new HashMap<String, ValueMap>();
            getCurrentEdit().getEditValueMap().putMap("updatedAttributes", map);
        }

        // Keyed by UUID, so repeated updates to the same attribute leave only the latest ValueMap
        // to send.
        map.put(valid.getUUID(), valid.toValueMap());
        synchronized (changedAttributes) {
            changedAttributes.put(valid.getType(), valid.getData());
        }
    }
        
    /**
     * Queues an attribute for deletion. It drops the attribute's pending update, adds its ID to
     * removedAttributes if it was already saved, records "" as its data for the change event, and
     * removes it from the local list.
     */
    void removeAttribute(MTSymbolAttributeImpl attribute) {
        {
            Map<String, ValueMap> map = getCurrentEdit().getEditValueMap().getMap("updatedAttributes");

            if(map != null) { map.remove(attribute.getUUID()); }
        }
        
        // An attribute with ID 0 was never stored on the server, so dropping its pending update is
        // enough.
        if(attribute.getID() != 0) {
            List removedList = getCurrentEdit().getEditValueMap().getList("removedAttributes");
            
            if(removedList == null) {
                removedList = new ArrayList();
                getCurrentEdit().getEditValueMap().putList("removedAttributes", removedList);
            }
            
            // Removing the same attribute twice still sends its ID only once.
            if(!removedList.contains(attribute.getID())) {
                removedList.add(attribute.getID());
            }
        }
            
        synchronized (changedAttributes) {
            changedAttributes.put(attribute.getType(), "");
        }
        synchronized(attributes) { attributes.remove(attribute); }
    }
    
    /**
     * Changes only the last known state; nothing is written to the edit.
     */
    void clearBreakDowns() {
        vm.putList("breakDownModelUUIDs", new ArrayList<String>());
    }
    
    /**
     * Changes the list held in the value map in place. On a map that has no such list, for example
     * a partial one, nothing happens.
     */
    public void addBreakdown(String uuid) {
        uuid = validate(uuid);
        List<String> list = vm.getList("breakDownModelUUIDs");
        if (list != null) {
            list.add(uuid);
        }
    }

    public void removeBreakdown(String uuid) {
        List<String> list = vm.getList("breakDownModelUUIDs");
        if (list != null) {
            list.remove(uuid);
        }
    }
    
    /**
     * For a full map, first refreshes the nested owner, group, user maps, attribute list and
     * permissions from the member objects. It returns the symbol's own map, not a copy.
     */
    @Override
    public ValueMap toValueMap() {
        if (vm.isFull()) {
            vm.putValueMap("owner", owner.toValueMap());
            vm.putValueMap("group", group.toValueMap());
            vm.putValueMap("lastModifiedBy", lastModifiedBy.toValueMap());
            vm.putValueMap("createdBy", createdBy.toValueMap());
            synchronized (attributes) {
                List<ValueMap> attributeMaps = new ArrayList<ValueMap>();
                for (MTAttribute mtAttribute : attributes) {
                    MTSymbolAttributeImpl attribute = (MTSymbolAttributeImpl) mtAttribute;
                    attributeMaps.add(attribute.toValueMap());
                }
                vm.putList("attributes", attributeMaps);
            }
            if (permissions != null) {
                vm.putInteger("permissions", permissions.getInt());
            }
        }
        return vm;
    }

    /**
     * Merges a map received from the server. EDIT and OTHER maps are ignored. A full state is
     * never downgraded: merging a partial map into a full one keeps type FULL. Member objects are
     * rebuilt only when the incoming map is itself full.
     */
    void updateLastKnowState(ValueMap newVM) {
        if(newVM.getType() == ValueMap.Type.EDIT
                || newVM.getType() == ValueMap.Type.OTHER ) {
            return;
        }
        synchronized (vm) {
            ValueMap.Type currentType = vm.getType();
            ValueMap.Type newType = newVM.getType();
            if(currentType == ValueMap.Type.FULL) {
                newType = ValueMap.Type.FULL;
            }
            vm.putAll(newVM);
            vm.setType(newType);
            if(newVM.getType() == ValueMap.Type.FULL) {
                setMemberVariablesFromValueMap(newVM);
            }
        }
    }
    
    /**
     * Any MTSymbolHeader with the same UUID is equal, so a header and a loaded symbol for the same
     * UUID match. hashCode uses the same UUID.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        if(obj instanceof MTSymbolHeader) {
            MTSymbolHeader other = (MTSymbolHeader)obj;
            return getUUID().equals(other.getUUID()) ;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }
    
    /**
     * Looks up data set through setPluginData under the provider's UUID string.
     */
    public Object getPluginData(MTDataProvider provider) {
        return pluginData.get(provider.getProviderUUID().toString());
    }
    
    public void setPluginData(MTDataProvider provider, Object data) {
        pluginData.put(provider.getProviderUUID().toString(), data);
    }
    
    public MTHistory getHistory() {
        return history;
    }
    
    /**
     * Unlike the MTLanguageHeader overload, this has no fallback: a missing languageMap or
     * language entry ends in a NullPointerException.
     */
    @Override
    public String getTitle(long languageID) {
        Map<Long, Map> langMap = vm.getMap("languageMap");
        Map<String, Object> langMapEntry = langMap.get(languageID);
        return (String) langMapEntry.get("languageMapTitle");
    }
    
    /**
     * Returns a copy, so callers cannot change the list that addDocument and removeDocument
     * maintain.
     */
    List<MTDocument> getDocuments() {
        return new ArrayList<>(documents);
    }
    
    /**
     * Stores the caller's list itself and queues no document operations in the edit.
     */
    public void setDocuments(List<MTDocument> documents) {
        this.documents = documents;
    }
    
    /**
     * Returns the live list, so changes made by the caller show up here directly.
     */
    List<MTExtensionDocument> getExtensionDocuments() {
        return extensionDocuments;
    }

    /**
     * Empties the list, then asks each given document to connect itself to this symbol through
     * connectTo.
     */
    public void setExtensionDocuments(List<MTExtensionDocument> extensionDocuments) {
        this.extensionDocuments.clear();

        for(MTExtensionDocument doc : extensionDocuments) {
            doc.connectTo(this);
        }
    }
    
    public void addExtensionDocument(MTExtensionDocument doc) {
        extensionDocuments.add(doc);
    }
    
    public void removeExtensionDocument(MTExtensionDocument doc) {
        extensionDocuments.remove(doc);
    }
    
    /**
     * Builds a snapshot while holding the attribute lock; the predicate runs under that lock.
     */
    public List<MTAttribute> getAttributes(Predicate<MTAttribute> predicate) {
        List<MTAttribute> ret = new ArrayList<>();
        
        synchronized(attributes) {
            for(MTAttribute attribute : attributes) {
                if(predicate.test(attribute)) {
                    ret.add(attribute);
                }
            }
        }
        
        return ret;
    }

    /**
     * When no attribute of this type exists, creates an empty one and keeps it in the list, so
     * later calls for the same type return the same instance. The type must be an
     * MTAttributeTypeImpl, otherwise the cast fails.
     */
    public MTAttribute getAttribute(MTAttributeTypeHeader type) {
        synchronized(attributes) {
            for(MTAttribute candidate : attributes) {
                if(candidate.getAttributeTypeUUID().equals(type.getUUID())) {
                    return candidate;
                }
            }
            
            MTSymbolAttributeImpl newAttribute = new MTSymbolAttributeImpl(getStore(), this, (MTAttributeTypeImpl)type, getRepositoryID());
            attributes.add(newAttribute);
            
            return newAttribute;
        }
    }
    
    /**
     * Every element is checked before syncing, so an invalid list leaves the current attributes
     * unchanged.
     */
    public void setAttribute(List<MTAttribute> attributes) {
        for(MTAttribute attribute : attributes) {
            if(!(attribute instanceof MTSymbolAttributeImpl)) {
                throw new IllegalArgumentException(
                        "One of the attributes is not an attribute for a symbol");
            }
        }

        syncAttributes(attributes);
    }
    
    /**
     * Replaces attributes whose type UUID matches, appends new ones, then drops saved attributes
     * that are missing from toSync. Example: local [A id 5 type X, B id 0 type Y, C id 7 type Z],
     * toSync [A' type X]: A becomes A', B stays because it is unsaved, and C is removed.
     */
    private void syncAttributes(List<MTAttribute> toSync) {
        synchronized (attributes) {
            for (MTAttribute dbAttribute : toSync) {
                boolean isNew = true;
                for (MTAttribute old : attributes) {
                    if (old.getType().getUUID().equals(dbAttribute.getType().getUUID())) {
                        isNew = false;
                        // set replaces an element without changing the list's structure, so it is
                        // allowed inside the for-each loop.
                        attributes.set(attributes.indexOf(old), dbAttribute);
                    }
                }
                if (isNew) {
                    attributes.add(dbAttribute);
                }
            }
            
            // Removals are collected first and applied after the loop, because removing during a
            // for-each over an ArrayList would throw ConcurrentModificationException.
            List<MTAttribute> removedAttributes = new ArrayList<MTAttribute>();
            
            for (MTAttribute old : attributes) {
                if (!toSync.contains(old)) {
                    if(old.getID() != 0) {
                        removedAttributes.add(old);
                    }
                }
            }
            
            attributes.removeAll(removedAttributes);
        }
    }
    
    public Date getCreated() {
        return vm.getDate("created");
    }
    
    @Override
    public Date getLastModified() {
        return vm.getDate("lastModified");
    }
    
    /**
     * A partial map has no user objects, so these getters fall back to the flat name fields sent
     * with partial maps.
     */
    public String getLastModifiedByName() {
        if (lastModifiedBy == null) {
            return vm.getString("lastModifiedByName");
        }
        return lastModifiedBy.getFullName();
    }
    
    public String getOwnerName() {
        if (owner == null) {
            return vm.getString("ownerName");
        }
        return owner.getFullName();
    }
    
    public String getGroupTitle() {
        if (group == null) {
            return vm.getString("groupTitle");
        }
        return group.getTitle();
    }
    
    public String getRawTitle() {
        return getRawTitle(getStore().getCurrentLanguage());
    }
    
    /**
     * The raw title keeps soft hyphens, and setTitle stores it only when the title has them.
     * Without a stored raw title this falls back to the display title, and without a languageMap
     * it returns "".
     */
    @Override
    public String getRawTitle(MTLanguageHeader language) {
        Map<Long, Map> langMap = vm.getMap("languageMap");
        if (langMap != null) {
            Map inner = langMap.get(language.getID());
            String result = inner == null
                ? null : (String) inner.get("languageMapRawTitle");
            if (result == null) {
                return getTitle(language);
            }
            return result;
        }
        return "";
    }

    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    /**
     * Returns "" when either the language map or the entry for this language is missing.
     */
    @Override
    public String getTitle(MTLanguageHeader language) {
        Map<Long, Map> langMap = vm.getMap("languageMap");
        if (langMap != null) {
            Map inner = langMap.get(language.getID());
            return inner == null
                    ? "" : (String)inner.get("languageMapTitle");
        }
        return "";
    }
    
    @Override
    public String getTypeID() {
        return vm.getString("objectType");
    }
    
    /**
     * Resolved by ID through the REST bridge on every call; nothing is cached here.
     */
    @Override
    public SymbolType getType() {
        return getStore().getRestBridge().getSymbolType(getTypeID());
    }
    
    @Override
    public long getID() {
        return vm.getLong("id");
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    @Override
    public SymbolVariant getVariant() {
        String altSymbolString = vm.getString("alternativeSymbol");
        return getStore().getRestBridge().getSymbolVariant(getTypeID(), altSymbolString);
    }
    
    /**
     * A blank or missing reference ID falls back to the UUID, so this never returns null for a
     * symbol that has a UUID.
     */
    public String getReferenceID() {
        String referenceID = vm.getString("referenceID");
        if(referenceID != null && !referenceID.trim().isEmpty()) {
            return referenceID;
        }
        return getUUID();
    }
    
    /**
     * A blank prefix is reported as null, the same as a missing one.
     */
    public String getPrefix() {
        String prefix = vm.getString("prefix");
        if (prefix != null && !prefix.trim().isEmpty()) {
            return prefix;
        }
        return null;
    }

    /**
     * A missing flag counts as unlocked.
     */
    public boolean isPrefixLocked() {
        return Optional.ofNullable(vm.getBoolean("prefixLocked")).orElse(false);
    }
    
    /**
     * The revision number is read once, when this method is called. Stored numbers start at 0 but
     * are reported from 1: stored 0 becomes revision 1, and parentRevision is shifted the same
     * way, with null staying null. No workflow state is reported.
     */
    public MTRevisionInfo getRevision() {
        int revNum = vm.getInteger("revision");
        return new MTRevisionInfo() {
            @Override
            public long getID() {
                return MTSymbolImpl.this.getID();
            }

            public int getRevision() {
                return revNum + 1;
            }

            public Integer getParentRevision() {
                Integer parent = MTSymbolImpl.this.vm.getInteger("parentRevision");

                return parent == null ? null : parent + 1;
            }

            public boolean isLocked() {
                return MTSymbolImpl.this.isRevisionLocked();
            }

            public WorkflowState getWorkflowState() {
                return null;
            }
        };
    }
    
    @Override
    public boolean isRevisionLocked() {
        return vm.getBoolean("revisionLocked");
    }

    /**
     * The default language always counts as translated. A missing map, language entry or flag is
     * logged as SEVERE and also counts as translated, so incomplete data never marks the symbol
     * untranslated.
     */
    public boolean isTranslated(MTLanguage lang) {
        if (lang == null) {
            throw new IllegalArgumentException("lang can not be null");
        }
        if(lang.isDefaultLanguage()) {
            return true;
        }
        Map<Long, Map> langMap = vm.getMap("languageMap");
        if(langMap == null) {
            Logger.getLogger(MTSymbolImpl.class.getName()).log(
                    Level.SEVERE,
                    String.format("No langMap for language '%s' (id=%s)",
                            lang.getTitle(), lang.getID()));
            return true;
        }
        Map langEntry = langMap.get(lang.getID());
        if(langEntry == null) {
            Logger.getLogger(MTSymbolImpl.class.getName()).log(
                    Level.SEVERE,
                    String.format("symbol (id=%s) does not have an entry in langMap "
                            + "for language '%s' (id=%s)",
                            getID(), lang.getTitle(), lang.getID()));
            return true;
        }
        Boolean translated = (Boolean)langEntry.get("languageMapTranslated");
        if (translated == null) {
            Logger.getLogger(MTSymbolImpl.class.getName()).log(
                    Level.SEVERE,
                    String.format("symbol (id=%s) does not have an entry "
                            + "for translated for language '%s' (id=%s)",
                            getID(), lang.getTitle(), lang.getID()));
            return true;
        }
        return translated;
    }

    /**
     * True only if every current language is translated; with no current languages, the result is
     * true.
     */
    public boolean isTranslated() {
        for(MTLanguage lang : getStore().getCurrentLanguages()) {
            if(!isTranslated(lang)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Changes the entry in place, then setLanguageMap puts a deep copy into the edit. The language
     * must already have an entry.
     */
    public void setTranslated(MTLanguage lang, boolean translated) {
        Map<Long, Map> langMap = vm.getMap("languageMap");
        (langMap.get(lang.getID())).put("languageMapTranslated", translated);
        setLanguageMap("languageMap", langMap);
    }
    
    /**
     * A full symbol returns itself without a call to the server. Otherwise it fetches by ID and
     * merges the result; null means the server returned nothing for this ID.
     */
    public MTSymbol expand() throws MTAccessException {
        if (vm.isFull()) {
            return this;
        }
        try {
            List<ValueMap> result = service(SymbolService.class).getSymbols(idList(getID()));
            if (result.isEmpty()) {
                return null;
            }
            ValueMap fetchedVM = result.get(0);
            updateLastKnowState(fetchedVM);
            return this;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error expanding symbol with id=" + getID(), t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
        
    /**
     * Only for symbols in the current repository. Headers are sorted case-insensitively by "prefix
     * title", so prefix "A" with title "zeta" gives "A zeta" and sorts before an unprefixed
     * "beta".
     */
    public List<MTModelHeader> findBreakdownHeaders() throws MTAccessException {
        if (getRepositoryID() != repoID()) {
            throw new MTAccessException("The symbol does not belong to the current repository!");
        }
        try {
            List<Long> idList = service(SymbolService.class).getBreakdownModelIDs(repoID(), workspaceID(), getID());
            // An empty ID list skips the model store call entirely.
            List<MTModelHeader> result = idList.isEmpty()
                    ? new ArrayList<>() : getStore().getModelStore().findModelHeaders(idList);
            Collections.sort(result, (a, b) -> {
                String s1 = a.getTitle();
                if (a.getPrefix() != null) {
                    s1 = a.getPrefix() + " " + s1;
                }
                String s2 = b.getTitle();
                if (b.getPrefix() != null) {
                    s2 = b.getPrefix() + " " + s2;
                }
                return s1.compareToIgnoreCase(s2);
            });
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading breakdown model headers for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
        
    /**
     * Same lookup as findBreakdownHeaders, but it loads full models and sorts by title alone,
     * ignoring prefixes.
     */
    public List<MTModel> findBreakdowns() throws MTAccessException {
        if (getRepositoryID() != repoID()) {
            throw new MTAccessException("The symbol does not belong to the current repository!");
        }
        try {
            List<Long> idList = service(SymbolService.class).getBreakdownModelIDs(repoID(), workspaceID(), getID());
            List<MTModel> result = idList.isEmpty()
                    ? new ArrayList<MTModel>() : getStore().getModelStore().findModels(idList);

            Collections.sort(result, new Comparator<MTModel>() {
                @Override
                public int compare(MTModel o1, MTModel o2) {
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            });
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading breakdown models for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    /**
     * Fetches every attribute from the server on each call instead of reading the local list;
     * returns null when no attribute has this type.
     */
    public MTAttribute findAttributeByType(String typeUUID) throws MTAccessException {
        for (MTAttribute attribute : findAttributes()) {
            if (attribute.getAttributeTypeUUID().equals(typeUUID)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Headers and full attributes come from different SymbolService calls, and both are wrapped as
     * attributes bound to this symbol.
     */
    public List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {
        try {
            List<MTAttributeHeader> result = new ArrayList<MTAttributeHeader>();
            List<ValueMap> valueMaps = service(SymbolService.class).getDescriptionHeaders(getID());
            for (ValueMap map : valueMaps) {
                result.add(new MTSymbolAttributeImpl(getStore(), map, this));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attribute headers for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTAttribute> findAttributes() throws MTAccessException {
        try {
            List<MTAttribute> result = new ArrayList<MTAttribute>();
            List<ValueMap> valueMaps = service(SymbolService.class).getDescriptions(getID());
            for (ValueMap map : valueMaps) {
                result.add(new MTSymbolAttributeImpl(getStore(), map, this));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attributes for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Uses the symbol's own repository ID and, unlike the edge and model lookups, does not check
     * it against the current repository.
     */
    public List<Long> findDocumentIDs() throws MTAccessException {
        try {
            return service(SymbolService.class).getDocuments(getID(), getRepositoryID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading document IDs for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }

    }

    /**
     * The ID list is fetched right away; the iterator then resolves the documents from it.
     */
    public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
        return new MTBatchIterator.DocumentHeaders(getStore(), findDocumentIDs());
    }
    
    public MTIterator<MTDocument> findDocuments() throws MTAccessException {
        return new MTBatchIterator.Documents(getStore(), findDocumentIDs());
    }

    /**
     * Two calls: SymbolService gives the document IDs for the provider, then DocumentService loads
     * their maps.
     */
    public List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException {
        try {
            List<MTExtensionDocument> result = new ArrayList<>();
            List<Long> idList = service(SymbolService.class).getExtensionDocuments(getID(), provider);
            List<ValueMap> valueMaps = service(DocumentService.class).getExtensionDocuments(idList);
            for (ValueMap map : valueMaps) {
                result.add(new MTExtensionDocumentImpl(getStore(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading extension documents for symbol: ", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Looks up edges in the current workspace snapshot, only for symbols of the current
     * repository.
     */
    public List<Long> findEdgeIDs() throws MTAccessException {
        if (getRepositoryID() != repoID()) {
            throw new MTAccessException("The symbol does not belong to the current repository!");
        }
        try {
            return service(SymbolService.class).getRelationsInSnapshot(getID(), repoID(), workspaceID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading edge IDs for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    public Map<Long, Boolean> findParticipatesInModelIDs() throws MTAccessException {
        if (getRepositoryID() != repoID()) {
            throw new MTAccessException("The symbol does not belong to the current repository!");
        }
        try {
            return service(SymbolService.class).getParticipatesIn(getID(), repoID(), workspaceID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading 'Participates in' model IDs for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    /**
     * A LinkedHashMap keeps the title-sorted order of the headers, and each header is paired with
     * its flag from the ID map.
     */
    public Map<MTModelHeader, Boolean> findParticipatesInModels() throws MTAccessException {
        if (getRepositoryID() != repoID()) {
            throw new MTAccessException("The symbol does not belong to the current repository!");
        }
        try {
            Map<MTModelHeader, Boolean> result = new LinkedHashMap<>();
            Map<Long, Boolean> idMap = findParticipatesInModelIDs();
            if (!idMap.isEmpty()) {
                List<MTModelHeader> models = getStore().getModelStore()
                        .findModelHeaders(new ArrayList<>(idMap.keySet()))
                        .stream()
                        .sorted((MTModelHeader o1, MTModelHeader o2) ->
                                o1.getTitle().compareToIgnoreCase(o2.getTitle())
                        ).collect(Collectors.toList());
                models.forEach(model -> result.put(model, idMap.get(model.getID())));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading 'Participates in' model IDs for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<Long> findResponsibleForDocumentIDs() throws MTAccessException {
        try {
            return service(SymbolService.class).getResponsibleForDocuments(getID(), getRepositoryID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading 'Responsible for' document IDs for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTIterator<MTVertexHeader> findVertexHeaders() throws MTAccessException {
        return new MTBatchIterator.VertexHeaders(getStore(), findVertexIDs());
    }

    public MTIterator<MTVertex> findVertices() throws MTAccessException {
        return new MTBatchIterator.Vertices(getStore(), findVertexIDs());
    }

    /**
     * Needs a saved symbol (ID not 0) and a provider. The new data carries the symbol's last-seen
     * date and is not saved by this method.
     */
    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        if(getID() == 0) {
            throw new IllegalStateException(
                    "Trying to create plugin data for a symbol that has not been saved."
            );
        }
        if(provider == null) {
            throw new IllegalArgumentException("No data provider supplied.");
        }
        MTPluginDataImpl newData = 
                new MTPluginDataImpl(getStore(), 
                        provider.getProviderUUID().toString(), key, null, 
                        getID(), null, null, null, true);
        newData.setLastSeenDate(vm.getLastSeenDate());
        return newData;
    }

    public Collection<MTPluginData> findPluginData(MTDataProvider provider,
            String key) throws MTAccessException {
        try {
            List<MTPluginData> result = new ArrayList<>();
            List<ValueMap> valueMaps = service(PluginDataService.class)
                    .getPluginDataForSymbol(provider.getProviderUUID().toString(), key, getID());
            for (ValueMap map : valueMaps) {
                result.add(new MTPluginDataImpl(getStore(), provider.getProviderUUID().toString(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading plugin data", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Revisions are looked up by repository and UUID rather than by ID, so they cover all
     * revisions of the symbol.
     */
    public List<MTRevisionInfo> findRevisions() {
        try {
            List<MTRevisionInfo> result = new ArrayList<>();
            List<ValueMap> valueMaps = service(RevisionService.class)
                    .getSymbolRevisions(vm.getLong("repositoryID"),
                            getUUID());
            for(ValueMap map  : valueMaps) {
                result.add(new MTRevisionInfoImpl(getStore(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading revisions", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * These getters need a full map; on a partial one, assertFull fails before any null member
     * could be returned.
     */
    public MTGroupHeader getGroup() {
        vm.assertFull();
        return group;
    }

    public MTUserHeader getLastModifiedBy() {
        vm.assertFull();
        return lastModifiedBy;
    }

    public MTUserHeader getOwner() {
        vm.assertFull();
        return owner;
    }

    /**
     * Unlike the other full-state getters, a partial map is logged and gives an empty list instead
     * of an exception. The result is a read-only view of the live list, so later changes show
     * through.
     */
    public Collection<String> getBreakdownUUIDs() {
        synchronized (vm) {
            try {
                vm.assertFull();
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName())
                        .log(Level.WARNING, null, ex);
                return new ArrayList<>();
            }
            List<String> breakdownUUIDs = vm.getList("breakDownModelUUIDs");
            return Collections.unmodifiableCollection(breakdownUUIDs);
        }
    }

    /**
     * Writes two separate copies: the full list as breakDownModelUUIDs and the same contents as
     * newBreakDownModelUUIDs, each into both maps.
     */
    public void setBreakdownUUIDs(Collection<String> models) {
        vm.assertFull();
        setList("breakDownModelUUIDs", new ArrayList<>(models));
        setList("newBreakDownModelUUIDs", new ArrayList<>(models));
    }

    /**
     * Detaches the edit and attaches the handler, so remote-change errors during the queued save
     * go to the handler instead of being thrown.
     */
    public void queueSave(MTRemoteChangeHandler exceptionHandler) {
        MTSymbolEdit edit = prepareSave();
        edit.setExceptionHandler(exceptionHandler);
        getStore().queueEdit(edit);
    }

    /**
     * Sends this symbol's ID with its last-seen date. A LockException becomes
     * MTRemoteChangeException code 1 and an OutOfDateException code 0, the same mapping that
     * remove and the edit use.
     */
    public void lock() throws MTAccessException, MTRemoteChangeException {
        Map<Long, Date> singleMap =
                Collections.singletonMap(getID(), vm.getLastSeenDate());
        try {
            service(SymbolService.class).lockSymbols(singleMap);
        } catch (LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1, ex.getUserID(), ex.getUserFullName(),
                    objectName, ex.getId(), ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0, ex.getUserID(), ex.getUserFullName(),
                    objectName, ex.getId(), ex.isModel());
        }
    }

    /**
     * An unsaved symbol (ID 0 or less) has no server lock to release.
     */
    public void releaseLock() {
        if (getID() > 0) {
            service(SymbolService.class).releaseLocksOnSymbols(idSet(getID()));
        }
    }

    /**
     * Blocks until the edit has been processed. No handler is set on this edit, so its save throws
     * remote-change errors instead of passing them on.
     */
    public void save() throws MTAccessException, MTRemoteChangeException {
        try {
            MTSymbolEdit edit = prepareSave();
            getStore().queueAndBlockEdit(edit);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    /**
     * setType may switch to the type's first variant; the requested variant's ID is then written
     * over it.
     */
    public void setVariant(SymbolVariant variant) {
        vm.assertFull();
        setType(variant.getType());
        setString("alternativeSymbol", variant.getID());
    }
    
    /**
     * The repository check applies only to MTDocumentImpl instances. The local list stays free of
     * duplicates, but an add operation (code 1) is appended on every call, so adding the same
     * document twice queues two operations.
     */
    public void addDocument(MTDocument document) {
        vm.assertFull();
        if (document instanceof MTDocumentImpl
                && ((MTDocumentImpl) document).getRepositoryID() != getRepositoryID()) {
            throw new IllegalArgumentException(
                    "The document does not belong to the same repository as the symbol.");
        }
        if (document.getID() <= 0) {
            throw new IllegalArgumentException("Cannot add a document before it has been saved.");
        }
        synchronized (editLock) {
            if (!documents.contains(document)) {
                documents.add(document);
            }
            ((List<CollectionOperation>) getCurrentEdit().getEditValueMap().getList("documentOperations")).add(
                    new CollectionOperation((byte) 1, document.getID()));
        }
    }
    
    /**
     * Uses the store's current language.
     */
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    public void setTitle(MTLanguageHeader lang, String title) {
        title = validate(title);
        vm.assertFull();

        if(title.length() > 254) {
            title = title.substring(0, 254);
        }

        String currentTitle = getRawTitle(lang);
        if(!currentTitle.equals(title)) {
            // Only the first title since the last save is remembered, so changing the title back
            // and forth still compares against the saved value. prepareSave hands this map to the
            // edit for isLabelChanged and clears it.
            synchronized (editLock) {
                if(!oldTitles.containsKey(lang)) {
                    oldTitles.put(lang, currentTitle);
                }
            }

            Map<Long, Map> langMap = vm.getMap("languageMap");

            String raw = title;

            title = title.replaceAll("\u00AD","");

            langMap.get(lang.getID()).put("languageMapTitle", title);

            if(raw.contains("\u00AD")) {
                langMap.get(lang.getID()).put("languageMapRawTitle", raw);
            } else {
                langMap.get(lang.getID()).put("languageMapRawTitle", null);
            }

            setLanguageMap("languageMap", langMap);
        }
    }

    /**
     * Needs a full map, like the other user getters.
     */
    public MTUserHeader getCreatedBy() {
        vm.assertFull();
        return createdBy;
    }

    public List<MTRevisionLogEntry> getRevisionLog() {
        vm.assertFull();
        return Collections.unmodifiableList(revisionLog);
    }
    
    /**
     * Returns a copy, so changing it does not touch this symbol; use setPermissions to apply
     * changes.
     */
    public MTPermissions getPermissions() {
        vm.assertFull();
        return new MTPermissionsImpl(permissions);
    }

    /**
     * The "UNREADABLE" type denies everyone, admins included. Since && binds tighter than ||,
     * access is granted to an admin, or if all may read, or if group read is set and the user
     * belongs to the symbol's group, or if owner read is set and the user is the owner.
     */
    public boolean canUserRead(MTUser user) {
        if ("UNREADABLE".equals(getTypeID())) {
            return false;
        }
        return user.isAdmin()
                || permissions.isAllRead()
                || permissions.isGroupRead()
                && ((MTUserImpl) user).getGroups(getStore().getCurrentRepository().getID()).contains(getGroup())
                || permissions.isOwnerRead() && getOwner().equals(user);
    }

    /**
     * Same rule as canUserRead, using the write flags.
     */
    @Override
    public boolean canUserWrite(MTUser user) {
        if ("UNREADABLE".equals(getTypeID())) {
            return false;
        }
        return user.isAdmin()
                || permissions.isAllWrite()
                || permissions.isGroupWrite()
                && ((MTUserImpl) user).getGroups(getStore().getCurrentRepository().getID()).contains(getGroup())
                || permissions.isOwnerWrite() && getOwner().equals(user);
    }

    /**
     * The server returns the IDs it removed; false means this symbol was not among them. The
     * removal event fires only after a successful removal.
     */
    public boolean remove() throws MTAccessException, MTRemoteChangeException {
        if (getRepositoryID() != repoID()) {
            // Here a symbol from another repository raises IllegalStateException, whereas the find
            // methods raise MTAccessException.
            throw new IllegalStateException("The symbol does not belong to the current repository!");
        }
        try {
            if (!service(SymbolService.class).removeSymbols(repoID(),
                    workspaceID(), idList(getID())).contains(getID())) {
                return false;
            }
            if(getStore().getSymbolStore() instanceof MTSymbolStoreImpl) {
                ((MTSymbolStoreImpl)getStore().getSymbolStore()).fireSymbolRemoved(this);
            }
            return true;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error removing symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        } catch (LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        }
    }

    /**
     * Passes HistoryService's result through unchanged.
     */
    public Long restore() {
        try {
            return service(HistoryService.class).restoreSymbol(
                    workspaceID(), getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error restoring symbol", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Same checks as addDocument; queues a remove operation (code -1) even if the document was not
     * in the local list.
     */
    public void removeDocument(MTDocumentHeader document) {
        vm.assertFull();
        if (document instanceof MTDocumentImpl
                && ((MTDocumentImpl) document).getRepositoryID() != getRepositoryID()) {
            throw new IllegalArgumentException(
                    "The document does not belong to the same repository as the symbol.");
        }
        if (document.getID() <= 0) {
            throw new IllegalArgumentException("Cannot remove a document before it has been saved.");
        }
        synchronized (editLock) {
            documents.remove(document);
            ((List<CollectionOperation>) getCurrentEdit().getEditValueMap().getList("documentOperations")).add(
                    new CollectionOperation((byte) -1, document.getID()));
        }
    }
    
    /**
     * A blank reference ID is stored as null, so getReferenceID falls back to the UUID.
     */
    public void setReferenceID(String referenceID) {
        referenceID = validate(referenceID);
        if(referenceID != null && referenceID.trim().isEmpty()) {
            referenceID = null;
        }
        setString("referenceID", referenceID);
    }

    /**
     * Ignored entirely while the prefix is locked. A blank prefix is stored as null.
     */
    public void setPrefix(String prefix) {
        prefix = validate(prefix);

        if(!isPrefixLocked()) {
            if (prefix != null && prefix.trim().isEmpty()) {
                prefix = null;
            }
            setString("prefix", prefix);
        }
    }

    public void setPrefixLocked(boolean locked) {
        setBoolean("prefixLocked", locked);
    }
    
    /**
     * Only MTGroupImpl instances are accepted, because of the cast.
     */
    public void setGroup(MTGroupHeader group) {
        vm.assertFull();
        this.group = (MTGroupImpl) group;
        setValueMap("group", this.group.toValueMap());
    }

    public void setOwner(MTUserHeader owner) {
        vm.assertFull();
        this.owner = (MTUserImpl) owner;
        setValueMap("owner", this.owner.toValueMap());
    }

    /**
     * Copies the argument, so later changes to the caller's object do not reach this symbol.
     */
    public void setPermissions(MTPermissions permissions) {
        vm.assertFull();
        this.permissions = new MTPermissionsImpl(permissions);
        setInteger("permissions", this.permissions.getInt());
    }
    
    public void setPermissions(int permissions) {
        vm.assertFull();
        this.permissions = new MTPermissionsImpl(permissions);
        setInteger("permissions", this.permissions.getInt());
    }
    
    /**
     * Marks the choice so the next prepareSave keeps this user instead of stamping the current
     * one.
     */
    public void setLastModifiedBy(MTUserHeader user) {
        vm.assertFull();
        lastModifiedBy = (MTUserImpl)user;
        setValueMap("lastModifiedBy", lastModifiedBy.toValueMap());
        overrideLastModifiedBy = true;
    }
    
    public void setCreatedBy(MTUserHeader user) {
        vm.assertFull();
        createdBy = (MTUserImpl) user;
        setValueMap("createdBy", createdBy.toValueMap());
    }

    /**
     * Properties are nested: provider to a map of name to value. An unknown provider gives null.
     */
    public String getProperty(String provider, String name) {
        vm.assertFull();
        Map<String, Map> properties = vm.getMap("properties");
        Map<String, String> map = properties.get(provider);

        if(map == null) {
            return null;
        }

        return map.get(name);
    }

    public Set<String> getPropertyKeys(String provider) {
        vm.assertFull();
        Map<String, Map> properties = vm.getMap("properties");
        Map<String, String> map = properties.get(provider);

        if(map == null) {
            return new HashSet<String>();
        }

        return new HashSet<String>(map.keySet());
    }

    public Set<String> getPropertyProviders() {
        vm.assertFull();
        Map<String, Map> properties = vm.getMap("properties");
        return new HashSet<String>(properties.keySet());
    }

    /**
     * Changes the nested map in place, creating the provider's map if needed, then puts the same
     * map into both value maps.
     */
    public void setProperty(String provider, String name, String value) {
        provider = validate(provider);
        name = validate(name);
        value = validate(value);
        vm.assertFull();
        Map<String, Map> properties = vm.getMap("properties");
        setProperty(properties, provider, name, value);
        setMap("properties", properties);
    }

    public void removeProperty(String provider, String name) {
        vm.assertFull();
        Map<String, Map> properties = vm.getMap("properties");
        removeProperty(properties, provider, name);
        setMap("properties", properties);
    }

    /**
     * Each of these methods wraps this symbol in an MTRevisionOperationImpl of one operation type;
     * AccessDenied and connection errors are mapped to the store exceptions.
     */
    public MTRevisionOperation lockRevision() {
        try {
            return new MTRevisionOperationImpl(
                    getStore(), this, MTRevisionOperation.OperationType.LOCK_REVISION);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException(
                    "Failed to prepare lock operation on symbol.", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTRevisionOperation changeRevision() {
        try {
            return new MTRevisionOperationImpl(
                    getStore(), this, MTRevisionOperation.OperationType.CHANGE_REVISION);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException(
                    "Failed to prepare lock operation on symbol.", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTRevisionOperation createRevision() {
        try {
            return new MTRevisionOperationImpl(
                    getStore(), this, MTRevisionOperation.OperationType.CREATE_REVISION);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException(
                    "Failed to prepare lock operation on symbol.", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTRevisionOperation revertToRevision(final MTRevisionInfo rev) {
        try {
            return
                    new MTRevisionOperationImpl(getStore(), this,
                            MTRevisionOperation.OperationType.REVERT_TO_REVISION,
                            rev);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException(
                    "Failed to prepare lock operation on symbol.", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    /**
     * Waits for queued saves first, so the loaded symbol includes pending changes. Any failure
     * while waiting is rethrown unchecked, and the complete symbol is the first item loaded for
     * this single ID.
     */
    @Override
    public MTCompleteSymbol load() {        
        try {
            getStore().waitUntilCurrentQueueIsSaved();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return new MTBatchIterator.CompleteSymbols(getStore(), 
                Arrays.asList(new Long[]{getID()})).next();
    }

    public MTPluginDataOperations getPluginDataBulkOperations() {
        return new MTPluginDataOperationsImpl(getStore(), this);
    }
    
    public List<MTPluginDataOperations.Data> getNewPluginData() {
        return newPluginData;
    }
    
    public void setNewPluginData(List<MTPluginDataOperations.Data> data) {
        newPluginData = data;
    }
    
    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
        return newPluginRelations;
    }
        
    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations) {
        newPluginRelations = relations;
    }
    
    /**
     * Reads the server's flag; a new symbol starts with false.
     */
    public boolean hasPluginData() {
        return vm.getBoolean("hasPluginData");
    }

    /**
     * Besides the plain field, the edit gets overrideLastModified, which is set only on this
     * explicit path.
     */
    public void setLastModified(Date date) {
        vm.putDate("lastModified", date);
        getCurrentEdit().getEditValueMap().putDate("lastModified", date);
        getCurrentEdit().getEditValueMap().putDate("overrideLastModified", date);
    }
    
    /**
     * Mirrors setLastModified, for the creation date.
     */
    public void setCreated(Date date) {
        vm.putDate("created", date);
        getCurrentEdit().getEditValueMap().putDate("created", date);
        getCurrentEdit().getEditValueMap().putDate("overrideCreated", date);
    }
    
    /**
     * Changes only the last known state; nothing is queued for saving.
     */
    public void setRevisionLocked(boolean revisionLocked) {
        vm.putBoolean("revisionLocked", revisionLocked);
    }
    
    public void addToRevisionLog(MTRevisionLogEntry entry) {
        revisionLog.add(entry);
    }
    
    public void setOwnerVertexID(long id) {
        vm.putLong("ownerVertexID", id);
    }
    
    /**
     * If the current variant is not among the new type's variants, falls back to the first one:
     * switching to a type with variants [v1, v2] while on v3 selects v1. A type with no variants
     * makes get(0) throw.
     */
    public final void setType(SymbolType type) {
        setString("objectType", type.getID());
        
        List<SymbolVariant> variants = type.getVariants();
        boolean currentVariantOk = false;
        
        for(SymbolVariant variant : variants) {
            // Compares against the stored variant, which setString above has not changed; only
            // objectType was updated.
            if(variant.getID().equals(vm.getString("alternativeSymbol"))) {
                currentVariantOk = true;
            }
        }
        
        if(!currentVariantOk) {
            setString("alternativeSymbol", variants.get(0).getID());
        }
    }
    
    /**
     * Only the last known state holds this value; it is never written to the edit.
     */
    @Override
    public Long ownerVertexID() {
        return vm.getLong("ownerVertexID");
    }

    @Override
    public void removeOwnerVertexID() {
        vm.putLong("ownerVertexID", null);
    }
    
    /**
     * Copies the full state into the edit so the next save sends every field, as for a symbol
     * created on the client.
     */
    protected void treatAsNew() {
        synchronized(editLock) {
            getCurrentEdit().getEditValueMap().putAll(vm);
        }
    }

    /**
     * Detaches the edit as save does and adds the UUID, which postBulkSave uses to find this
     * symbol's ID in the bulk result.
     */
    @Override
    public ValueMap getBulkSaveValueMap() {
        MTSymbolEdit edit = prepareSave();
        ValueMap editVM = edit.getEditValueMap();
        editVM.putString("uuid", getUUID());
        return editVM;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        postSave(this, result.getID(getUUID()));
    }

    /**
     * Refuses partial, unreadable and foreign-repository symbols. It stamps the current user
     * unless one was set explicitly, moves the remembered old titles into the edit, and detaches
     * it, so changes after this point go into a new edit. The stamp must come before the detach to
     * land in this edit.
     */
    private MTSymbolEdit prepareSave() {
        vm.assertFull();
        if ("UNREADABLE".equals(getTypeID())) {
            throw new IllegalStateException("Cannot save symbol: Permission denied.");
        }
        if (getRepositoryID() != repoID()) {
            throw new IllegalStateException("The symbol does not belong to the current repository!");
        }
        MTSymbolEdit edit;
        synchronized (editLock) {
            if (!overrideLastModifiedBy) {
                // The cast selects the package-private overload, so this automatic stamp does not
                // set overrideLastModifiedBy.
                setLastModifiedBy((MTUserImpl)getStore().getCurrentUser());
            }
            overrideLastModifiedBy = false;
            edit = getCurrentEdit();
            edit.savedOldTitles.putAll(oldTitles);
            oldTitles.clear();
            currentEdit = null;
        }
        return edit;
    }
    
    /**
     * Computes newSymbol before setID, so a symbol saved for the first time (ID 0) fires an added
     * event. A null newID, when a handler absorbed the error, leaves the ID unchanged.
     */
    private void postSave(MTSymbolImpl symbol, Long newID) {
        boolean newSymbol = getID() == 0;
        
        if(newID != null) {
            // The cache key is built before the ID changes, so the store can find the entry cached
            // under the old ID.
            SymbolCacheKey oldCacheKey = SymbolCacheKey.keyFromSymbol(symbol, SymbolCacheKey.workspaceUUIDFrom(getStore()));
            
            setID(newID);
            
            // Reloading from the server replaces local attributes with their saved, ID-bearing
            // versions.
            syncAttributes(symbol.findAttributes());
            
            getStore().getSymbolStore().idChanged(oldCacheKey);
        }

        if(getStore().getSymbolStore() instanceof MTSymbolStoreImpl) {
            Map<MTAttributeType, String> changedSnapshot;
            synchronized (changedAttributes) {
                // Copied and cleared under the lock, so attribute changes made while events fire
                // are kept for the next save.
                changedSnapshot = new HashMap<>(changedAttributes);
                changedAttributes.clear();
            }
            // A new symbol gets one added event. An existing one gets a general change event (code
            // 1) and then one event per changed attribute type (code 2) with its data, "" for a
            // removal.
            if(newSymbol) {
                ((MTSymbolStoreImpl)getStore().getSymbolStore()).fireSymbolAdded(symbol);

            } else {
                ((MTSymbolStoreImpl)getStore().getSymbolStore()).fireSymbolChanged(symbol, 1);

                for(MTAttributeType changed : changedSnapshot.keySet()) {
                    String attributeData = changedSnapshot.get(changed);
                    ((MTSymbolStoreImpl)getStore().getSymbolStore()).fireSymbolChanged(symbol, changed, attributeData, 2);
                }
            }
        }
    }
    
    Date getLastSeenDate() {
        return vm.getLastSeenDate();
    }
    
    private void setID(long id) {
        vm.putLong("id", id);
    }

    /**
     * Creates the provider's map on first use.
     */
    private void setProperty(Map<String, Map> propertyMap, String pluginUUID, String name, String value) {
        Map map = propertyMap.get(pluginUUID);
        if (map == null) {
            map = new HashMap<String, String>();
            propertyMap.put(pluginUUID, map);
        }
        map.put(name, value);
    }

    private void removeProperty(Map<String, Map> propertyMap, String pluginUUID, String name) {
        Map map = propertyMap.get(pluginUUID);
        if (map != null) {
            map.remove(name);
        }
    }
    
    /**
     * Only for symbols of the current repository; both vertex iterators and the edit's label-bound
     * recalculation use it.
     */
    private List<Long> findVertexIDs() throws MTAccessException {
        if (getRepositoryID() != repoID()) {
            throw new MTAccessException("The symbol does not belong to the current repository!");
        }
        try {
            return service(VertexService.class).getVertexIDsForSymbol(workspaceID(), getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading vertex IDs for symbol:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    /**
     * Updates the member and the edit but not the last known state, and leaves the override flag
     * unset.
     */
    void setLastModifiedBy(MTUserImpl user) {
        this.lastModifiedBy = user;
        getCurrentEdit().getEditValueMap().putValueMap("lastModifiedBy", user.toValueMap());
    }
    
    /**
     * The set helpers below all write the same key into both the last known state and the current
     * edit.
     */
    void setDate(String key, Date d) {
        vm.putDate(key, d);
        getCurrentEdit().getEditValueMap().putDate(key, d);
    }
    
    void setBoolean(String key, boolean b) {
        vm.putBoolean(key, b);
        getCurrentEdit().getEditValueMap().putBoolean(key, b);
    }
    
    void setList(String key, List list) {
        vm.putList(key, list);
        getCurrentEdit().getEditValueMap().putList(key, list);
    }
    
    private void setInteger(String key, Integer value) {
        vm.putInteger(key, value);
        getCurrentEdit().getEditValueMap().putInteger(key, value);
    }
    
    private void setString(String key, String value) {
        vm.putString(key, value);
        getCurrentEdit().getEditValueMap().putString(key, value);
    }
    
    /**
     * The edit gets a deep copy of each language entry, because setTitle and setTranslated change
     * the entries of the state map in place. Without the copy, those changes would also alter an
     * edit already detached and queued.
     */
    private void setLanguageMap(String key, Map<Long, Map> map) {
        vm.putMap("languageMap", map);
        Map<Long, Map> clone = new HashMap<Long, Map>();
        for(Map.Entry<Long, Map> entry : map.entrySet()) {
            Map inner = new HashMap<>();
            inner.putAll(entry.getValue());
            clone.put(entry.getKey(), inner);
        }
        getCurrentEdit().getEditValueMap().putMap(key, clone);
    }
    
    /**
     * The parameter hides the field, hence this.vm for the symbol's own state.
     */
    private void setValueMap(String key, ValueMap vm) {
        this.vm.putValueMap(key, vm);
        getCurrentEdit().getEditValueMap().putValueMap(key, vm);
    }
    
    private void setMap(String key, Map map) {
        vm.putMap(key, map);
        getCurrentEdit().getEditValueMap().putMap(key, map);
    }
    
    /**
     * Rebuilds users, group, revision log, history and permissions from a full map. Attributes go
     * through syncAttributes, so unsaved local attributes survive a refresh. Missing permissions
     * fall back to the fixed value 31.
     */
    private void setMemberVariablesFromValueMap(ValueMap symbolVM) {
        MTStoreImpl store = getStore();
        owner = new MTUserImpl(store, symbolVM.getValueMap("owner"));
        group = new MTGroupImpl(store, symbolVM.getValueMap("group"));
        lastModifiedBy = new MTUserImpl(store, symbolVM.getValueMap("lastModifiedBy"));
        createdBy = new MTUserImpl(store, symbolVM.getValueMap("createdBy"));

        revisionLog = new ArrayList<MTRevisionLogEntry>();
        List<ValueMap> revisionVmList = (List<ValueMap>) symbolVM.getList("revisionLog");
        if (revisionVmList != null) {
            for (ValueMap logVM : revisionVmList) {
                revisionLog.add(new MTRevisionLogEntryImpl(store, logVM));
            }
        }
        List<ValueMap> attributesVmList = (List<ValueMap>) symbolVM.getList("attributes");
        List<MTAttribute> dbAttributes = new ArrayList<MTAttribute>();
        if (attributesVmList != null) {
            for (ValueMap attributeVM : attributesVmList) {
                dbAttributes.add(new MTSymbolAttributeImpl(store, attributeVM, this));
            }
        }
        
        syncAttributes(dbAttributes);
        
        history = new MTHistoryImpl(store, "SymbolEntity", this,
                symbolVM.getString("path"),
                symbolVM.getBoolean("edited"));
        Integer perm = symbolVM.getInteger("permissions");
        if (perm != null) {
            permissions = new MTPermissionsImpl(perm);
        } else {
            permissions = new MTPermissionsImpl(31);
        }
    }

    /**
     * Pending changes of one symbol in an EDIT-type map, seeded with the identity, the user and
     * group maps, and empty documentOperations, updatedAttributes and removedAttributes. merge
     * always returns false, so queued edits are never combined.
     */
    class MTSymbolEdit implements MTEdit {
        private ValueMap vm;
        private MTSymbolImpl symbol;
        private MTRemoteChangeHandler exceptionHandler;
        private final Map<MTLanguageHeader, String> savedOldTitles =
            new HashMap<MTLanguageHeader, String>();
        
        public MTSymbolEdit(MTSymbolImpl symbol) {
            // Building the map under this object's lock pairs with the synchronized
            // getEditValueMap, so other threads see it fully built.
            synchronized(this) {
                vm = new ValueMap(ValueMap.Type.EDIT, "SymbolEntity");
                vm.putLong("id", symbol.getID());
                vm.putString("uuid", symbol.getUUID());
                vm.putLong("repositoryID", symbol.getRepositoryID());
                // Reads the outer symbol's member objects, which must already be set.
                vm.putValueMap("owner", MTSymbolImpl.this.owner.toValueMap());
                vm.putValueMap("group", MTSymbolImpl.this.group.toValueMap());
                vm.putValueMap("lastModifiedBy", MTSymbolImpl.this.lastModifiedBy.toValueMap());
                vm.putValueMap("createdBy", MTSymbolImpl.this.createdBy.toValueMap());
                vm.putList("documentOperations", new ArrayList<CollectionOperation>());
                vm.putMap("updatedAttributes", new HashMap<>());
                vm.putList("removedAttributes", new ArrayList<>());

                // The last-seen date is copied only when the symbol has one.
                if(symbol.vm.hasLastSeenDate()) {
                    vm.setLastSeenDate(symbol.vm.getLastSeenDate());
                }
                
                this.symbol = symbol;
            }
        }

        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
        }

        @Override
        public synchronized ValueMap getEditValueMap() {
            return vm;
        }

        public String symbolTitle() {
            return symbol.getTitle();
        }

        public Long symbolID() {
            return symbol.getID();
        }

        /**
         * The ID is set again here because it may have changed since the edit was created, for
         * example if an earlier save assigned it.
         */
        @Override
        public void save() throws MTRemoteChangeException {
            vm.putLong("id", symbol.getID());

            // Label bounds are recalculated only when the edit carries titles and one differs from
            // its remembered old value. For each vertex showing the symbol and each language in
            // the edit, new bounds come from the raw title (or the title), the label font, the old
            // label bounds and the vertex bounds, forming vertex ID to language ID to Rectangle.
            if(vm.containsKey("languageMap") && isLabelChanged()) {
                Map<Long, Map> boundsMap = new HashMap<>();
                Map<Long, Map> langMap = (Map<Long, Map>)vm.getMap("languageMap");

                // Another server call, which can fail with MTAccessException before anything is
                // saved.
                MTIterator<MTVertexHeader> vertexHeaders = findVertexHeaders();

                for(MTVertexHeader vertex : vertexHeaders) {
                    Map<Long, Rectangle> labelBoundsMap = new HashMap<>();

                    langMap.entrySet().forEach(entry -> {
                        Long langId = entry.getKey();
                        MTLanguage language = getStore().getLanguage(langId);
                        Map langMapEntry = entry.getValue();
                        String title = (String)langMapEntry.get("languageMapTitle");
                        String raw = (String)langMapEntry.get("languageMapRawTitle");

                        labelBoundsMap.put(langId,
                                TextPainter.calculateNewLabelBounds(
                                        raw != null ? raw : title,
                                        vertex.getLabelFont(),
                                        vertex.getLabelBounds(language),
                                        vertex.getBounds()
                                ));
                    });
                    boundsMap.put(vertex.getID(), labelBoundsMap);
                }

                // Sent with the save, and announced to listeners (code 3) when any vertex was
                // found.
                vm.putMap("languageBoundsMap", boundsMap);

                if(!boundsMap.isEmpty()) {
                    ((MTSymbolStoreImpl)getStore().getSymbolStore()).fireSymbolChanged(symbol, boundsMap, 3);
                }
            }

            List<Long> idList = null;
            // When a handler absorbs a remote-change error, idList stays null and postSave runs
            // with no new ID.
            try {
                idList = service(SymbolService.class).saveSymbols(
                    workspaceID(), 
                    Arrays.asList(new ValueMap[]{ vm }));
            } catch(OutOfDateException ex) {
                handleException(ex);
            } catch(LockException ex) {
                handleException(ex);
            }  
            Long newID = idList == null ? null : idList.get(0);
            postSave(symbol, newID);
        }

        @Override
        public boolean merge(MTEdit other) {
            return false;
        }

        /**
         * Languages with no remembered old title are skipped. Changing "A" to "B" and back to "A"
         * before saving compares "A" with "A" and reports no change.
         */
        private boolean isLabelChanged() {
            Map<Long, Map> langMap = (Map<Long, Map>) vm.getMap("languageMap");

            for(Map.Entry<Long, Map> entry : langMap.entrySet()) {
                Long langId = entry.getKey();
                MTLanguage language = getStore().getLanguage(langId);

                Map langMapEntry = entry.getValue();

                String newTitle = (String)langMapEntry.get("languageMapTitle");
                String oldTitle = savedOldTitles.get(language);

                if(oldTitle != null && !Objects.equals(newTitle, oldTitle)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * With a handler, the error (code 0) is passed on and save continues; without one, it is
         * thrown.
         */
        private void handleException(OutOfDateException ex) throws MTRemoteChangeException {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            MTRemoteChangeException remoteEx = new MTRemoteChangeException(0,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
            if (exceptionHandler != null) {
                exceptionHandler.remoteChangeException(remoteEx);
            } else {
                throw remoteEx;
            }
        }

        /**
         * Same as the OutOfDateException version, with code 1 for a lock held elsewhere.
         */
        private void handleException(LockException ex) throws MTRemoteChangeException {
            String objectName = ex.getObjectName(langID());
            MTRemoteChangeException remoteEx = new MTRemoteChangeException(1,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
            if (exceptionHandler != null) {
                exceptionHandler.remoteChangeException(remoteEx);
            } else {
                throw remoteEx;
            }
        }
    }
}
