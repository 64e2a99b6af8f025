// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

import java.io.File;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.ui.Shell;

/** Makes the store's connections; each is opened by its open method. */
public interface MTConnectionFactory {

    MTLocalRepositoryConnection connectToLocalRepository(Shell shell, File directory);

    MTServerConnection connectToServer(Server server);

    /** A connection to a repository of the server the store is connected to. */
    MTServerRepositoryConnection connectToServerRepository(MTRepository repository);
}
