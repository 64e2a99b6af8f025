// Stand-in for the repository server: its services over HTTP and its CometD messaging, on 127.0.0.1.
package se.pelrabex.mt.server.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.server.CometdServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.impl.Db;
import se.pelrabex.mt.server.impl.Services;
import se.pelrabex.mt.server.impl.Session;

/**
 * Arguments: port, data directory, optionally the settings file (default: server.properties in
 * the data directory, written with admin.username=admin and admin.password=admin when missing).
 * Serves {@code /MTServer-WEB/rpc} (ServletConnection calls) and the CometD endpoint
 * {@code /MTServer-WEB/ws/cometd}. Clients publish presence on /mt/users; the server publishes
 * repository events on /mt/repositories ("default.value" = "changed" or "locked", "repositoryID",
 * "user") and tells each other signed-in user on /client-call/&lt;user&gt; which entities a user
 * saved ("event" = "changed", "user", "entities" = keys like "SymbolEntity:12").
 */
public final class ServerMain {

    private ServerMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Arguments: <port> <data directory> [settings file]");
            System.exit(2);
        }
        File directory = new File(args[1]);
        File settingsFile = args.length > 2 ? new File(args[2]) : new File(directory, "server.properties");
        start(Integer.parseInt(args[0]), directory, settings(settingsFile)).join();
    }

    static Properties settings(File file) throws IOException {
        Properties settings = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        } else {
            settings.setProperty("admin.username", "admin");
            settings.setProperty("admin.password", "admin");
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                settings.store(out, "Repository server stand-in");
            }
        }
        return settings;
    }

    /** Starts the server; stop it with Server.stop(). */
    public static Server start(int port, File directory, Properties settings) throws Exception {
        Db db = Db.open(directory, "Repository");
        createAdministrator(db, settings);

        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/MTServer-WEB");
        ServletHolder cometd = new ServletHolder(CometdServlet.class);
        cometd.setInitOrder(1);
        context.addServlet(cometd, "/ws/cometd/*");
        List<LocalSession> publisher = new ArrayList<>();
        context.addServlet(new ServletHolder(new RpcServlet(db, (user, keys) -> publish(context, publisher, user, keys, db))), "/rpc");
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        return server;
    }

    private static void createAdministrator(Db db, Properties settings) {
        String username = settings.getProperty("admin.username", "admin");
        UserService users = Services.create(UserService.class, new Session(db, "server", null));
        List<ValueMap> found = users.getUsers(new ArrayList<>(List.of(username)));
        ValueMap admin = found.isEmpty() ? new ValueMap(ValueMap.Type.FULL, "UserEntity") : found.get(0);
        admin.putString("username", username);
        admin.putString("firstName", settings.getProperty("admin.firstName", admin.getString("firstName") == null ? "Administrator" : admin.getString("firstName")));
        admin.putString("lastName", settings.getProperty("admin.lastName", admin.getString("lastName") == null ? "" : admin.getString("lastName")));
        admin.putBoolean("admin", true);
        admin.putBoolean("enabled", true);
        admin.putByteArray("password", Db.md5(settings.getProperty("admin.password", "admin")));
        users.saveUser(admin);
        for (Long repository : db.repositoryIDs()) {
            users.addUserToRepository(repository, username);
        }
    }

    private static synchronized void publish(ServletContextHandler context, List<LocalSession> publisher, String user, List<String> keys, Db db) {
        BayeuxServer bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        if (bayeux == null) {
            return;
        }
        if (publisher.isEmpty()) {
            LocalSession local = bayeux.newLocalSession("mt-server");
            local.handshake();
            publisher.add(local);
        }
        LocalSession from = publisher.get(0);
        for (String key : keys) {
            String[] parts = key.split(":");
            if (parts[0].equals("RepositoryEntity") || parts[0].equals("RepositoryLock")) {
                Map<String, Object> data = new HashMap<>();
                data.put("default.value", parts[0].equals("RepositoryLock") ? "locked" : "changed");
                data.put("repositoryID", parts[1]);
                data.put("user", user);
                bayeux.createChannelIfAbsent("/mt/repositories").getReference().publish(from.getServerSession(), data);
            }
        }
        Map<String, Object> call = new HashMap<>();
        call.put("event", "changed");
        call.put("user", user);
        call.put("entities", keys);
        for (String other : db.signedInUsers()) {
            if (!other.equals(user)) {
                bayeux.createChannelIfAbsent("/client-call/" + other).getReference().publish(from.getServerSession(), call);
            }
        }
    }
}
