// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

/** Told when a repository is opened or about to close, and when another workspace is opened. */
public interface MTRepositoryStateListener extends java.util.EventListener {

    void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    default void workspaceOpened(MTWorkspaceHeader workspace) {
    }

    void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace);
}
