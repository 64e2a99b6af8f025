// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.datasources.LocalDataSource;

/** A connection to a repository in a local folder. */
public interface MTLocalRepositoryConnection extends MTRepositoryConnection {

    @Override
    LocalDataSource getDataSource();
}
