// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.messaging.MessageService;

/** A connection to a server. */
public interface MTServerConnection extends MTConnection {

    @Override
    RemoteDataSource getDataSource();

    Server getServer();

    /** The messaging with the server's other users; set while the connection is open. */
    MessageService getMessageService();
}
