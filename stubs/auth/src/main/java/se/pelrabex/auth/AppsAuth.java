// Stand-in for the sign-in service: signs in the user its settings name and issues an unpaid product ticket.
package se.pelrabex.auth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * Settings (system properties): {@code mt.auth.user} the user of an interactive sign-in (else the one
 * remembered from the last one), {@code mt.auth.password} the password a command-line sign-in must give
 * (any, if unset), {@code mt.auth.name} ("First Last") and {@code mt.auth.email} of the user,
 * {@code mt.auth.server} the port of the repository server on 127.0.0.1 that the ticket lists (none, if
 * unset), {@code mt.auth.webfolders} the JSON file of the user's web folders (see {@link AppsAccountServer}).
 */
public final class AppsAuth {

    private static final AppsAccountServer AS = new AppsAccountServer();

    private static AppsIdentity identity;
    private static AppsAvatar avatar;
    private static AppsTicket ticket;
    private static String idpAccessToken;

    private AppsAuth() {
    }

    public static synchronized void startProduct(String product, String version, String sessionToken, Path authFolder, Path sharedAuthFolder) {
        Path remembered = authFolder.resolve("remembered-user");
        String user = System.getProperty("mt.auth.user");
        try {
            if (user == null && Files.exists(remembered)) {
                user = Files.readString(remembered).trim();
            }
            if (user == null || user.isEmpty()) {
                throw new IllegalStateException("No user to sign in: set mt.auth.user");
            }
            Files.createDirectories(authFolder);
            Files.writeString(remembered, user);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        signIn(product, version, user, sessionToken, remembered);
    }

    public static synchronized void startProductCommandLine(String product, String version, String user, String password) {
        String expected = System.getProperty("mt.auth.password");
        if (user == null || user.isEmpty() || (expected != null && !expected.equals(password))) {
            throw new SecurityException("Sign-in refused for user " + user);
        }
        signIn(product, version, user, null, null);
    }

    private static void signIn(String product, String version, String user, String sessionToken, Path remembered) {
        identity = new AppsIdentity(user, remembered);
        avatar = new AppsAvatar(user);
        idpAccessToken = sessionToken != null ? sessionToken : UUID.randomUUID().toString();
        String port = System.getProperty("mt.auth.server");
        ticket = new AppsTicket(product, version, port == null ? List.of() : List.of(new AppsServer(Integer.parseInt(port.trim()))));
    }

    public static synchronized void shutdown() {
        identity = null;
        avatar = null;
        ticket = null;
        idpAccessToken = null;
    }

    public static synchronized AppsIdentity getUserIdentity() {
        return identity;
    }

    public static synchronized AppsAvatar getAvatar() {
        return avatar;
    }

    public static synchronized AppsTicket getProductTicket() {
        return ticket;
    }

    public static synchronized String getIDPAccessToken() throws ConnectException {
        if (idpAccessToken == null) {
            throw new ConnectException("Not signed in");
        }
        return idpAccessToken;
    }

    public static AppsAccountServer getAS() {
        return AS;
    }
}
