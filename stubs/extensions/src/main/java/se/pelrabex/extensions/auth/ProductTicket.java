// Stand-in for the host application's extension API: the product ticket (licence claims, limits, servers).
package se.pelrabex.extensions.auth;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Declares only getters: product, version, expiry, servers and an optional default, three numeric
 * limits, enabled claim names and per-feature switches.
 */
public interface ProductTicket {

    String getProduct();

    String getVersion();

    Instant validUntil();

    boolean isLocalRepositoriesEnabled();

    boolean isDemoLicense();

    List<Server> getServers();

    Optional<Server> getDefaultServer();

    Set<String> getAuthorizedPlugins();

    int getRepositoryLimits();

    int getModelLimits();

    int getSymbolLimits();

    Set<String> getEnabledClaims();

    boolean isAdminToolEnabled();

    boolean isBrowserEnabled();

    boolean isConstrainProportionsEnabled();

    boolean isEditColorProfilesEnabled();

    boolean isEditCustomRelationsEnabled();

    boolean isEditLanguagesEnabled();

    boolean isEditLayersEnabled();

    boolean isEditListsEnabled();

    boolean isEditMatricesEnabled();

    boolean isGridEnabled();

    boolean isHomeModelEnabled();

    boolean isIdAndPermissionsEnabled();

    boolean isMaintenanceRolesEnabled();

    boolean isMarginsEnabled();

    boolean isModelTreeEnabled();

    boolean isMultipleImportExportEnabled();

    boolean isMultipleLocalReposEnabled();

    boolean isPublishEnabled();

    boolean isRemoteReposEnabled();

    boolean isReuseInLocalRepoEnabled();

    boolean isShowLabelEnabled();

    boolean isTableEnabled();

    boolean isValidateEnabled();
}
