/*
 * Opens a connection to a remote server through a fixed sequence. open first calls StoreService
 * over a ServletConnection to check version compatibility and whether the user is disabled. It
 * then starts a CometService message service, and only then creates the remote data source and
 * registers with the store. Each failed check throws its own exception. The message service is
 * disposed if the steps after it fail. close clears the data source, unregisters from the store
 * and disposes the message service. The username and password can be overridden and otherwise come
 * from the Server.
 */
package se.pelrabex.mt.store.connection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ServletConnection;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.store.MTStoreImpl;

public class ServerDataSourceConnection extends DataSourceConnection implements MTServerConnection {

    private final Server server;
    private RemoteDataSource dataSource;
    private CometService messageService;
    /**
     * Null means the Server's own username or password is used.
     */
    private String username;
    private String password;

    public ServerDataSourceConnection(MTStoreImpl store, DataSourceFactory factory, Server server) {
        super(store, factory);
        this.server = server;
    }

    @Override
    public boolean isServerConnection() {
        return true;
    }

    @Override
    public RemoteDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public CometService getMessageService() {
        return messageService;
    }

    @Override
    public Server getServer() {
        return server;
    }

    public String getUsername() {
        return username == null ? server.getUsername() : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password == null ? server.getPassword() : password;
    }

    /**
     * While open, the new password is passed to the data source at once; when closed it is used at
     * the next open.
     */
    public void setPassword(String password) {
        this.password = password;
        if (isOpen())
            getDataSource().setPassword(password);
    }

    @Override
    public void open() throws IOException, VersionException, DisabledUserException, MessageServiceException {
        // Calling open on an open connection does nothing.
        if (!isOpen()) {
            try {
                ServletConnection servlet = new ServletConnection(server.getHostname(), server.getHttpPort(), server.isSsl(), username, password);
                Class cls = StoreService.class;
                Method m = cls.getDeclaredMethod("getVersion");
                Object version = servlet.call(cls, m, new Object[0], false, false);
                ServerVersion clientVersion = StoreService.SERVER_VERSION;
                // An incompatible ServerVersion throws VersionException. An Integer reply is
                // reported as version 0.0.n, so build 42 appears as 0.0.42 and always throws. Any
                // other reply, null included, passes this check.
                if (version instanceof ServerVersion) {
                    ServerVersion serverVersion = (ServerVersion) version;
                    if (!clientVersion.isCompatibleWith(serverVersion))
                        throw new VersionException(clientVersion.toString(), serverVersion.toString());
                }
                else if (version instanceof Integer) {
                    // older servers report a plain build number
                    throw new VersionException(clientVersion.toString(), new ServerVersion(0, 0, (Integer) version).toString());
                }

                Method method = cls.getDeclaredMethod("isUserDisabled", String.class);
                // The username passed here is the override if set, else the Server's.
                if ((Boolean) servlet.call(cls, method, new Object[]{getUsername()}, false, false))
                    throw new DisabledUserException();

                messageService = new CometService(getStore().getUserIdentity(), getStore().getTicketServer(), getStore());
                if (!messageService.isOpen()) {
                    messageService.dispose();
                    throw new MessageServiceException();
                }
                // The opened flag disposes the message service on any exception from data source
                // creation or the base open, without catching it.
                boolean opened = false;
                try {
                    dataSource = getFactory().createRemoteDataSource(getServer().getHostname(), getServer().getHttpPort(), getServer().isSsl(), getUsername(), getPassword());
                    getStore().setDataSourceConnection(this);
                    super.open();
                    opened = true;
                }
                finally {
                    if (!opened)
                        messageService.dispose();
                }
            }
            catch (NoSuchMethodException ex) {
                // A missing StoreService method is reported as an IOException.
                throw new IOException(ex);
            }
        }
    }

    @Override
    public void close() {
        // Does nothing when not open. A failure to dispose the message service is logged, so the
        // base close still runs.
        if (isOpen()) {
            dataSource = null;
            getStore().setDataSourceConnection(null);
            try {
                messageService.dispose();
            }
            catch (Throwable t) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
            }
            super.close();
        }
    }
}
