/*
 * Wraps one value map of a repository document and reads and writes its fields in place, so each
 * setter changes the map that the next save sends. Per-language title, content and translated flag
 * live in a nested "languageMap" keyed by language ID, reached through entry, which creates
 * missing levels on demand. Document types are held as an ID list, with a lazily resolved header
 * list cached beside it and dropped on each change. save and the bulk save both build their map
 * through toValueMap, which derives "href", "rootKey" and "documentTypeID"; postSave then stores
 * the returned ID and fires an added event when the ID was 0 before, a changed event otherwise.
 */
package se.pelrabex.mt.store;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.event.DocumentChangeEvent;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.URLS;

/**
 * A repository document ("ExternalDocEntity"): a title and a content (its address, which may
 * start with a document root "${key}") per language, where the content comes from ("URL", "FILE"
 * or "MANAGED"), document types, flags, and owner, group and permissions as symbols have them.
 * The content of the current language is sent as the document's "href", its root key as
 * "rootKey".
 */
public class MTDocumentImpl extends AbstractMTImpl implements MTDocument, BulkSaveable {

    /**
     * Not final because expand replaces it with the full map read from the server; a reference
     * taken before expand no longer sees later changes.
     */
    private ValueMap vm;
    /**
     * Headers resolved from typeIDs; null means not resolved yet or out of date, and it is only
     * touched in the synchronized type methods.
     */
    private List<MTDocumentTypeHeader> documentTypes;

    MTDocumentImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
    }

    /** An unsaved document of the current repository, owned by the current user and group. */
    MTDocumentImpl(MTStoreImpl store, String uuid) {
        super(store);
        // Starts as a full map with ID 0, which postSave reads as a document not yet stored.
        vm = new ValueMap(ValueMap.Type.FULL, "ExternalDocEntity");
        vm.putLong("id", 0L);
        vm.putString("uuid", validate(uuid));
        vm.putLong("repositoryID", repoID());
        vm.putString("contentSource", "URL");
        // One entry per current language with empty title and content and not translated, so text
        // returns "" for these languages from the start.
        Map<Long, Map<String, Object>> langMap = new HashMap<>();
        for (MTLanguage lang : store.getCurrentLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("languageMapTitle", "");
            entry.put("languageMapContent", "");
            entry.put("languageMapTranslated", false);
            langMap.put(lang.getID(), entry);
        }
        vm.putMap("languageMap", langMap);
        vm.putList("documentTypeIDs", new ArrayList<>());
        MTUserImpl user = (MTUserImpl) store.getCurrentUser();
        vm.putValueMap("owner", user.toValueMap());
        // Without a current group none is stored; getGroup then returns null and group-write
        // permission never applies.
        if (store.getCurrentGroup() != null) {
            vm.putValueMap("group", ((MTGroupImpl) store.getCurrentGroup()).toValueMap());
        }
        // When the user has no default permissions for this repository the value 31 is stored;
        // otherwise the defaults are packed into their integer form.
        MTPermissions permissions = user.getDefaultPermissions(repoID());
        vm.putInteger("permissions", permissions == null ? 31 : new MTPermissionsImpl(permissions).getInt());
    }

    long getRepositoryID() {
        return vm.getLong("repositoryID");
    }

    @Override
    public long getID() {
        // A missing ID counts as 0, the same as an unsaved document.
        Long id = vm.getLong("id");
        return id == null ? 0 : id;
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    @Override
    public String getPrefix() {
        return vm.getString("prefix");
    }

    @Override
    public Date getCreated() {
        return vm.getDate("created");
    }

    @Override
    public Date getLastModified() {
        return vm.getDate("lastModified");
    }

    /** Reloads the full document when this one was read as a header. */
    @Override
    public MTDocument expand() {
        // Only a stored document read as a header is reloaded; an unsaved or already full map is
        // kept, and an empty answer leaves the header map in place.
        if (!vm.isFull() && getID() > 0) {
            List<ValueMap> full = service(DocumentService.class).getDocuments(idList(getID()));
            if (!full.isEmpty()) {
                vm = full.get(0);
            }
        }
        return this;
    }

    private Map<String, Object> entry(MTLanguageHeader language) {
        // A map without "languageMap" gets an empty one put into vm, so writes through the
        // returned entry are kept for the save.
        Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
        if (langMap == null) {
            langMap = new HashMap<>();
            vm.putMap("languageMap", langMap);
        }
        // A missing language also gets an empty entry added, so even a read through text leaves an
        // entry behind in the map.
        return langMap.computeIfAbsent(language.getID(), id -> new HashMap<>());
    }

    private String text(MTLanguageHeader language, String key) {
        // A null language and a missing key both give "", so the title and content getters never
        // return null.
        Object value = language == null ? null : entry(language).get(key);
        return value == null ? "" : (String) value;
    }

    @Override
    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
        return text(language, "languageMapTitle");
    }

    @Override
    public void setTitle(String title) {
        // Uses the store's current language; getTitle() reads back from the same language.
        setTitle(getStore().getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
        entry(language).put("languageMapTitle", validate(title));
    }

    /** The default language always counts as translated. */
    @Override
    public boolean isTranslated(MTLanguageHeader language) {
        // The flag only counts when it is stored as Boolean.TRUE; a missing flag reads as false.
        return language.isDefaultLanguage() || Boolean.TRUE.equals(entry(language).get("languageMapTranslated"));
    }

    @Override
    public void setTranslated(MTLanguageHeader language, boolean translated) {
        entry(language).put("languageMapTranslated", translated);
    }

    @Override
    public String getContent() {
        return getContent(getStore().getCurrentLanguage());
    }

    @Override
    public String getContent(MTLanguageHeader language) {
        return text(language, "languageMapContent");
    }

    @Override
    public void setContent(String content) {
        setContent(getStore().getCurrentLanguage(), content);
    }

    @Override
    public void setContent(MTLanguageHeader language, String content) {
        entry(language).put("languageMapContent", validate(content));
    }

    @Override
    public String getContentSource() {
        // A missing source reads as "URL", the same value a new document starts with.
        String source = vm.getString("contentSource");
        return source == null ? "URL" : source;
    }

    @Override
    public void setContentSource(String contentSource) {
        vm.putString("contentSource", contentSource);
    }

    @Override
    public URL getIcon() {
        String icon = vm.getString("icon");
        return icon == null ? null : URLS.createURL(icon);
    }

    @Override
    public void setIcon(URL icon) {
        vm.putString("icon", icon == null ? null : icon.toString());
    }

    @Override
    public boolean isPrefixLocked() {
        // A missing flag reads as false, here and in the two flags below.
        return Boolean.TRUE.equals(vm.getBoolean("prefixLocked"));
    }

    @Override
    public void setPrefixLocked(boolean locked) {
        vm.putBoolean("prefixLocked", locked);
    }

    @Override
    public boolean isCopyOnPublish() {
        return Boolean.TRUE.equals(vm.getBoolean("copyOnPublish"));
    }

    @Override
    public void setCopyOnPublish(boolean copyOnPublish) {
        vm.putBoolean("copyOnPublish", copyOnPublish);
    }

    @Override
    public boolean isShowInPanel() {
        return Boolean.TRUE.equals(vm.getBoolean("showInPanel"));
    }

    @Override
    public void setShowInPanel(boolean showInPanel) {
        vm.putBoolean("showInPanel", showInPanel);
    }

    private List<Long> typeIDs() {
        // A map with no "documentTypeIDs" list falls back to a single "documentTypeID": null or 0
        // gives an empty list, any other value a one-element list, and the result is stored back
        // so later calls and saves use the list.
        List<Long> ids = vm.getList("documentTypeIDs");
        if (ids == null) {
            Long single = vm.getLong("documentTypeID");
            ids = single == null || single == 0 ? new ArrayList<>() : new ArrayList<>(idList(single));
            vm.putList("documentTypeIDs", ids);
        }
        // The list returned is the one in vm, so adding to or removing from it changes what the
        // next save sends.
        return ids;
    }

    @Override
    public synchronized List<MTDocumentTypeHeader> getDocumentTypes() {
        if (documentTypes == null) {
            // An empty ID list skips the store lookup; otherwise the lookup gets a copy of the IDs
            // rather than the list held in vm.
            documentTypes = typeIDs().isEmpty() ? new ArrayList<>()
                    : getStore().getDocumentStore().findDocumentTypeHeaders(new ArrayList<>(typeIDs()));
        }
        // Callers get a copy, so changing it leaves the cache as it is.
        return new ArrayList<>(documentTypes);
    }

    @Override
    public synchronized void addDocumentType(MTDocumentTypeHeader type) {
        // An ID already present is not added again and the cache stays valid.
        if (!typeIDs().contains(type.getID())) {
            typeIDs().add(type.getID());
            documentTypes = null;
        }
    }

    @Override
    public synchronized void removeDocumentType(MTDocumentTypeHeader type) {
        // The cache is dropped even when no ID was removed.
        typeIDs().remove(type.getID());
        documentTypes = null;
    }

    /** The workspace's models that show a symbol linked to the document. */
    @Override
    public List<MTModel> findModels() {
        // The query answers per document ID; when it has nothing for this document the set is
        // empty and the model store is not called.
        List<Long> ids = new ArrayList<>(service(QueryService.class).loadDocumentContext(workspaceID(), idList(getID()), "MODEL")
                .getOrDefault(getID(), java.util.Set.of()));
        return ids.isEmpty() ? new ArrayList<>() : getStore().getModelStore().findModels(ids);
    }

    /** The workspace's symbols linked to the document. */
    @Override
    public List<MTSymbol> findSymbols() {
        List<MTSymbol> result = new ArrayList<>();
        // Each symbol ID is looked up one at a time through the symbol store, in the order the set
        // yields them.
        for (Long id : service(QueryService.class).loadDocumentContext(workspaceID(), idList(getID()), "SYMBOL")
                .getOrDefault(getID(), java.util.Set.of())) {
            result.add(getStore().getSymbolStore().findSymbol(id));
        }
        return result;
    }

    private MTUserHeader user(String key) {
        ValueMap user = vm.getValueMap(key);
        // A new user object is built from the nested map on each call; a missing key gives null.
        return user == null ? null : new MTUserImpl(getStore(), user);
    }

    @Override
    public MTUserHeader getOwner() {
        return user("owner");
    }

    @Override
    public void setOwner(MTUserHeader owner) {
        // The owner is stored as its value map; an owner that is not an MTUserImpl fails the cast.
        vm.putValueMap("owner", ((MTUserImpl) owner).toValueMap());
    }

    @Override
    public MTUserHeader getCreatedBy() {
        return user("createdBy");
    }

    @Override
    public MTUserHeader getLastModifiedBy() {
        return user("lastModifiedBy");
    }

    @Override
    public MTGroupHeader getGroup() {
        ValueMap group = vm.getValueMap("group");
        return group == null ? null : new MTGroupImpl(getStore(), group);
    }

    /** Without stored permissions everyone may read and write. */
    @Override
    public MTPermissions getPermissions() {
        Integer permissions = vm.getInteger("permissions");
        return new MTPermissionsImpl(permissions == null ? 63 : permissions);
    }

    @Override
    public boolean canUserWrite() {
        return canUserWrite(getStore().getCurrentUser());
    }

    /** As for symbols: admins, all-write, group-write for group members, owner-write for the owner. */
    @Override
    public boolean canUserWrite(MTUser user) {
        MTPermissions permissions = getPermissions();
        // && binds tighter than ||, so each permission is checked with its own condition; for
        // example group-write with a null group is false and the check moves on to owner-write.
        return user.isAdmin()
                || permissions.isAllWrite()
                || permissions.isGroupWrite() && getGroup() != null
                        && ((MTUserImpl) user).getGroups(getRepositoryID()).contains(getGroup())
                || permissions.isOwnerWrite() && user.equals(getOwner());
    }

    /** The content of the current language as address, and the key of a leading "${key}" as root. */
    ValueMap toValueMap() {
        // Only the current language's content becomes "href"; the content of other languages
        // travels inside "languageMap".
        String content = getContent();
        vm.putString("href", content);
        // For "${docs}/a.pdf" the brace is at index 6, so rootKey is "docs"; "${}" has its brace
        // at index 2 and, like content not starting with "${", gives null.
        vm.putString("rootKey", content.startsWith("${") && content.indexOf('}') > 2 ? content.substring(2, content.indexOf('}')) : null);
        // Only the first type ID is sent as "documentTypeID"; with no types it is null.
        vm.putLong("documentTypeID", typeIDs().isEmpty() ? null : typeIDs().get(0));
        return vm;
    }

    @Override
    public void save() {
        try {
            // A null ID from the service leaves the document as it is and fires no event, as
            // postSave returns early.
            postSave(service(DocumentService.class).saveExternalDocument(toValueMap()));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving document:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void remove() {
        try {
            service(DocumentService.class).removeDocuments(idList(getID()));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing document:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
        // The event fires only after the service call returned; the ID is then reset to 0, so a
        // later save counts as adding a new document.
        getStore().fireDocumentRemoved(this, getStore().getCurrentRepository());
        vm.putLong("id", 0L);
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        return toValueMap();
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        // The result is looked up by this document's UUID; no entry gives null, which postSave
        // ignores.
        postSave(result.getID(getUUID()));
    }

    private void postSave(Long newID) {
        if (newID == null) {
            return;
        }
        // isNew has to be taken before the ID is overwritten with the new one.
        boolean isNew = getID() == 0;
        vm.putLong("id", newID);
        if (isNew) {
            getStore().fireDocumentAdded(this, getStore().getCurrentRepository());
        } else {
            // Listeners get an event whose source is this document object.
            getStore().fireDocumentChanged(new DocumentChangeEvent() {
                @Override
                public MTDocument getSource() {
                    return MTDocumentImpl.this;
                }
            });
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Documents with the same UUID are equal even when their IDs differ; with a null UUID a
        // document equals only itself.
        return obj == this || obj instanceof MTDocumentHeader && getUUID() != null
                && getUUID().equals(((MTDocumentHeader) obj).getUUID());
    }

    @Override
    public int hashCode() {
        // Uses only the UUID, as equals does, so equal documents share a hash.
        return getUUID() == null ? 0 : getUUID().hashCode();
    }
}
