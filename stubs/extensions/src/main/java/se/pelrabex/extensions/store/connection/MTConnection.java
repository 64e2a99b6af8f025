// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

import java.io.IOException;

import se.pelrabex.extensions.datasources.DataSource;

/** The store's connection to a data source: a server or a repository. */
public interface MTConnection {

    DataSource getDataSource();

    boolean isServerConnection();

    /** Opens the connection and makes it the store's current one; does nothing when open. */
    void open() throws IOException, VersionException, DisabledUserException, MessageServiceException;

    void close();
}
