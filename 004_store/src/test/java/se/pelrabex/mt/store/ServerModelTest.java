/*
 * Runs a full save-and-read round trip against a Jetty server started in the test on a free
 * loopback port. An admin fixture connects to the server, then opens repository 1 on top of that
 * connection. It creates a model of the FLOW type, adds one BOX symbol to it as a vertex, saves
 * the model, and closes and reopens the repository. It then loads the model by its ID and compares
 * the title, the vertex bounds and the symbol title. The settings property is pointed into the
 * temp directory before anything starts, and the server is stopped in finally so a failed
 * assertion still shuts it down.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.server.standin.ServerMain;
import se.pelrabex.mt.store.connection.ServerDataSourceConnection;
import se.pelrabex.mt.store.connection.StoreFixture;

/** On a server repository: a model with a vertex and its symbol is saved and read back after reopening. */
class ServerModelTest {

    @TempDir
    Path dir;

    @Test
    void modelWithASymbolVertexIsSavedAndReadBackAfterReopening() throws Exception {
        System.setProperty("2c8.appdata.settings", dir.resolve("settings").toString());
        int port;
        // The socket is opened on port 0 only to learn a free port and is closed before the server
        // binds it, so the port is free then but not reserved.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        org.eclipse.jetty.server.Server server = ServerMain.start(port, dir.resolve("data").toFile(), new Properties());
        try {
            StoreFixture admin = new StoreFixture("admin", "admin", port);
            admin.store.setApplicationSettings(StoreFixture.stub(ApplicationSettings.class));
            // The model extension stub registers the FLOW model type and the first TASK symbol
            // type, with an empty list of edge types.
            admin.store.addModelExtension(StoreFixture.stub(ModelExtension.class, "getModelTypes", List.of(ModelContentTest.FLOW),
                    "getSymbolTypes", List.of(ModelContentTest.TASK[0]), "getEdgeTypes", List.of()));
            // The server connection is opened first; the repository is then looked up by ID 1
            // through the store and opened on top of that connection.
            ServerDataSourceConnection connection = admin.connectToServer();
            connection.open();
            MTServerRepositoryConnection repository = admin.factory.connectToServerRepository(admin.store.findRepository(1L));
            repository.open();

            MTCompleteModel model = admin.store.getCurrentWorkspace().createModel(ModelContentTest.FLOW, UUID.randomUUID().toString());
            model.setTitle("Order handling");
            MTCompleteSymbol receive = admin.store.getCurrentWorkspace().createSymbol(ModelContentTest.BOX, UUID.randomUUID().toString());
            receive.setTitle("Receive order");
            MTCompleteVertex vertex = model.addSymbol(receive, new Point(100, 100));
            model.save();
            // Closing and reopening the repository between the save and the read is the step whose
            // survival of the saved data the test checks.
            repository.close();
            repository.open();

            MTCompleteModel read = admin.store.getModelStore().findModel(model.getID()).load();
            assertEquals("Order handling", read.getTitle());
            // Only the first vertex is compared, which is the single one added, so its bounds must
            // equal those returned by addSymbol for point (100, 100).
            assertEquals(vertex.getBounds(), read.getVertices().iterator().next().getBounds());
            assertEquals("Receive order", read.getVertices().iterator().next().getSymbol().getTitle());
            // The repository connection closes before the server connection, the reverse of the
            // order they were opened in.
            repository.close();
            connection.close();
        } finally {
            server.stop();
        }
    }
}
