// Stand-in for the host application's extension API (se.pelrabex.extensions.repoconfig).
package se.pelrabex.extensions.repoconfig;

import se.pelrabex.extensions.store.MTWorkspace;

/** Loads the repository configuration when a workspace opens. */
public interface ConfigurationHandler {

    void setupConfiguration(MTWorkspace workspace);

    void removeConfiguration();
}
