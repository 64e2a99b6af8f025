/*
 * Starts the Jetty server once for the class on a free loopback port and connects an administrator
 * fixture to it. Setup creates two users in repository 1, one enabled and one disabled, and all
 * tests share that server and admin connection. Each test that opens the repository closes it
 * again in finally. Another user's presence comes from a CometService built from that user's
 * identity and the admin store's ticket server. waitFor polls for up to about twenty seconds for
 * effects that arrive asynchronously, such as users appearing or leaving. The version and
 * disabled-user tests connect through fresh fixtures and check that those stay unconnected.
 */
package se.pelrabex.mt.store.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.url.URLStreamHandlerService;

import com.sun.net.httpserver.HttpServer;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.standin.ServerMain;
import se.pelrabex.mt.store.MTImageImpl;

/**
 * The server connection, against the server stand-in started here: connect, open a server repository,
 * presence and messages, images by mt: URL, the repository lock that waits for other users; and
 * the connect rules (server version, disabled user).
 */
class ServerConnectionTest {

    @TempDir
    static Path dir;
    static org.eclipse.jetty.server.Server server;
    static int port;
    static StoreFixture admin;
    static ServerDataSourceConnection adminConnection;

    @BeforeAll
    static void startServer() throws Exception {
        // The settings property is set before the server starts and before any fixture exists, and
        // it points into the temp dir.
        System.setProperty("2c8.appdata.settings", dir.resolve("settings").toString());
        port = freePort();
        server = ServerMain.start(port, dir.resolve("data").toFile(), new Properties());
        admin = new StoreFixture("admin", "admin", port);
        adminConnection = admin.connectToServer();
        adminConnection.open();
        // The disabled user olle is used only by refusesDisabledUser.
        createUser("user2", true);
        createUser("olle", false);
    }

    @AfterAll
    static void stopServer() throws Exception {
        // The admin connection closes before the server stops.
        adminConnection.close();
        server.stop();
    }

    @Test
    void connectsWithPresenceAndMessages() throws Exception {
        assertTrue(admin.store.isRemote());
        assertEquals("admin", admin.store.getCurrentUser().getUserName());
        MessageService messages = (MessageService) admin.services.get(MessageService.class.getName());
        // The message service registered among the fixture's services is the same object the
        // connection exposes.
        assertSame(adminConnection.getMessageService(), messages);
        CompletableFuture<Message> received = new CompletableFuture<>();
        // The subscription is made before the other user publishes, and the future completes with
        // the first message that arrives.
        messages.subscribe("/mt/chat", received::complete);
        CometService other = online("user2");
        other.publish("/mt/chat", Map.of("default.value", "hello"));
        Message message = received.get(10, TimeUnit.SECONDS);
        assertEquals("user2", message.getSender().getUserId());
        assertEquals("hello", message.getDefaultValue());
        other.dispose();
        // The user list must become empty once user2 leaves, so the admin is not counted among the
        // users it reports.
        waitFor(() -> messages.getUsers().isEmpty());
    }

    @Test
    void opensServerRepositoryAndReturnsToServer() {
        ServerRepositoryConnection repository = openRepository();
        assertEquals(1L, admin.store.getCurrentRepository().getID());
        assertNotNull(admin.store.getCurrentWorkspace());
        assertNotNull(admin.store.getCurrentLanguage());
        // Closing the repository hands the store back to the server connection, with no current
        // repository.
        repository.close();
        assertSame(adminConnection, admin.store.getConnection());
        assertEquals(null, admin.store.getCurrentRepository());
    }

    @Test
    void servesImagesByMtUrl() throws Exception {
        ServerRepositoryConnection repository = openRepository();
        try {
            // The image belongs to repository 1 and is saved before any URL is read.
            MTImageImpl image = new MTImageImpl(admin.store, UUID.randomUUID().toString(), 1L);
            image.setName("dot");
            image.setImageData(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB));
            image.save();
            URLStreamHandlerService service = (URLStreamHandlerService) admin.services.get(URLStreamHandlerService.class.getName());
            // A plain URLStreamHandler delegates to the registered URLStreamHandlerService, so a
            // java.net.URL with the mt: scheme can be opened here without a global handler.
            URLStreamHandler mt = new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return service.openConnection(url);
                }
            };
            // With the @2x suffix the stored bytes are still served unchanged, compared byte for
            // byte with getImageDataAsBytes.
            try (InputStream in = new URL(null, "mt:image/" + image.getUUID() + "@2x", mt).openStream()) {
                assertArrayEquals(image.getImageDataAsBytes(), in.readAllBytes());
            }
            // mt:image without a UUID returns a UTF-8 list of image UUIDs, one per line.
            try (InputStream in = new URL(null, "mt:image", mt).openStream()) {
                assertTrue(Arrays.asList(new String(in.readAllBytes(), "UTF-8").split("\n")).contains(image.getUUID()));
            }
        } finally {
            repository.close();
        }
    }

    @Test
    void lockWaitsUntilOtherUsersLeave() throws Exception {
        ServerRepositoryConnection repository = openRepository();
        try {
            CometService other = online("user2");
            MTRepository repo = admin.store.getCurrentRepository();
            // The lock runs on another thread because it blocks while user2 is online and shows
            // WaitForUsersDialog.
            CompletableFuture<Short> lock = CompletableFuture.supplyAsync(() -> new RepositoryLocker(admin.store, repo, admin.store.getMessageService()).lock("Testing the lock"));
            // The dialog on screen is the sign that the locker is waiting, so the future must not
            // be done yet.
            waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof WaitForUsersDialog && w.isShowing()));
            assertFalse(lock.isDone());
            other.dispose();
            // Once user2 leaves, lock returns an ID within 20 seconds, and unlocking with that ID
            // frees the repository for later tests.
            Short lockID = lock.get(20, TimeUnit.SECONDS);
            assertNotNull(lockID);
            repo.unlock(lockID);
        } finally {
            repository.close();
        }
    }

    @Test
    void refusesIncompatibleServerVersion() throws Exception {
        // A plain HTTP server answers the RPC path with a serialized ServerVersion 4.0.0, which
        // the connect must reject with VersionException.
        HttpServer old = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        old.createContext("/MTServer-WEB/rpc", exchange -> {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
                out.writeObject(new ServerVersion(4, 0, 0));
            }
        });
        old.start();
        try {
            StoreFixture fixture = new StoreFixture("admin", "admin", old.getAddress().getPort());
            assertThrows(VersionException.class, () -> fixture.connectToServer().open());
            // After the refused connect the store is not connected.
            assertFalse(fixture.store.isConnected());
        } finally {
            old.stop(0);
        }
    }

    @Test
    void refusesDisabledUser() {
        StoreFixture fixture = new StoreFixture("olle", "pw", port);
        // The password pw matches the digest stored by createUser, but the user is disabled, so
        // open throws DisabledUserException.
        assertThrows(DisabledUserException.class, () -> fixture.connectToServer().open());
        assertFalse(fixture.store.isConnected());
    }

    private static ServerRepositoryConnection openRepository() {
        // Repository 1 is the one every user is added to in createUser.
        ServerRepositoryConnection connection = (ServerRepositoryConnection) admin.factory.connectToServerRepository(admin.store.findRepository(1L));
        connection.open();
        return connection;
    }

    /** Another user's messaging, seen online by the administrator. */
    private static CometService online(String user) throws Exception {
        CometService service = new CometService(StoreFixture.identity(user), admin.store.getTicketServer(), admin.store);
        // The CometService is created, then the admin's message service is polled until the new
        // user shows up, before the service is returned.
        waitFor(() -> admin.store.getMessageService().getUsers().stream().anyMatch(u -> u.getUserId().equals(user)));
        return service;
    }

    private static void createUser(String name, boolean enabled) throws Exception {
        ValueMap user = new ValueMap(ValueMap.Type.FULL, "UserEntity");
        user.putString("username", name);
        user.putString("firstName", name);
        user.putString("lastName", "Tester");
        user.putBoolean("enabled", enabled);
        // The password is stored as the MD5 digest of pw, and each user is then added to
        // repository 1.
        user.putByteArray("password", MessageDigest.getInstance("MD5").digest("pw".getBytes("UTF-8")));
        UserService users = admin.store.service(UserService.class);
        users.saveUser(user);
        users.addUserToRepository(1L, name);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for at most 200 rounds, about 20 seconds, then checks the condition
        // once more, so a timeout fails the test instead of passing quietly.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int freePort() throws Exception {
        // Binding port 0 on loopback lets the system choose a free port; the socket closes before
        // the port is returned, so the port is free but not reserved when the server binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
