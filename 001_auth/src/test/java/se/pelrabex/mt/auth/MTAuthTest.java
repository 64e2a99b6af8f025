/*
 * Tests the command-line sign-in of MTAuth, configured only through system properties that are set
 * before the one start call. The static setup fills in product, version, a settings folder inside
 * the JUnit temp dir, and the mt.auth properties for user, password, name, email and server. It
 * then calls startCommandline once for the whole class, and shutdown runs after every test has
 * finished. The first test reads back the identity, avatar and product ticket that this sign-in
 * produced. The second test writes a web-folder JSON file, points mt.auth.webfolders at it and
 * reads the folders through the same signed-in service.
 */
package se.pelrabex.mt.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserAvatar.AvatarSize;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.auth.WebFolder;

/** Signs in once on the command line, as the start does (MTAuth allows one start per run). */
class MTAuthTest {

    /**
     * Static, so JUnit creates it before the static signIn runs and both tests share the one
     * directory.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void signIn() {
        System.setProperty("2c8.product", "MT");
        System.setProperty("2c8.version", "1.0.0 test");
        // Keeps the settings folder of this run inside the temp dir.
        System.setProperty("2c8.appdata.settings", dir.resolve("settings").toString());
        System.setProperty("mt.auth.password", "secret");
        System.setProperty("mt.auth.name", "Ada Lovelace");
        System.setProperty("mt.auth.email", "ada@example.org");
        // The value is a port only; the first test expects the default server's URL to be the
        // loopback address on this port.
        System.setProperty("mt.auth.server", "8765");
        // The password passed here matches mt.auth.password above; the name and email properties
        // are what the first test reads back as the identity.
        MTAuth.startCommandline("ada", "secret");
    }

    @AfterAll
    static void signOut() {
        MTAuth.shutdown();
    }

    @Test
    void commandLineSignInGivesIdentityAvatarAndUnpaidTicket() throws Exception {
        UserIdentity user = MTAuth.getAuthService().getUserIdentity();
        assertEquals("ada", user.getUserId());
        // The test expects the first and last name to come from splitting the single mt.auth.name
        // value at the space.
        assertEquals("Ada", user.getFirstName());
        assertEquals("Lovelace", user.getLastName());
        assertEquals("ada@example.org", user.getEmail());
        assertFalse(user.isRememberMe());

        // base64 must decode to a readable image, checked by its width; the icon form of the
        // avatar is checked by its height.
        byte[] png = Base64.getDecoder().decode(MTAuth.getAvatar().base64(AvatarSize.SIZE_48));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(48, image.getWidth());
        assertEquals(64, MTAuth.getAvatar().icon(AvatarSize.SIZE_64).getIconHeight());

        ProductTicket ticket = MTAuth.getProductTicket();
        assertEquals("MT", ticket.getProduct());
        // The property holds "1.0.0 test", but the ticket is expected to report only "1.0.0", the
        // part before the space.
        assertEquals("1.0.0", ticket.getVersion());
        assertTrue(ticket.validUntil().isAfter(Instant.now()));
        // This sign-in gives a demo ticket: no local repositories, limits of 3 repositories, 10
        // models and 200 symbols, and no authorized plugins.
        assertTrue(ticket.isDemoLicense());
        assertFalse(ticket.isLocalRepositoriesEnabled());
        assertEquals(3, ticket.getRepositoryLimits());
        assertEquals(10, ticket.getModelLimits());
        assertEquals(200, ticket.getSymbolLimits());
        assertTrue(ticket.getAuthorizedPlugins().isEmpty());

        List<Server> servers = ticket.getServers();
        assertEquals(1, servers.size());
        Server server = ticket.getDefaultServer().orElseThrow();
        assertEquals("http://127.0.0.1:8765", server.getURL());
        assertEquals(server.getID(), servers.get(0).getID());
        // The token must stay the same across calls until invalidateTicket, after which a
        // different one is expected.
        String token = server.getBearerToken();
        assertEquals(token, server.getBearerToken());
        server.invalidateTicket();
        assertFalse(token.equals(server.getBearerToken()));
        // An IDP access token is still expected after the ticket was invalidated.
        assertNotNull(server.getIdpAccessToken());
    }

    @Test
    void webFoldersAndAFoldersTicket() throws Exception {
        Path file = dir.resolve("webfolders.json");
        // The first folder has only asset, name, url and ticket; the second adds a description and
        // properties, so the two together check both the defaults and the parsed values.
        Files.writeString(file, "[{\"asset\": \"/webfolders/1f0c\", \"name\": \"Intranet\","
                + " \"url\": \"https://intranet.example.org/models/\", \"ticket\": \"t-1f0c\"},"
                + " {\"asset\": \"/webfolders/9ab2\", \"name\": \"Partners\", \"description\": \"Shared with partners\","
                + " \"url\": \"https://partners.example.org/\", \"ticket\": \"t-9ab2\", \"properties\": {\"notify-subscribers\": \"true\","
                + " \"source-server-id\": \"127.0.0.1:8765\", \"source-repository-id\": \"repo-7\"}}]");
        // Set after sign-in, so the test relies on getWebFolders reading the file when it is
        // called, not at start.
        System.setProperty("mt.auth.webfolders", file.toString());

        List<WebFolder> folders = MTAuth.getAuthService().getWebFolders();
        assertEquals(2, folders.size());
        WebFolder intranet = folders.get(0);
        assertEquals("/webfolders/1f0c", intranet.getID());
        assertEquals("Intranet", intranet.getName());
        // A missing description is expected as an empty string, and missing properties as no
        // notification and a null source server.
        assertEquals("", intranet.getDescription());
        assertEquals("intranet.example.org", intranet.getURL().getHost());
        assertFalse(intranet.isNotifySubscribers());
        assertNull(intranet.getSourceServer());

        WebFolder partners = folders.get(1);
        assertEquals("Shared with partners", partners.getDescription());
        assertTrue(partners.isNotifySubscribers());
        assertEquals("127.0.0.1:8765", partners.getSourceServer());
        assertEquals("repo-7", partners.getSourceRepository());
        // Each folder must return the ticket of its own entry, checked for both.
        assertEquals("t-9ab2", partners.ticket().get());
        assertEquals("t-1f0c", intranet.ticket().get());
    }
}
