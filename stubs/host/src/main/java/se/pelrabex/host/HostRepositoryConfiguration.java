// Stand-in for the host application's repository configuration (RepositoryConfiguration, ConfigurationHandler,
// RepositorySession): every feature on, the workspace that the store opened, and the store itself.
package se.pelrabex.host;

import java.util.Map;

import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.repository.session.RepositorySession;

public class HostRepositoryConfiguration implements RepositoryConfiguration, ConfigurationHandler, RepositorySession {

    private final MTStore store;
    private volatile MTWorkspace workspace;

    public HostRepositoryConfiguration(MTStore store) {
        this.store = store;
    }

    public MTWorkspace getWorkspace() {
        return workspace;
    }

    @Override
    public MTStore getStore() {
        return store;
    }

    @Override
    public void setupConfiguration(MTWorkspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public void removeConfiguration() {
        workspace = null;
    }

    @Override
    public boolean isListsEnabled() {
        return true;
    }

    @Override
    public boolean isRevisionsEnabled() {
        return true;
    }

    @Override
    public boolean isEditLockedRevisionsEnabled() {
        return false;
    }

    @Override
    public boolean isLanguagesEnabled() {
        return true;
    }

    @Override
    public boolean isPermissionsEnabled() {
        return true;
    }

    @Override
    public boolean isReferenceIDEnabled() {
        return true;
    }

    @Override
    public boolean isDocumentResponsibleEnabled() {
        return true;
    }

    @Override
    public String getDefaultLabelFontName() {
        return "Dialog";
    }

    @Override
    public int getDefaultLabelFontSize() {
        return 12;
    }

    @Override
    public Map<String, Map<String, String>> getDefaultSwimlaneSettings() {
        return Map.of();
    }
}
