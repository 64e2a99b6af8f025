// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

/** A connection to a repository on a server, over the store's server connection. */
public interface MTServerRepositoryConnection extends MTRepositoryConnection {
}
