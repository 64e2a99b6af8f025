// Stand-in for the host application's data source factory: local repositories in directories, remote ones on the server stand-in.
package se.pelrabex.mt.server.datasource;

import java.io.File;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.mt.server.impl.Db;

public class DataSourceFactoryImpl implements DataSourceFactory {

    @Override
    public LocalDataSource createLocalDataSource(File directory) {
        return new LocalDataSourceImpl(directory);
    }

    @Override
    public RemoteDataSource createRemoteDataSource(String host, int port, boolean ssl, String username, String password) {
        return new RemoteDataSourceImpl(host, port, ssl, username, password);
    }

    @Override
    public int getVersion() {
        return Db.VERSION;
    }
}
