// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

public interface MTRepository extends MTRepositoryHeader {

    String getTitle();

    void setTitle(String title);

    Date getCreationDate();

    void setCreationDate(Date date);

    Date getLastModifiedDate();

    long findModelCount();

    MTColorSchemeHeader findColorScheme();

    void setColorScheme(MTColorSchemeHeader scheme);

    List<MTWorkspace> findWorkspaces();

    List<MTLanguage> findLanguages();

    MTImage findImage(String uuid);

    MTList createList(boolean isStatic, String uuid);

    List<MTUserHeader> findUserHeaders();

    /** The users with access to the repository. */
    List<MTUser> findAllUsersWithAccess();

    List<MTGroupHeader> findGroupHeaders();

    List<MTGroupHeader> findPermissionGroups();

    boolean isEnablePermissions();

    List<MTAttributeType> findAttributeTypes();

    MTAttributeType createAttributeType(String uuid, String dataType, Refinement refinement);

    List<MTDocumentTypeHeader> findDocumentTypeHeaders();

    List<MTDocumentType> findDocumentTypes();

    MTDocumentType createDocumentType(String uuid);

    MTIterator<MTDocumentHeader> findDocumentHeaders();

    MTDocument createDocument(String uuid);

    List<MTVariable> findVariables();

    List<MTVariable> findVariables(String type);

    MTVariable createVariable(String type, String uuid);

    MTVariableSubstitution createVariableSubstitution();

    List<MTList> findStaticLists();

    List<MTList> findRelativeLists();

    Collection<String> findImageUUIDs();

    MTPluginData createPluginData(MTDataProvider provider, String key);

    Collection<MTPluginData> findPluginData(MTDataProvider provider, String key);

    Short lock(String reason);

    void unlock(Short lockID);

    void save();
}
