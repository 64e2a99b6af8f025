// Stand-in for the host application's extension API: the sign-in service handed to the parts.
package se.pelrabex.extensions.auth;

import java.util.List;

public interface AuthService {

    UserIdentity getUserIdentity();

    UserAvatar getUserAvatar();

    ProductTicket getProductTicket();

    List<WebFolder> getWebFolders();
}
