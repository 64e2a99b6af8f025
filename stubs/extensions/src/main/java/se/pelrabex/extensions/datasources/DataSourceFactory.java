// Stand-in for the host application's extension API: creates local and remote data sources.
package se.pelrabex.extensions.datasources;

import java.io.File;

public interface DataSourceFactory {

    LocalDataSource createLocalDataSource(File directory);

    RemoteDataSource createRemoteDataSource(String host, int port, boolean ssl, String username, String password);

    /** The current version of a local repository's database. */
    int getVersion();
}
