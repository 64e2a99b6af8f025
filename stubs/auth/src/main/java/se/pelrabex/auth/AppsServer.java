// Stand-in for the sign-in service's server entry: the repository server on 127.0.0.1 at the port set in mt.auth.server.
package se.pelrabex.auth;

import java.util.UUID;

public class AppsServer {

    private final int port;
    private String bearerToken;

    AppsServer(int port) {
        this.port = port;
    }

    public String getID() {
        return "127.0.0.1:" + port;
    }

    public String getName() {
        return "Repository server on this machine (port " + port + ")";
    }

    public String getURL() {
        return "http://127.0.0.1:" + port;
    }

    // An unpaid ticket grants no rights on the server beyond using it.
    public boolean isAdmin() {
        return false;
    }

    public boolean isCreateRepositories() {
        return false;
    }

    public boolean isAcceptDrafts() {
        return false;
    }

    /** The server ticket: issued on first use and again after {@link #invalidateTicket()}. */
    public synchronized String getBearerToken() {
        if (bearerToken == null) {
            bearerToken = UUID.randomUUID().toString();
        }
        return bearerToken;
    }

    public synchronized void invalidateTicket() {
        bearerToken = null;
    }
}
