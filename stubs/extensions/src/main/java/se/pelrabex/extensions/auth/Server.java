// Stand-in for the host application's extension API: a repository server listed in the product ticket.
package se.pelrabex.extensions.auth;

public interface Server {

    String getID();

    String getName();

    String getURL();

    boolean isAdmin();

    boolean isCreateRepositories();

    boolean isAcceptDrafts();

    String getBearerToken();

    String getIdpAccessToken();

    void invalidateTicket();
}
