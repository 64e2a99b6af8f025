/*
 * Builds the store's three kinds of connection (local repository, server, and repository on a
 * server) from the bound store and data source factory. Each connection gets the store cast to
 * MTStoreImpl and the same factory. So both bind methods must run before any connect call. A
 * repository connection on a server reuses the server connection that the store already holds and
 * adds no new one.
 */
package se.pelrabex.mt.store.connection;

import java.io.File;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.MTStoreImpl;

public class MTConnectionFactoryImpl implements MTConnectionFactory {

    private MTStore store;
    private DataSourceFactory dataSourceFactory;

    protected void bindStore(MTStore store) {
        this.store = store;
    }

    protected void bindDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public MTLocalRepositoryConnection connectToLocalRepository(Shell shell, File directory) {
        return new LocalRepositoryConnection(shell, getStore(), dataSourceFactory, directory);
    }

    public MTServerConnection connectToServer(Server server) {
        return new ServerDataSourceConnection(getStore(), dataSourceFactory, server);
    }

    /**
     * Works only while the store is remote and connected; otherwise it throws
     * IllegalStateException. The cast expects the store's server connection to be a
     * ServerDataSourceConnection.
     */
    public MTServerRepositoryConnection connectToServerRepository(MTRepository repository) {
        if (getStore().isRemote() && getStore().isConnected()) {
            ServerDataSourceConnection serverConnection = (ServerDataSourceConnection) getStore().getServerConnection();
            return new ServerRepositoryConnection(getStore(), dataSourceFactory, serverConnection, repository);
        }
        else
            throw new IllegalStateException("Not connected to server.");
    }

    /**
     * Throws ClassCastException if the bound store is not an MTStoreImpl.
     */
    private MTStoreImpl getStore() {
        return (MTStoreImpl) store;
    }
}
