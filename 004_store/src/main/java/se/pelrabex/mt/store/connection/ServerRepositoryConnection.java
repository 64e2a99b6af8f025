/*
 * Connects the store to one repository held on a server. It borrows the data source of the server
 * connection it was opened from. It reads the name, model count and dates from the MTRepository
 * object, and renaming saves through that object straight away. The constructor loads the
 * settings. Closing hands the store back to the server connection.
 */
package se.pelrabex.mt.store.connection;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * A repository on the server, reached through the open server connection's data source. Its
 * settings ("repository.properties") are kept per server and repository under the application's
 * settings folder. Closing it makes the server connection the store's connection again.
 */
public class ServerRepositoryConnection extends RepositoryConnection implements MTServerRepositoryConnection {

    private final ServerDataSourceConnection serverConnection;
    private final MTRepository repository;

    public ServerRepositoryConnection(MTStoreImpl store, DataSourceFactory factory, ServerDataSourceConnection serverConnection, MTRepository repository) {
        super(store, factory);
        this.serverConnection = serverConnection;
        this.repository = repository;
        // Runs after both fields are set.
        loadProperties();
    }

    public ServerDataSourceConnection getServerConnection() {
        return serverConnection;
    }

    @Override
    public boolean isServerConnection() {
        return true;
    }

    @Override
    public RemoteDataSource getDataSource() {
        return serverConnection.getDataSource();
    }

    @Override
    public Long getRepositoryID() {
        return repository.getID();
    }

    @Override
    public String getRepositoryUUID() {
        // Server repositories have no UUID here; callers identify them by getRepositoryID instead.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public File getSettingsDirectory() {
        Server server = serverConnection.getServer();
        // For example, a settings property "/s", host "host" and port 8080 for repository 17 give
        // /s/servers/host_8080/17. If the property is unset, File treats the null parent as
        // absent, so the path becomes the relative path servers/...
        return new File(new File(new File(System.getProperty("2c8.appdata.settings"), "servers"),
                server.getHostname() + "_" + server.getHttpPort()), String.valueOf(getRepositoryID()));
    }

    @Override
    public String getName() {
        return repository.getTitle();
    }

    @Override
    public int getModelCount() {
        // The long count is narrowed with a cast, so counts above Integer.MAX_VALUE wrap around.
        return (int) repository.findModelCount();
    }

    @Override
    public Date getCreated() {
        return repository.getCreationDate();
    }

    @Override
    public Date getLastModified() {
        return repository.getLastModifiedDate();
    }

    /** A repository on the server is not deleted from here. */
    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public boolean renameTo(String name) {
        repository.setTitle(name);
        // The rename is saved at once; any exception from save passes through, and otherwise the
        // result is true.
        repository.save();
        return true;
    }

    /** The server keeps the repository's title and dates; nothing to align. */
    @Override
    void initializeRepository() {
    }

    @Override
    public void open() {
        Logger.getLogger(ServerRepositoryConnection.class.getName()).log(Level.INFO,
                String.format("Open server repository '%s'", getName()));
        super.open();
    }

    @Override
    public void close() {
        super.close();
        // Done after the repository connection is closed, so the store goes back to working
        // against the whole server.
        getStore().setDataSourceConnection(serverConnection);
    }
}
