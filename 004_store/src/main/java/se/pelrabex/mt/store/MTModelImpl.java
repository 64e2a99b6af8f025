/*
 * Holds a model's state in its value map plus objects built from it: users, group, permissions,
 * revision log and attributes. Approvers, reviewers, maintainers and subscribers are loaded on
 * demand through services. Setters change only this state. prepareSave copies it, together with
 * the pending attribute changes, into an EDIT map that save queues as an MTModelEdit and that bulk
 * saves send directly. postSave takes the new ID, reads attributes again when they changed, and
 * announces new models. Separate monitors guard the pending changes (editLock), the attribute list
 * and the people cache.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.RemoteChangeException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

/**
 * A model ("ChartModelEntity"). Setters change the last known state; a save sends the whole state
 * with the attribute changes made since the last save, through the store's edit queue. Workflow
 * people are kept as user names ("approvers", "reviewers", "maintainers"), subscribers as IDs.
 */
public class MTModelImpl extends AbstractMTImpl implements MTModel, MTModelInternal, BulkSaveable {

    private final ValueMap vm;
    private final Object editLock = new Object();
    private MTUserImpl owner;
    private MTUserImpl createdBy;
    private MTUserImpl lastModifiedBy;
    private MTGroupImpl group;
    private MTPermissionsImpl permissions;
    /**
     * Replaced as a whole by setMembers, and extended by addToRevisionLog.
     */
    private List<MTRevisionLogEntry> revisionLog = new ArrayList<>();
    /**
     * Guarded by its own monitor, because getAttribute, the update and remove callbacks and
     * postSave all change it.
     */
    private final List<MTModelAttributeImpl> attributes = new ArrayList<>();
    /** Attribute changes since the last save: updated attributes by UUID, removed ones by ID. */
    private Map<String, ValueMap> updatedAttributes = new HashMap<>();
    /**
     * IDs of saved attributes to delete on the next save. Unsaved attributes (ID 0) are never
     * added.
     */
    private List<Long> removedAttributes = new ArrayList<>();
    /**
     * A cache per role name. A missing role is loaded by getPeople, and setMembers clears the
     * cache.
     */
    private final Map<String, Set<MTUserHeader>> people = new HashMap<>();
    /**
     * Null means not loaded yet, and getSubscribers loads it on first use.
     */
    private Set<MTSubscriber> subscribers;

    /** A new model of the type in the current repository, with empty titles. */
    MTModelImpl(MTStoreImpl store, String modelTypeID, String uuid) {
        super(store);
        vm = new ValueMap(ValueMap.Type.FULL, "ChartModelEntity");
        vm.putLong("id", 0L);
        vm.putString("uuid", validate(uuid));
        vm.putString("modelType", modelTypeID);
        vm.putLong("repositoryID", repoID());
        // Each current language gets an empty, untranslated title entry.
        Map<Long, Map> langMap = new HashMap<>();
        for (MTLanguage lang : store.getCurrentLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("languageMapTitle", "");
            entry.put("languageMapTranslated", false);
            langMap.put(lang.getID(), entry);
        }
        vm.putMap("languageMap", langMap);
        Date now = new Date();
        vm.putDate("created", now);
        vm.putDate("lastModified", now);
        vm.putInteger("revision", 0);
        vm.putBoolean("revisionLocked", false);
        // The three role lists hold user names, and "subscribers" holds subscriber IDs.
        for (String role : new String[]{"approvers", "reviewers", "maintainers", "subscribers"}) {
            vm.putList(role, new ArrayList<>());
        }
        // The current user becomes owner, creator and last modifier, and the current group becomes
        // the model's group.
        owner = (MTUserImpl) store.getCurrentUser();
        createdBy = owner;
        lastModifiedBy = owner;
        group = (MTGroupImpl) store.getCurrentGroup();
        // A new model takes the owner's default permissions for the current repository.
        permissions = new MTPermissionsImpl(owner.getDefaultPermissions(repoID()));
    }

    /** A stored model; users, group, log and attributes are read when the map holds them. */
    MTModelImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        // Maps of any other entity type are rejected, so the keys read below are those of a model.
        if (!"ChartModelEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + vm.getEntityTypeName()
                    + ": Expected \"ChartModelEntity\"");
        }
        this.vm = vm;
        setMembers(vm);
    }

    private void setMembers(ValueMap m) {
        MTStoreImpl store = getStore();
        // A user or group map that is absent leaves that member null.
        owner = m.getValueMap("owner") == null ? null : new MTUserImpl(store, m.getValueMap("owner"));
        createdBy = m.getValueMap("createdBy") == null ? null : new MTUserImpl(store, m.getValueMap("createdBy"));
        lastModifiedBy = m.getValueMap("lastModifiedBy") == null ? null : new MTUserImpl(store, m.getValueMap("lastModifiedBy"));
        group = m.getValueMap("group") == null ? null : new MTGroupImpl(store, m.getValueMap("group"));
        // A map without stored permissions gets the value 31.
        permissions = new MTPermissionsImpl(m.getInteger("permissions") == null ? 31 : m.getInteger("permissions"));
        revisionLog = new ArrayList<>();
        if (m.getList("revisionLog") != null) {
            for (Object log : m.getList("revisionLog")) {
                revisionLog.add(new MTRevisionLogEntryImpl(store, (ValueMap) log));
            }
        }
        synchronized (attributes) {
            attributes.clear();
            if (m.getList("attributes") != null) {
                for (Object a : m.getList("attributes")) {
                    attributes.add(new MTModelAttributeImpl(store, (ValueMap) a, this));
                }
            }
        }
        // Clearing the caches makes the next get read the new map's names and IDs.
        people.clear();
        subscribers = null;
    }

    /** The state to save; a subclass adds what it keeps beside the map. */
    ValueMap toValueMap() {
        // Writes the user, group and permission objects back into the map before it is sent. A
        // null member stores a null map.
        vm.putValueMap("owner", owner == null ? null : owner.toValueMap());
        vm.putValueMap("createdBy", createdBy == null ? null : createdBy.toValueMap());
        vm.putValueMap("lastModifiedBy", lastModifiedBy == null ? null : lastModifiedBy.toValueMap());
        vm.putValueMap("group", group == null ? null : group.toValueMap());
        vm.putInteger("permissions", permissions.getInt());
        return vm;
    }

    long getRepositoryID() {
        // Unboxes the stored value, so the map must hold a repositoryID.
        return vm.getLong("repositoryID");
    }

    @Override
    public long getID() {
        // Unboxes as well: every map this class holds needs an "id", and new models get 0.
        return vm.getLong("id");
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    /** Equal to any model header with the same UUID, as symbols are. */
    @Override
    public boolean equals(Object obj) {
        // Objects.equals also makes two models without a UUID equal.
        return obj == this || obj instanceof MTModelHeader && Objects.equals(getUUID(), ((MTModelHeader) obj).getUUID());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getUUID());
    }

    @Override
    public String getTypeID() {
        return vm.getString("modelType");
    }

    @Override
    public ModelType getType() {
        return getStore().getModelType(getTypeID());
    }

    @Override
    public void setType(ModelType type) {
        vm.putString("modelType", type.getID());
    }

    @Override
    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
        Map entry = langEntry(language);
        return entry == null || entry.get("languageMapTitle") == null ? "" : (String) entry.get("languageMapTitle");
    }

    private Map langEntry(MTLanguageHeader language) {
        Map<Long, Map> langMap = vm.getMap("languageMap");
        // With no language map, the title is "" and the model is not translated.
        return langMap == null ? null : langMap.get(language.getID());
    }

    @Override
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    /** Titles are cut to 254 characters, as symbol titles are. */
    @Override
    public void setTitle(MTLanguageHeader language, String title) {
        title = validate(title);
        // validate runs first, then a title of 300 characters keeps its first 254.
        if (title.length() > 254) {
            title = title.substring(0, 254);
        }
        langEntryForChange(language).put("languageMapTitle", title);
    }

    private Map langEntryForChange(MTLanguageHeader language) {
        Map<Long, Map> langMap = vm.getMap("languageMap");
        if (langMap == null) {
            langMap = new HashMap<>();
            vm.putMap("languageMap", langMap);
        }
        // Creates the language map and the language's entry on first change.
        return langMap.computeIfAbsent(language.getID(), id -> new HashMap<String, Object>());
    }

    /** The default language always counts as translated. */
    @Override
    public boolean isTranslated(MTLanguageHeader language) {
        if (language.isDefaultLanguage()) {
            return true;
        }
        Map entry = langEntry(language);
        return entry != null && Boolean.TRUE.equals(entry.get("languageMapTranslated"));
    }

    @Override
    public void setTranslated(MTLanguageHeader language, boolean translated) {
        langEntryForChange(language).put("languageMapTranslated", translated);
    }

    @Override
    public String getPrefix() {
        String prefix = vm.getString("prefix");
        // A blank prefix reads as none.
        return prefix == null || prefix.trim().isEmpty() ? null : prefix;
    }

    @Override
    public boolean isPrefixLocked() {
        return Boolean.TRUE.equals(vm.getBoolean("prefixLocked"));
    }

    /** A locked prefix ignores new values; a blank one is kept as none. */
    @Override
    public void setPrefix(String prefix) {
        prefix = validate(prefix);
        // While the prefix is locked, new values are dropped without any error.
        if (!isPrefixLocked()) {
            vm.putString("prefix", prefix == null || prefix.trim().isEmpty() ? null : prefix);
        }
    }

    @Override
    public void setPrefixLocked(boolean locked) {
        vm.putBoolean("prefixLocked", locked);
    }

    /** Without a reference ID of its own, the model's UUID is its reference ID. */
    @Override
    public String getReferenceID() {
        String referenceID = vm.getString("referenceID");
        return referenceID == null || referenceID.trim().isEmpty() ? getUUID() : referenceID;
    }

    @Override
    public Date getCreated() {
        return vm.getDate("created");
    }

    @Override
    public Date getLastModified() {
        return vm.getDate("lastModified");
    }

    @Override
    public String getLastModifiedByName() {
        // Without a user object, the name stored in the map is used.
        return lastModifiedBy == null ? vm.getString("lastModifiedByName") : lastModifiedBy.getFullName();
    }

    @Override
    public MTUserHeader getCreatedBy() {
        return createdBy;
    }

    @Override
    public MTUserHeader getLastModifiedBy() {
        return lastModifiedBy;
    }

    @Override
    public MTUserHeader getOwner() {
        return owner;
    }

    @Override
    public void setOwner(MTUserHeader owner) {
        this.owner = (MTUserImpl) owner;
    }

    @Override
    public MTGroupHeader getGroup() {
        return group;
    }

    /** The default permission group stands for the current user's default group in the repository. */
    @Override
    public void setGroup(MTPermissionGroup group) {
        // A permission group that is not a group header is replaced by the current user's default
        // group in the current repository.
        this.group = (MTGroupImpl) (group instanceof MTGroupHeader ? group
                : getStore().getCurrentUser().getDefaultGroup(repoID()));
    }

    /** A copy: changing it changes nothing in the model. */
    @Override
    public MTPermissions getPermissions() {
        return new MTPermissionsImpl(permissions);
    }

    @Override
    public void setPermissions(int permissions) {
        this.permissions = new MTPermissionsImpl(permissions);
    }

    @Override
    public boolean canUserWrite() {
        return canUserWrite(getStore().getCurrentUser());
    }

    /** Admins, all-write, group-write for members of the model's group, owner-write for its owner. */
    @Override
    public boolean canUserWrite(MTUser user) {
        // && binds before ||, so group write needs a group and the user's membership in it within
        // the model's repository, and owner write needs the user to equal the owner.
        return user.isAdmin()
                || permissions.isAllWrite()
                || permissions.isGroupWrite() && group != null
                && ((MTUserImpl) user).getGroups(getRepositoryID()).contains(group)
                || permissions.isOwnerWrite() && user.equals(owner);
    }

    /** Without a stored state, a locked revision counts as approved and an open one as editable. */
    @Override
    public WorkflowState getWorkflowState() {
        WorkflowState state = vm.getEnum(WorkflowState.class, "workflowState");
        // A stored workflow state wins, and the lock only decides when none is stored.
        return state != null ? state : isRevisionLocked() ? WorkflowState.APPROVED : WorkflowState.EDITABLE;
    }

    @Override
    public boolean isRevisionLocked() {
        return Boolean.TRUE.equals(vm.getBoolean("revisionLocked"));
    }

    /** Changes the known state only: the revision service has stored the lock. */
    void setRevisionLocked(boolean revisionLocked) {
        vm.putBoolean("revisionLocked", revisionLocked);
    }

    /** The stored revision numbers start at 0 and are shown from 1. */
    @Override
    public MTRevisionInfo getRevision() {
        // A stored revision 0 shows as 1, and a stored parent 2 shows as 3. A missing parent stays
        // null.
        int revision = vm.getInteger("revision") == null ? 0 : vm.getInteger("revision");
        Integer parent = vm.getInteger("parentRevision");
        return new MTRevisionInfo() {
            @Override
            public long getID() {
                return MTModelImpl.this.getID();
            }

            @Override
            public int getRevision() {
                return revision + 1;
            }

            @Override
            public Integer getParentRevision() {
                return parent == null ? null : parent + 1;
            }
        };
    }

    @Override
    public List<MTRevisionLogEntry> getRevisionLog() {
        // A read-only view, so later calls to addToRevisionLog show through it.
        return Collections.unmodifiableList(revisionLog);
    }

    void addToRevisionLog(MTRevisionLogEntry entry) {
        revisionLog.add(entry);
    }

    @Override
    public MTRevisionOperation createRevision() {
        try {
            return new MTRevisionOperationImpl(getStore(), this, MTRevisionOperation.OperationType.CREATE_REVISION);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Failed to prepare a new revision of the model.", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /** A missing attribute is made, unsaved, and kept; it is saved once it gets data. */
    @Override
    public MTAttribute getAttribute(MTAttributeTypeHeader type) {
        synchronized (attributes) {
            for (MTModelAttributeImpl attribute : attributes) {
                // The first attribute whose type UUID matches is returned.
                if (attribute.getAttributeTypeUUID().equals(type.getUUID())) {
                    return attribute;
                }
            }
            // The new attribute is listed but is not a pending change until updatedAttribute is
            // called for it.
            MTModelAttributeImpl attribute = new MTModelAttributeImpl(getStore(), this, (MTAttributeTypeImpl) type,
                    getRepositoryID());
            attributes.add(attribute);
            return attribute;
        }
    }

    void updatedAttribute(MTModelAttributeImpl attribute) {
        synchronized (editLock) {
            // Updating an attribute cancels a pending removal of it, and the latest map per UUID
            // replaces earlier ones.
            removedAttributes.remove(Long.valueOf(attribute.getID()));
            updatedAttributes.put(attribute.getUUID(), attribute.toValueMap());
        }
        synchronized (attributes) {
            if (!attributes.contains(attribute)) {
                attributes.add(attribute);
            }
        }
    }

    void removeAttribute(MTModelAttributeImpl attribute) {
        synchronized (editLock) {
            // Any pending update is dropped, and only a saved attribute's ID is queued for
            // deletion, at most once.
            updatedAttributes.remove(attribute.getUUID());
            if (attribute.getID() != 0 && !removedAttributes.contains(attribute.getID())) {
                removedAttributes.add(attribute.getID());
            }
        }
        synchronized (attributes) {
            attributes.remove(attribute);
        }
    }

    @Override
    public Set<MTUserHeader> getApprovers() {
        return getPeople("approvers");
    }

    @Override
    public void setApprovers(Set<MTUserHeader> approvers) {
        setPeople("approvers", approvers);
    }

    @Override
    public Set<MTUserHeader> getReviewers() {
        return getPeople("reviewers");
    }

    @Override
    public void setReviewers(Set<MTUserHeader> reviewers) {
        setPeople("reviewers", reviewers);
    }

    @Override
    public Set<MTUserHeader> getMaintainers() {
        return getPeople("maintainers");
    }

    @Override
    public void setMaintainers(Set<MTUserHeader> maintainers) {
        setPeople("maintainers", maintainers);
    }

    /** The users are read once, by name. */
    private Set<MTUserHeader> getPeople(String role) {
        synchronized (people) {
            Set<MTUserHeader> result = people.get(role);
            if (result == null) {
                result = new LinkedHashSet<>();
                List<String> names = vm.getList(role);
                if (names != null && !names.isEmpty()) {
                    // All names of the role are fetched in one call, on a copy of the stored list.
                    for (ValueMap user : call(() -> service(UserService.class).getUserHeaders(new ArrayList<>(names)))) {
                        result.add(new MTUserImpl(getStore(), user));
                    }
                }
                people.put(role, result);
            }
            // The caller gets a copy, so changing it leaves the cache untouched.
            return new LinkedHashSet<>(result);
        }
    }

    private void setPeople(String role, Set<MTUserHeader> users) {
        synchronized (people) {
            people.put(role, new LinkedHashSet<>(users));
            // The stored names follow the set's iteration order.
            vm.putList(role, users.stream().map(MTUserHeader::getUserName).collect(Collectors.toList()));
        }
    }

    /** The subscribers are read once, by ID. */
    @Override
    public synchronized Set<MTSubscriber> getSubscribers() {
        if (subscribers == null) {
            subscribers = new LinkedHashSet<>();
            List<Long> ids = new ArrayList<>();
            if (vm.getList("subscribers") != null) {
                for (Object id : vm.getList("subscribers")) {
                    // IDs may arrive as any Number type and are converted to long.
                    ids.add(((Number) id).longValue());
                }
            }
            if (!ids.isEmpty()) {
                for (ValueMap s : call(() -> service(NotificationService.class).getSubscribersByIds(ids))) {
                    subscribers.add(new MTSubscriberImpl(getStore(), s));
                }
            }
        }
        return new LinkedHashSet<>(subscribers);
    }

    @Override
    public synchronized void setSubscribers(Set<MTSubscriber> subscribers) {
        this.subscribers = new LinkedHashSet<>(subscribers);
        // The cache and the stored IDs are set together, so a save sends the new subscribers.
        vm.putList("subscribers", subscribers.stream().map(MTSubscriber::getId).collect(Collectors.toList()));
    }

    /** The models of the workspace that this model's symbols and edges break down into. */
    @Override
    public List<MTModel> findBreakdowns() throws MTAccessException {
        List<Long> ids = call(() -> service(ModelService.class).getBreakdownModelIDs(workspaceID(), getID()));
        // When the model breaks down into nothing, the model store is not asked at all.
        return ids.isEmpty() ? new ArrayList<>() : getStore().getModelStore().findModels(ids);
    }

    /** A header (or a model read as one) reads its whole state. */
    @Override
    public MTModel expand() throws MTAccessException {
        // A full map is returned as it is, without a service call.
        if (!vm.isFull()) {
            List<ValueMap> read = call(() -> service(ModelService.class).getModels(idList(getID())));
            // Null when the server returns no model for this ID.
            if (read.isEmpty()) {
                return null;
            }
            synchronized (vm) {
                // The read state is merged into the map under its lock, and the members are
                // rebuilt from it.
                vm.putAll(read.get(0));
                vm.setType(ValueMap.Type.FULL);
                setMembers(vm);
            }
        }
        return this;
    }

    /** Pending saves are made first, so the content read includes them. */
    @Override
    public MTCompleteModel load() throws MTAccessException {
        try {
            // Any failure while waiting becomes an MTAccessException, and the model is then not
            // read.
            getStore().waitUntilCurrentQueueIsSaved();
        } catch (Exception ex) {
            throw new MTAccessException("Error waiting for pending saves", ex);
        }
        MTIterator<MTCompleteModel> read = new MTBatchIterator.CompleteModels(getStore(), idList(getID()));
        return read.hasNext() ? read.next() : null;
    }

    @Override
    public Long restore() {
        return call(() -> service(ModelService.class).restoreModel(workspaceID(), getID()));
    }

    /** Takes the model out of the current workspace; false when it was not in it. */
    @Override
    public boolean remove() throws MTRemoteChangeException {
        if (getRepositoryID() != repoID()) {
            throw new IllegalStateException("The model does not belong to the current repository!");
        }
        try {
            // The service returns the IDs it removed. If this model's ID is not among them, no
            // event fires.
            if (!call(() -> service(ModelService.class).removeModels(workspaceID(), idList(getID()))).contains(getID())) {
                return false;
            }
            ((MTModelStoreImpl) getStore().getModelStore()).fireModelRemoved(this);
            return true;
        } catch (RemoteChangeException ex) {
            // A remote change conflict is converted for the current language.
            throw MTSymbolStoreImpl.remoteChange(ex, langID());
        }
    }

    @Override
    public void save() throws MTRemoteChangeException {
        try {
            // A remote change conflict comes from the edit's save as an MTRemoteChangeException,
            // when no handler is set on it.
            getStore().queueAndBlockEdit(prepareSave());
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving model:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        // This also takes the pending attribute changes out of the model, as a normal save does.
        return prepareSave().editVM;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        // Bulk saves pass true, so the attributes are read again after each bulk save that returns
        // an ID.
        postSave(result.getID(getUUID()), true);
    }

    /**
     * The edit holds the whole state as it is now, the current user as last modifier and the
     * attribute changes, which are taken out of this model.
     */
    private MTModelEdit prepareSave() {
        if (getRepositoryID() != repoID()) {
            throw new IllegalStateException("The model does not belong to the current repository!");
        }
        ValueMap editVM = new ValueMap(ValueMap.Type.EDIT, "ChartModelEntity");
        boolean attributesChanged;
        synchronized (editLock) {
            // The last modifier is set before the copy, so the copy sends the current user.
            lastModifiedBy = (MTUserImpl) getStore().getCurrentUser();
            editVM.putAll(toValueMap());
            attributesChanged = !updatedAttributes.isEmpty() || !removedAttributes.isEmpty();
            // The pending collections go to the edit and are replaced by empty ones, so changes
            // made afterwards belong to the next save.
            editVM.putMap("updatedAttributes", updatedAttributes);
            editVM.putList("removedAttributes", removedAttributes);
            updatedAttributes = new HashMap<>();
            removedAttributes = new ArrayList<>();
        }
        // The edit carries the model's last-seen date when the model has one.
        if (vm.hasLastSeenDate()) {
            editVM.setLastSeenDate(vm.getLastSeenDate());
        }
        return new MTModelEdit(editVM, attributesChanged);
    }

    /** Takes the new ID; saved attributes are read again for their IDs. */
    private void postSave(Long newID, boolean attributesChanged) {
        if (newID != null) {
            // Whether the model is new is read before the ID is replaced, so the added event fires
            // only once.
            boolean added = getID() == 0;
            vm.putLong("id", newID);
            if (attributesChanged) {
                // The attributes are read again so that the local objects carry the IDs the server
                // gave them.
                List<ValueMap> read = call(() -> service(ModelService.class).getModels(idList(newID)));
                if (!read.isEmpty()) {
                    synchronized (attributes) {
                        attributes.clear();
                        for (Object a : read.get(0).getList("attributes")) {
                            attributes.add(new MTModelAttributeImpl(getStore(), (ValueMap) a, this));
                        }
                    }
                }
            }
            if (added) {
                ((MTModelStoreImpl) getStore().getModelStore()).fireModelAdded(this);
            }
        }
    }

    /**
     * Wraps access and connection failures of a service call in the store's exception types, and
     * lets other exceptions pass.
     */
    private <T> T call(java.util.function.Supplier<T> serviceCall) {
        try {
            return serviceCall.get();
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error reading model data", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /** A model save; saves are not merged. A conflict goes to the handler, or is thrown without one. */
    class MTModelEdit implements MTEdit {
        private final ValueMap editVM;
        private final boolean attributesChanged;
        private MTRemoteChangeHandler exceptionHandler;

        MTModelEdit(ValueMap editVM, boolean attributesChanged) {
            this.editVM = editVM;
            this.attributesChanged = attributesChanged;
        }

        @Override
        public boolean merge(MTEdit other) {
            // Each model save is sent on its own.
            return false;
        }

        @Override
        public void save() throws MTRemoteChangeException {
            // The ID is set when the edit is sent, so a second queued edit of a new model takes
            // the ID the first one received.
            editVM.putLong("id", getID());
            Date sent = new Date();
            try {
                // A single model goes in the list, so the first returned ID is this model's.
                List<Long> ids = service(ModelService.class).saveModels(workspaceID(), List.of(editVM));
                // A model saved without having been read is known from the time of this save on.
                if (!vm.hasLastSeenDate()) {
                    vm.setLastSeenDate(sent);
                }
                postSave(ids.get(0), attributesChanged);
            } catch (RemoteChangeException ex) {
                MTRemoteChangeException remote = MTSymbolStoreImpl.remoteChange(ex, langID());
                // Without a handler, the conflict is thrown to the caller of save. With one, the
                // handler gets it and save returns normally.
                if (exceptionHandler == null) {
                    throw remote;
                }
                exceptionHandler.remoteChangeException(remote);
            }
        }

        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
        }

        @Override
        public ValueMap getEditValueMap() {
            return editVM;
        }
    }
}
