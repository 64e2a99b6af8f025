/*
 * Wraps the repository entity's value map and the repository-wide lookups built on it. Getters and
 * setters read and change only the local map until save() sends the whole map to the repository
 * service. Workspaces and languages come from lists already inside the map, with no server call.
 * The other find methods mostly ask the query service for IDs in this repository, then load the
 * maps from the matching entity service and wrap each one in an implementation object bound to the
 * same store. Create methods build unsaved objects, most of them tied to this repository's ID.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ColorSchemeService;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VariableService;
import se.pelrabex.mt.store.connection.RepositoryLocker;

/**
 * A repository ("RepositoryEntity", read with its workspaces and languages): its title, dates and
 * colour scheme, and the repository-wide entities (users and groups with access, attribute types,
 * document types, documents, variables, lists, images, plugin data), found through the services
 * and created unsaved here.
 */
public class MTRepositoryImpl extends AbstractMTImpl implements MTRepository {

    /**
     * Holds every field of the repository by name; the getters read it, and setter changes stay
     * here until save().
     */
    private final ValueMap vm;

    MTRepositoryImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
    }

    @Override
    public long getID() {
        // Every query and create method below scopes its work to this ID.
        return vm.getLong("id");
    }

    @Override
    public String getTitle() {
        return vm.getString("title");
    }

    @Override
    public void setTitle(String title) {
        // The title is passed through validate before it is stored, and reaches the server only on
        // save().
        vm.putString("title", validate(title));
    }

    @Override
    public Date getCreationDate() {
        return vm.getDate("created");
    }

    @Override
    public void setCreationDate(Date date) {
        vm.putDate("created", date);
    }

    @Override
    public Date getLastModifiedDate() {
        return vm.getDate("lastModified");
    }

    /** Whether the permissions of objects apply; they do unless switched off. */
    @Override
    public boolean isEnablePermissions() {
        // Only an explicit false turns permissions off: a missing value (null) or true both give
        // true.
        return !Boolean.FALSE.equals(vm.getBoolean("enablePermissions"));
    }

    @Override
    public void save() {
        try {
            // Sends the whole map, so any setTitle, setCreationDate or setColorScheme changes
            // since the read are saved together.
            service(RepositoryService.class).saveRepository(vm);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving repository:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public long findModelCount() {
        // Asks the service directly; unlike save(), the service's exceptions are not translated
        // here.
        return service(RepositoryService.class).getModelCount(getID());
    }

    /** Takes the repository lock once the other users have left; null when that fails. */
    @Override
    public Short lock(String reason) {
        // A new locker is built on each call, and the lock ID it returns is the value unlock
        // expects.
        return new RepositoryLocker(getStore(), this, getStore().getMessageService()).lock(reason);
    }

    @Override
    public void unlock(Short lockID) {
        // lockID must be the value that lock returned for this repository.
        service(RepositoryService.class).unlockRepository(getID(), lockID);
    }

    @Override
    public List<MTWorkspace> findWorkspaces() {
        List<MTWorkspace> result = new ArrayList<>();
        // Read from the map as loaded with the repository, so later server-side changes are not
        // seen; each call builds new wrapper objects.
        for (Object ws : vm.getList("workspaces")) {
            result.add(new MTWorkspaceImpl(getStore(), (ValueMap) ws));
        }
        return result;
    }

    @Override
    public List<MTLanguage> findLanguages() {
        List<MTLanguage> result = new ArrayList<>();
        for (Object lang : vm.getList("languages")) {
            result.add(new MTLanguageImpl(getStore(), (ValueMap) lang));
        }
        return result;
    }

    @Override
    public MTColorSchemeHeader findColorScheme() {
        // No ID means no scheme is set, which is also what setColorScheme(null) leaves behind.
        Long id = vm.getLong("colorSchemeID");
        if (id == null) {
            return null;
        }
        List<ValueMap> found = service(ColorSchemeService.class).getColorSchemes(idList(id));
        // An ID whose scheme the service no longer returns gives null rather than an error.
        return found.isEmpty() ? null : new MTColorSchemeImpl(getStore(), found.get(0));
    }

    @Override
    public void setColorScheme(MTColorSchemeHeader scheme) {
        // Changes only the local map; the server sees it after save().
        vm.putLong("colorSchemeID", scheme == null ? null : scheme.getID());
    }

    /** Users (enabled ones unless all are asked for) with a default group in the repository. */
    private List<MTUserImpl> usersWithAccess(boolean includeDisabled) {
        try {
            UserService users = service(UserService.class);
            List<MTUserImpl> result = new ArrayList<>();
            // Loads the full user maps for the chosen names, then keeps only the users that have a
            // default group in this repository, so a user without one counts as having no access
            // here.
            for (ValueMap user : users.getUsers(users.getUserNames(includeDisabled))) {
                MTUserImpl u = new MTUserImpl(getStore(), user);
                if (u.getDefaultGroup(getID()) != null) {
                    result.add(u);
                }
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading users:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<MTUserHeader> findUserHeaders() {
        // Copied into a new list to widen the element type from MTUserImpl to the interface type.
        return new ArrayList<>(usersWithAccess(false));
    }

    @Override
    public List<MTUser> findAllUsersWithAccess() {
        // Passes true, so disabled users are included as well.
        return new ArrayList<>(usersWithAccess(true));
    }

    @Override
    public List<MTGroupHeader> findGroupHeaders() {
        // Keeps every group of this repository, the default group included.
        return groups(group -> true);
    }

    /** The groups other than the default group, which stands for itself in permission choices. */
    @Override
    public List<MTGroupHeader> findPermissionGroups() {
        return groups(group -> !group.isRepositoryDefault());
    }

    private List<MTGroupHeader> groups(Predicate<MTGroupHeader> filter) {
        List<MTGroupHeader> result = new ArrayList<>();
        // One service call loads all the repository's groups; the filter is tested on each
        // wrapper.
        for (ValueMap group : service(UserService.class).getGroups(getID())) {
            MTGroupImpl g = new MTGroupImpl(getStore(), group);
            if (filter.test(g)) {
                result.add(g);
            }
        }
        return result;
    }

    @Override
    public List<MTAttributeType> findAttributeTypes() {
        List<MTAttributeType> result = new ArrayList<>();
        // Two steps: the query service picks the IDs, then one call loads all their maps, and the
        // result follows the order in which the service returns them.
        List<Long> ids = service(QueryService.class).selectDescriptionTypes(getID(), true, false);
        for (ValueMap type : service(DescriptionService.class).getDescriptionTypes(ids)) {
            result.add(new MTAttributeTypeImpl(getStore(), type));
        }
        return result;
    }

    @Override
    public MTAttributeType createAttributeType(String uuid, String dataType, Refinement refinement) {
        // Unsaved until the caller saves it, and bound to this repository's ID.
        return new MTAttributeTypeImpl(getStore(), uuid, dataType, refinement, getID());
    }

    @Override
    public List<MTDocumentTypeHeader> findDocumentTypeHeaders() {
        // Uses the same ID selection as findDocumentTypes and leaves the loading to the document
        // store.
        return getStore().getDocumentStore().findDocumentTypeHeaders(service(QueryService.class).selectDocumentTypes(getID(), true, false));
    }

    @Override
    public List<MTDocumentType> findDocumentTypes() {
        return getStore().getDocumentStore().findDocumentTypes(service(QueryService.class).selectDocumentTypes(getID(), true, false));
    }

    @Override
    public MTDocumentType createDocumentType(String uuid) {
        return new MTDocumentTypeImpl(getStore(), uuid, getID());
    }

    @Override
    public MTIterator<MTDocumentHeader> findDocumentHeaders() {
        // The iterator is handed all the selected document IDs up front.
        return new MTBatchIterator.DocumentHeaders(getStore(), service(QueryService.class).selectDocuments(getID(), true, false));
    }

    @Override
    public MTDocument createDocument(String uuid) {
        return new MTDocumentImpl(getStore(), uuid);
    }

    @Override
    public List<MTVariable> findVariables() {
        // Both variable finders share variables(), differing only in how the IDs are selected.
        return variables(service(QueryService.class).selectVariables(getID(), false));
    }

    @Override
    public List<MTVariable> findVariables(String type) {
        // The single type is wrapped in a one-element list for the query.
        return variables(service(QueryService.class).selectVariablesByTypes(getID(), idList(type)));
    }

    private List<MTVariable> variables(List<Long> ids) {
        List<MTVariable> result = new ArrayList<>();
        for (ValueMap var : service(VariableService.class).getVariables(ids)) {
            result.add(new MTVariableImpl(getStore(), var));
        }
        return result;
    }

    /** The identifier is the variable's key (callers pass a short random one). */
    @Override
    public MTVariable createVariable(String type, String uuid) {
        // The value starts as an empty string.
        return new MTVariableImpl(getStore(), type, uuid, "", getID());
    }

    /** Repository variables, overridden by system properties, overridden by environment variables. */
    @Override
    public MTVariableSubstitution createVariableSubstitution() {
        List<MTVariable> properties = new ArrayList<>();
        // Each system property becomes a variable of type "property", with its key and value
        // turned into strings; the list is rebuilt on each call, so property changes show up on
        // the next one.
        System.getProperties().forEach((key, value) -> properties.add(
                new MTVariableImpl(getStore(), "property", key.toString(), value.toString(), getID())));
        List<MTVariable> env = new ArrayList<>();
        for (Map.Entry<String, String> e : System.getenv().entrySet()) {
            env.add(new MTVariableImpl(getStore(), "environment", e.getKey(), e.getValue(), getID()));
        }
        // findVariables makes a service call here, so every substitution reads the repository
        // variables afresh.
        return new MTVariableSubstitutionImpl(findVariables(), properties, env);
    }

    @Override
    public MTList createList(boolean isStatic, String uuid) {
        return new MTListImpl(getStore(), isStatic, uuid, getID());
    }

    @Override
    public List<MTList> findStaticLists() {
        return lists(true);
    }

    @Override
    public List<MTList> findRelativeLists() {
        return lists(false);
    }

    private List<MTList> lists(boolean isStatic) {
        List<MTList> result = new ArrayList<>();
        // Loads every list of the repository and filters on isStatic on the client, so each of
        // findStaticLists and findRelativeLists loads all lists.
        for (ValueMap list : service(ListService.class).getLists(service(QueryService.class).selectLists(getID()))) {
            MTListImpl l = new MTListImpl(getStore(), list);
            if (l.isStatic() == isStatic) {
                result.add(l);
            }
        }
        return result;
    }

    @Override
    public MTImage findImage(String uuid) {
        // Only the first match is used; null when no image in this repository has the UUID.
        List<ValueMap> found = service(ImageService.class).getImages(service(QueryService.class).selectImagesByUUID(getID(), idList(uuid)));
        return found.isEmpty() ? null : new MTImageImpl(getStore(), found.get(0));
    }

    @Override
    public Collection<String> findImageUUIDs() {
        List<String> result = new ArrayList<>();
        for (ValueMap image : service(ImageService.class).getImages(service(QueryService.class).selectImages(getID()))) {
            // Full image maps are loaded only to read their uuid field.
            result.add(image.getString("uuid"));
        }
        return result;
    }

    @Override
    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        // The provider's UUID is stored as a string, and the data starts out unsaved.
        return new MTPluginDataImpl(getStore(), provider.getProviderUUID().toString(), key, null, null, null, getID(), null, true);
    }

    @Override
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) {
        try {
            String providerUUID = provider.getProviderUUID().toString();
            QueryService query = service(QueryService.class);
            List<MTPluginData> result = new ArrayList<>();
            // First selects all plugin data IDs of the repository, then filters them by provider
            // UUID and key; each remaining ID is then loaded with its own getPluginData call.
            for (Long id : query.filterRepositoryPluginData(getID(), query.selectRepositoryPluginData(getID()), providerUUID, key)) {
                result.add(new MTPluginDataImpl(getStore(), providerUUID, service(PluginDataService.class).getPluginData(id)));
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading plugin data", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares IDs through equalsID with any repository header, whatever its implementation;
        // hashCode below also uses only the ID, so the two agree.
        return obj instanceof MTRepositoryHeader && equalsID(getID(), ((MTRepositoryHeader) obj).getID());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getID());
    }
}
