// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

/** A server the user can connect to, with the credentials to use. */
public interface Server {

    String getHostname();

    int getHttpPort();

    boolean isSsl();

    String getUsername();

    String getPassword();
}
