/*
 * Wraps one MTSymbolImpl and forwards almost every call to it, so all symbol state lives in that
 * delegate. It adds its own logic in a few places: building a symbol from a server result together
 * with its documents and extension documents, copying into a new unsaved symbol, filtering
 * extension documents by provider, and saving or queueing still-unsaved extension documents after
 * the symbol itself. Bulk saving, revisions, permissions, plugin data, equality and hashing all go
 * through the delegate. Because setDelegate can swap the wrapped instance, every later forwarded
 * call reaches whichever delegate is current at that moment.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEditState;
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
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.CompleteSymbolResult;
import se.pelrabex.mt.server.ValueMap;

/**
 * Acts as both the complete-symbol view and a bulk-saveable entry, but keeps no state of its own
 * besides the delegate reference.
 */
public class MTCompleteSymbolImpl implements MTCompleteSymbol, MTSymbolInternal, BulkSaveable {

    /**
     * Single source of truth for every getter and setter below; no method checks it for null, so
     * it must be set before any call.
     */
    private MTSymbolImpl delegate;

    /**
     * Only copy() calls this overload. Unlike the package-private ValueMap constructor, it also
     * calls treatAsNew on the freshly created delegate.
     */
    private MTCompleteSymbolImpl(MTStoreImpl store, ValueMap vm, boolean dummyForCopy) {
        this.delegate = store.getSymbolStore().createSymbol(vm);
        delegate.treatAsNew();
    }

    /**
     * The store creates the symbol from variant, uuid and title, and then the same title is
     * written once per current language. For example, with two current languages setTitle(lang,
     * title) runs twice with the identical string.
     */
    MTCompleteSymbolImpl(MTStoreImpl store, SymbolVariant symbolVariant, String uuid, String title) {
        this.delegate = store.getSymbolStore().createSymbol(symbolVariant, uuid, title);
        for (MTLanguage lang : delegate.getStore().getCurrentLanguages()){
            this.delegate.setTitle(lang, title);
        }
    }

    /**
     * Wraps the value map as given, without treatAsNew, so the delegate keeps whatever identity
     * and flags the map carries.
     */
    MTCompleteSymbolImpl(MTStoreImpl store, ValueMap vm) {
        this.delegate = store.getSymbolStore().createSymbol(vm);
    }

    /**
     * Chains to the ValueMap constructor first so the delegate exists before its document lists
     * are set. Each document and extension-document ValueMap in the result becomes a new wrapper,
     * and the two lists replace the delegate's lists wholesale rather than being appended.
     */
    MTCompleteSymbolImpl(MTStoreImpl store, CompleteSymbolResult result) {
        this(store, result.getSymbol());

        List<MTDocument> documents = new ArrayList<>();
        for (ValueMap vm : result.getDocuments()) {
            documents.add(new MTDocumentImpl(store, vm));
        }
        this.delegate.setDocuments(documents);

        List<MTExtensionDocument> extensionDocuments = new ArrayList<>();
        for (ValueMap vm : result.getExtensionDocuments()) {
            extensionDocuments.add(new MTExtensionDocumentImpl(store, vm));
        }
        this.delegate.setExtensionDocuments(extensionDocuments);
    }

    /**
     * This method and postBulkSave form the BulkSaveable pair: the delegate builds the map that is
     * sent and later consumes the operation's result.
     */
    @Override
    public ValueMap getBulkSaveValueMap() {
        return this.delegate.getBulkSaveValueMap();
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        this.delegate.postBulkSave(result);
    }

    public void clearBreakDowns() {
        this.delegate.clearBreakDowns();
    }

    public void addBreakdown(String uuid) {
        this.delegate.addBreakdown(uuid);
    }

    public void removeBreakdown(String uuid) {
        this.delegate.removeBreakdown(uuid);
    }

    public void setRevisionLocked(boolean revisionLocked) {
        this.delegate.setRevisionLocked(revisionLocked);
    }

    public void setOwnerVertexID(long id) {
        this.delegate.setOwnerVertexID(id);
    }

    /**
     * Exposes the wrapped instance so package code can work on the symbol directly; changes made
     * through it are visible through this wrapper as well.
     */
    public MTSymbolImpl getDelegate() {
        return delegate;
    }

    /**
     * Replaces the target of every forwarded call, including equals and hashCode, so a wrapper
     * already stored in a hash-based collection can end up in the wrong bucket after a swap.
     */
    public void setDelegate(MTSymbolImpl delegate) {
        this.delegate = delegate;
    }


    public Object getPluginData(MTDataProvider provider) {
        return this.delegate.getPluginData(provider);
    }

    @Override
    public void setPluginData(MTDataProvider provider, Object data) {
        this.delegate.setPluginData(provider, data);
    }

    @Override
    public String getTitle(long languageID) {
        return this.delegate.getTitle(languageID);
    }

    public List<MTDocument> getDocuments() {
        return this.delegate.getDocuments();
    }

    /**
     * This method and setExtensionDocuments are final and package-private; the result-based
     * constructor uses the same delegate setters.
     */
    final void setDocuments(List<MTDocument> documents) {
        this.delegate.setDocuments(documents);
    }

    final void setExtensionDocuments(List<MTExtensionDocument> extensionDocuments) {
        this.delegate.setExtensionDocuments(extensionDocuments);
    }

    public void addExtensionDocument(MTExtensionDocument doc) {
        this.delegate.addExtensionDocument(doc);
    }

    public void removeExtensionDocument(MTExtensionDocument doc) {
        this.delegate.removeExtensionDocument(doc);
    }

    /**
     * Filtering is done by the delegate; copy() passes a predicate that keeps only non-empty
     * attributes.
     */
    public List<MTAttribute> getAttributes(Predicate<MTAttribute> predicate) {
        return this.delegate.getAttributes(predicate);
    }

    public MTAttribute getAttribute(MTAttributeTypeHeader type) throws IllegalArgumentException {
        return this.delegate.getAttribute(type);
    }

    /**
     * A null provider returns every extension document; otherwise only those whose getProvider()
     * equals the argument are kept. For example, documents from providers a, b, a requested with a
     * give two entries. The returned list is newly built each call, so adding to or removing from
     * it leaves the delegate's list unchanged.
     */
    public List<MTExtensionDocument> getExtensionDocuments(String provider) {
        List<MTExtensionDocument> docs = new ArrayList<>();
        for (MTExtensionDocument doc : this.delegate.getExtensionDocuments()) {
            if (provider != null && !provider.equals(doc.getProvider()))
                continue;
            docs.add(doc);
        }
        return docs;
    }

    /**
     * The set comes from the store, not from this symbol's own documents, so it can name providers
     * this symbol has no document for. It is a fresh HashSet copy that callers may change freely.
     */
    public Set<String> getExtensionDocumentProviders() {
        Set<String> providers = new HashSet<>();
        providers.addAll(delegate.getStore().getExtensionDocumentProviders());
        return providers;
    }

    public MTHistory getHistory() {
        return this.delegate.getHistory();
    }

    /**
     * The result is a new, unsaved symbol in the current repository; the caller must save it for
     * it to persist.
     */
    public MTCompleteSymbol copy() {
        // Build a new, unsaved symbol from this one's values with a fresh uuid
        ValueMap newVM = new ValueMap(ValueMap.Type.FULL, "SymbolEntity");
        // The last-seen date uses its own Date instance, separate from the now value below that
        // stamps created and lastModified.
        newVM.setLastSeenDate(new Date());

        // The cast requires the store's current user to be an MTUserImpl, otherwise a
        // ClassCastException is thrown before anything is built.
        MTUserImpl currentUser = (MTUserImpl) delegate.getStore().getCurrentUser();

        Date now = new Date();

        // Get ValueMaps of old symbol
        ValueMap thisVM = this.delegate.toValueMap();
        // The repository comes from the store's current repository, not from the source symbol, so
        // a copy lands where the user is working.
        long repoID = this.delegate.getStore().getCurrentRepository().getID();

        // Edit various fields
        newVM.putLong("id", 0L);
        newVM.putString("uuid", UUID.randomUUID().toString());
        newVM.putBoolean("_editable", true);
        newVM.putDate("lastModified", now);
        newVM.putDate("created", now);
        // Type and variant are read from the delegate's live values rather than from thisVM.
        newVM.putString("objectType", this.delegate.getTypeID());
        newVM.putString("alternativeSymbol", this.delegate.getVariant().getID());

        // Copy titles with a "(Copy)" suffix, setting translated to false
        HashMap<Long, Map> newLangMap = new HashMap<>();
        // Only the languages present in the source's language map get entries; each entry is
        // rebuilt with just title, optional raw title and the translated flag.
        Map<Long, Map> langMap = thisVM.getMap("languageMap");
        // The bundle is resolved for the default locale; ResourceBundle throws
        // MissingResourceException if the bundle or key is absent.
        ResourceBundle langBundle = ResourceBundle.getBundle("LangBundle");
        for (Map.Entry<Long, Map> entry : langMap.entrySet()) {
            HashMap<String, Object> newValue = new HashMap<>();
            // The localized suffix is prefixed with a space. For example, title Pump with suffix S
            // becomes Pump S.
            String extra = " " + langBundle.getString("(Copy)");
            newValue.put("languageMapTitle", entry.getValue().get("languageMapTitle") + extra);
            // The raw title is written only when the source entry has one, so entries without it
            // stay without it in the copy.
            if (entry.getValue().get("languageMapRawTitle") != null)
                newValue.put("languageMapRawTitle", entry.getValue().get("languageMapRawTitle") + extra);
            // Every copied title is marked untranslated because the appended suffix changes the
            // text.
            newValue.put("languageMapTranslated", false);
            newLangMap.put(entry.getKey(), newValue);
        }
        newVM.putMap("languageMap", newLangMap);

        // The rest that should be handled correctly
        newVM.putString("referenceID", "");
        // The copy starts locked for editing at revision 0, without a revision lock and with empty
        // breakdown and revision-log lists.
        newVM.putBoolean("lockedForEditing", Boolean.TRUE);
        newVM.putInteger("revision", 0);
        newVM.putBoolean("revisionLocked", Boolean.FALSE);
        newVM.putLong("repositoryID", repoID);
        newVM.putList("breakDownModelUUIDs", new ArrayList<>());
        newVM.putList("revisionLog", new ArrayList<>());
        // The outer properties map is copied, so adding or removing keys on the copy does not
        // touch the source map; nested values stay shared.
        newVM.putMap("properties", new HashMap<>(thisVM.getMap("properties")));
        // These four entries are placeholders from the source; the setters after construction
        // override owner, group, creator and last modifier with the current user and group.
        newVM.putValueMap("owner", thisVM.getValueMap("owner"));
        newVM.putValueMap("group", thisVM.getValueMap("group"));
        newVM.putValueMap("lastModifiedBy", thisVM.getValueMap("lastModifiedBy"));
        newVM.putValueMap("createdBy", thisVM.getValueMap("createdBy"));

        // Uses the private constructor, which calls treatAsNew on the delegate built from newVM.
        MTCompleteSymbolImpl copy = new MTCompleteSymbolImpl(this.delegate.getStore(), newVM, true);

        // Permissions, group and ownership of the current user
        copy.setPermissions(new MTPermissionsImpl(this.delegate.getStore().getCurrentUser().getDefaultPermissions(repoID)));
        copy.setGroup(this.delegate.getStore().getCurrentGroup());
        copy.setOwner(currentUser);
        copy.setCreatedBy(currentUser);
        copy.setLastModifiedBy(currentUser);
        copy.setLastModified(now);

        // Handle the associations (attributes, documents, etc)
        for (MTDocument doc : this.getDocuments()) {
            copy.addDocument(doc);
        }
        // This overrides the empty breakdown list put into newVM with the source's breakdown
        // UUIDs.
        copy.setBreakdownUUIDs(this.getBreakdownUUIDs());

        // Only non-empty attributes are copied. The copy's attribute of the same type is fetched
        // and filled with data and translated flag for each current language. Languages that are
        // not current are not copied.
        for (MTAttribute attr : this.getAttributes(attr1 -> !attr1.isEmpty())) {
            MTAttribute attrCopy = copy.getAttribute(attr.getType());
            for(MTLanguage lang: this.delegate.getStore().getCurrentLanguages()) {
                attrCopy.setData(lang, attr.getData(lang));
                attrCopy.setTranslated(lang, attr.isTranslated(lang));
            }
        }

        return copy;
    }

    public Set<String> getPropertyProviders() {
        return this.delegate.getPropertyProviders();
    }

    public Set<String> getPropertyKeys(String provider) {
        return this.delegate.getPropertyKeys(provider);
    }

    public String getProperty(String provider, String name) {
        return this.delegate.getProperty(provider, name);
    }

    public void setProperty(String provider, String name, String value) {
        this.delegate.setProperty(provider, name, value);
    }

    public void removeProperty(String provider, String name) {
        this.delegate.removeProperty(provider, name);
    }

    public List<MTRevisionLogEntry> getRevisionLog() {
        return this.delegate.getRevisionLog();
    }

    public Collection<String> getBreakdownUUIDs() {
        return this.delegate.getBreakdownUUIDs();
    }

    public void setBreakdownUUIDs(Collection<String> models) {
        this.delegate.setBreakdownUUIDs(models);
    }

    public void setTitle(String title) {
        this.delegate.setTitle(title);
    }

    public void setTitle(MTLanguageHeader lang, String title) {
        this.delegate.setTitle(lang, title);
    }

    public void setReferenceID(String referenceID) {
        this.delegate.setReferenceID(referenceID);
    }

    public void setPrefix(String prefix) {
        this.delegate.setPrefix(prefix);
    }

    public void setPrefixLocked(boolean locked) {
        this.delegate.setPrefixLocked(locked);
    }

    public void setVariant(SymbolVariant variant) {
        this.delegate.setVariant(variant);
    }

    public void setOwner(MTUserHeader owner) {
        this.delegate.setOwner(owner);
    }

    public void setGroup(MTGroupHeader group) {
        this.delegate.setGroup(group);
    }

    public void setTranslated(MTLanguage lang, boolean translated) {
        this.delegate.setTranslated(lang, translated);
    }

    public void addDocument(MTDocument document) {
        this.delegate.addDocument(document);
    }

    public void removeDocument(MTDocumentHeader document) {
        this.delegate.removeDocument(document);
    }

    /** New document connections are queued after the symbol. */
    public void queueSave(MTRemoteChangeHandler errorHandler) throws MTAccessException {
        // The symbol is queued before newDocuments() is evaluated, so the documents are queued
        // after it.
        this.delegate.queueSave(errorHandler);
        // Each still-unsaved extension document is queued through its own no-argument queueSave;
        // the error handler given here is not passed on to them.
        newDocuments().forEach(MTExtensionDocumentImpl::queueSave);
    }

    public void lock() throws MTAccessException, MTRemoteChangeException {
        this.delegate.lock();
    }

    public void releaseLock() {
        this.delegate.releaseLock();
    }

    /** New document connections are saved after the symbol. */
    public void save() throws MTAccessException, MTRemoteChangeException {
        // If the symbol save throws, no extension document is saved. Documents are then saved one
        // by one, so an exception from one leaves the remaining ones unsaved.
        this.delegate.save();
        for (MTExtensionDocumentImpl doc : newDocuments()) {
            doc.save();
        }
    }

    /**
     * An ID of 0 marks an extension document not yet stored. For example, IDs 0, 17, 0 yield two
     * entries. Every extension document must be an MTExtensionDocumentImpl, or the cast throws
     * ClassCastException.
     */
    private List<MTExtensionDocumentImpl> newDocuments() {
        return getExtensionDocuments(null).stream().filter(d -> d.getID() == 0).map(d -> (MTExtensionDocumentImpl) d)
                .collect(Collectors.toList());
    }

    /** Like MTCompleteModelImpl: provider = the source's ID, href = the document's ID in the source. */
    @Override
    public Collection<Document.DocumentID> getConnectedDocumentIDs() {
        // All extension documents are included whatever their provider, and each is cast to
        // MTExtensionDocumentImpl to read its href.
        return getExtensionDocuments(null).stream()
                .map(d -> new Document.DocumentID(d.getProvider(), ((MTExtensionDocumentImpl) d).getHref()))
                .collect(Collectors.toList());
    }

    /** The connection is saved with the symbol. */
    @Override
    public void connectDocument(Document doc) {
        // A document without an ID is rejected before any extension document is created, so a
        // failed call leaves the symbol unchanged.
        String id = doc.getID().orElseThrow(() -> new IllegalArgumentException("The document is not stored"));
        // The new extension document gets a random UUID and the current date, and connectTo
        // attaches it to this symbol. It is not stored here; if it reports ID 0 until stored, the
        // next save or queueSave picks it up through newDocuments.
        new MTExtensionDocumentImpl(delegate.getStore(), UUID.randomUUID().toString(), id, doc.getTitle(),
                doc.getSource().getID(), new Date(), true, null).connectTo(this);
    }

    public boolean remove() throws MTAccessException, MTRemoteChangeException {
        return this.delegate.remove();
    }

    public void setType(SymbolType type) {
        this.delegate.setType(type);
    }

    @Override
    public SymbolType getType() {
        return this.delegate.getType();
    }

    @Override
    public SymbolVariant getVariant() {
        return this.delegate.getVariant();
    }

    public String getGroupTitle() {
        return this.delegate.getGroupTitle();
    }

    public MTRevisionInfo getRevision() {
        return this.delegate.getRevision();
    }

    /**
     * This object already holds the complete symbol, so it returns itself without any lookup.
     */
    public MTSymbol expand() throws MTAccessException {
        return this;
    }

    public List<MTAttribute> findAttributes() throws MTAccessException {
        return this.delegate.findAttributes();
    }

    public MTAttribute findAttributeByType(String typeUUID) throws MTAccessException {
        return this.delegate.findAttributeByType(typeUUID);
    }

    public List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {
        return this.delegate.findAttributeHeaders();
    }

    public List<MTModel> findBreakdowns() throws MTAccessException {
        return this.delegate.findBreakdowns();
    }

    public List<MTModelHeader> findBreakdownHeaders() throws MTAccessException {
        return this.delegate.findBreakdownHeaders();
    }

    public List<Long> findDocumentIDs() throws MTAccessException {
        return this.delegate.findDocumentIDs();
    }

    public MTIterator<MTDocument> findDocuments() throws MTAccessException {
        return this.delegate.findDocuments();
    }

    public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
        return this.delegate.findDocumentHeaders();
    }

    public List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException {
        return this.delegate.findExtensionDocuments(provider);
    }

    public MTIterator<MTVertex> findVertices() throws MTAccessException {
        return this.delegate.findVertices();
    }

    public MTIterator<MTVertexHeader> findVertexHeaders() throws MTAccessException {
        return this.delegate.findVertexHeaders();
    }

    public Map<Long, Boolean> findParticipatesInModelIDs() throws MTAccessException {
        return this.delegate.findParticipatesInModelIDs();
    }

    public Map<MTModelHeader, Boolean> findParticipatesInModels() throws MTAccessException {
        return this.delegate.findParticipatesInModels();
    }

    public List<Long> findEdgeIDs() throws MTAccessException {
        return this.delegate.findEdgeIDs();
    }

    public List<Long> findResponsibleForDocumentIDs() throws MTAccessException {
        return this.delegate.findResponsibleForDocumentIDs();
    }

    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        return this.delegate.createPluginData(provider, key);
    }

    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException {
        return this.delegate.findPluginData(provider, key);
    }

    public MTPluginDataOperations getPluginDataBulkOperations() {
        return this.delegate.getPluginDataBulkOperations();
    }

    @Override
    public long getID() {
        return this.delegate.getID();
    }

    @Override
    public String getUUID() {
        return this.delegate.getUUID();
    }

    public String getTitle() {
        return this.delegate.getTitle();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
        return this.delegate.getTitle(language);
    }

    public String getRawTitle() {
        return this.delegate.getRawTitle();
    }

    @Override
    public String getRawTitle(MTLanguageHeader lang) {
        return this.delegate.getRawTitle(lang);
    }

    @Override
    public String getTypeID() {
        return this.delegate.getTypeID();
    }

    public String getReferenceID() {
        return this.delegate.getReferenceID();
    }

    public String getPrefix() {
        return this.delegate.getPrefix();
    }

    public boolean isPrefixLocked() {
        return this.delegate.isPrefixLocked();
    }

    public boolean isTranslated() {
        return this.delegate.isTranslated();
    }

    public boolean isTranslated(MTLanguage lang) {
        return this.delegate.isTranslated(lang);
    }

    public MTPermissions getPermissions() {
        return this.delegate.getPermissions();
    }

    public void setPermissions(MTPermissions permissions) {
        this.delegate.setPermissions(permissions);
    }

    public void setPermissions(int permissions) {
        this.delegate.setPermissions(permissions);
    }

    public MTUserHeader getOwner() {
        return this.delegate.getOwner();
    }

    public MTGroupHeader getGroup() {
        return this.delegate.getGroup();
    }

    public MTUserHeader getLastModifiedBy() {
        return this.delegate.getLastModifiedBy();
    }

    public void setLastModifiedBy(MTUserHeader user) {
        this.delegate.setLastModifiedBy(user);
    }

    public MTUserHeader getCreatedBy() {
        return this.delegate.getCreatedBy();
    }

    public void setCreatedBy(MTUserHeader user) {
        this.delegate.setCreatedBy(user);
    }

    @Override
    public Date getLastModified() {
        return this.delegate.getLastModified();
    }

    public Date getCreated() {
        return this.delegate.getCreated();
    }

    public String getOwnerName() {
        return this.delegate.getOwnerName();
    }

    @Override
    public boolean isRevisionLocked() {
        return this.delegate.isRevisionLocked();
    }

    public String getLastModifiedByName() {
        return this.delegate.getLastModifiedByName();
    }

    @Override
    public ValueMap toValueMap() {
        return this.delegate.toValueMap();
    }

    /**
     * Equality and hash are both decided by the delegate, so they stay consistent with each other.
     */
    @Override
    public boolean equals(Object obj) {
        return this.delegate.equals(obj);
    }

    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public Long ownerVertexID() {
        return this.delegate.ownerVertexID();
    }

    @Override
    public void removeOwnerVertexID() {
        this.delegate.removeOwnerVertexID();
    }

    /**
     * A new edit-state object is built on every call from the store and the delegate; nothing is
     * cached here.
     */
    public MTEditState getEditState() {
        return new MTEditStateImpl(this.delegate.getStore(), this.delegate);
    }

    public void setLastModified(Date date) {
        this.delegate.setLastModified(date);
    }

    /**
     * Package-private read of the date that copy() sets on new symbols through setLastSeenDate.
     */
    Date getLastSeenDate() {
        return this.delegate.getLastSeenDate();
    }

    public boolean canUserRead(MTUser user) {
        return this.delegate.canUserRead(user);
    }

    @Override
    public boolean canUserWrite(MTUser user) {
        return this.delegate.canUserWrite(user);
    }

    public MTRevisionOperation changeRevision() {
        return this.delegate.changeRevision();
    }

    public MTRevisionOperation createRevision() {
        return this.delegate.createRevision();
    }

    public MTRevisionOperation revertToRevision(MTRevisionInfo revision) {
        return this.delegate.revertToRevision(revision);
    }

    public MTRevisionOperation lockRevision() {
        return this.delegate.lockRevision();
    }

    public List<MTRevisionInfo> findRevisions() {
        return this.delegate.findRevisions();
    }

    /**
     * Returns whatever the delegate's load produces, which need not be this wrapper.
     */
    @Override
    public MTCompleteSymbol load() {
        return this.delegate.load();
    }

    /**
     * These accessors expose plugin data and relations that are pending on the delegate; setting
     * them replaces the delegate's lists.
     */
    public List<MTPluginDataOperations.Data> getNewPluginData() {
        return delegate.getNewPluginData();
    }

    public void setNewPluginData(List<MTPluginDataOperations.Data> data) {
        this.delegate.setNewPluginData(data);
    }

    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
        return this.delegate.getNewPluginRelations();
    }

    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations) {
        this.delegate.setNewPluginRelations(relations);
    }

    public boolean hasPluginData() {
        return this.delegate.hasPluginData();
    }

    public void setCreated(Date date) {
        this.delegate.setCreated(date);
    }

}
