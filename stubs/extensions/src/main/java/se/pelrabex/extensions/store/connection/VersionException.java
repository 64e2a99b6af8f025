// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

/** The server's version does not match the client's. */
public class VersionException extends Exception {

    public VersionException(String clientVersion, String serverVersion) {
        super("Server version " + serverVersion + " does not work with client version " + clientVersion);
    }
}
