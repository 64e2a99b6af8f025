/*
 * Opens a local repository in a temporary directory through StoreFixture, registering a stub
 * extension with ModelContentTest's types. It then checks one MTBulkOperationsImpl batch. In that
 * batch, a vertex queued for removal and then for saving is only removed. A symbol that another
 * session edited after it was read is reported as out of date, and the other session's value is
 * kept.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.impl.Db;
import se.pelrabex.mt.server.impl.Services;
import se.pelrabex.mt.server.impl.Session;
import se.pelrabex.mt.store.connection.LocalRepositoryConnection;
import se.pelrabex.mt.store.connection.StoreFixture;

/** Bulk operations on a local repository: one batch of saves and removals, and the batch's out-of-date report. */
class BulkOperationsTest {

    @TempDir
    Path dir;
    MTStoreImpl store;
    LocalRepositoryConnection connection;

    @BeforeEach
    void open() throws Exception {
        StoreFixture fixture = new StoreFixture("admin", "admin", 0);
        store = fixture.store;
        store.setApplicationSettings(StoreFixture.stub(ApplicationSettings.class));
        // Reuses ModelContentTest's flow model type, task symbol type and leadsTo edge type, so
        // the "flow" model and BOX symbols below resolve to defined types.
        store.addModelExtension(StoreFixture.stub(ModelExtension.class, "getModelTypes", List.of(ModelContentTest.FLOW),
                "getSymbolTypes", List.of(ModelContentTest.TASK[0]), "getEdgeTypes", List.of(ModelContentTest.LEADS_TO)));
        // The cast to the local connection class gives access to getDataSource, which the test
        // needs to reach the server's Db.
        connection = (LocalRepositoryConnection) fixture.factory.connectToLocalRepository(null, dir.resolve("repo").toFile());
        connection.open();
    }

    @AfterEach
    void close() {
        connection.close();
    }

    @Test
    void batchRemovesAVertexWithoutResavingItAndReportsAStaleSymbol() throws Exception {
        MTCompleteModelImpl model = new MTCompleteModelImpl(store, "flow", UUID.randomUUID().toString());
        MTCompleteSymbol a = store.getCurrentWorkspace().createSymbol(ModelContentTest.BOX, UUID.randomUUID().toString());
        MTCompleteSymbol b = store.getCurrentWorkspace().createSymbol(ModelContentTest.BOX, UUID.randomUUID().toString());
        MTCompleteVertex gone = model.addSymbol(a, new Point(10, 10));
        model.addSymbol(b, new Point(90, 10));
        model.save();
        // Read after the model save but before the other session's edit, so this copy holds the
        // older state of b.
        MTSymbol stale = store.getSymbolStore().findSymbol(b.getID());
        // The short pause lets the other session's edit be stamped later than the read of stale.
        Thread.sleep(5);
        // The edit is made through a separate Session on the same Db, acting as another user who
        // sets b's prefix to "B".
        ValueMap change = new ValueMap(ValueMap.Type.EDIT, "SymbolEntity");
        change.putLong("id", b.getID());
        change.putString("prefix", "B");
        Db db = (Db) ModelContentTest.field(connection.getDataSource(), "db");
        Services.create(SymbolService.class, new Session(db, "another session", null))
                .saveSymbols(store.getCurrentWorkspace().getID(), List.of(change));

        MTBulkOperationsImpl ops = (MTBulkOperationsImpl) store.getCurrentWorkspace().getBulkOperations();
        // The save queued right after the removal is not counted, so the batch holds 2 entries:
        // this removal and the symbol save.
        ops.removeVertex(gone);
        ops.saveVertex(gone);
        stale.setTitle("Mine");
        ops.saveSymbol(stale);
        assertEquals(2, ops.size());
        ops.execute();

        // Executing empties the queue.
        assertEquals(0, ops.size());
        // Only b's vertex is left in the saved model.
        assertEquals(List.of(b.getUUID()), store.getModelStore().findModel(model.getID()).load().getVertices().stream()
                .map(v -> v.getSymbol().getUUID()).collect(java.util.stream.Collectors.toList()));
        // b is flagged out of date but not locked, and the stored prefix is still the other
        // session's "B".
        assertTrue(ops.isOutOfDate(b.getUUID()));
        assertFalse(ops.isLocked(b.getUUID()));
        assertEquals("B", store.getSymbolStore().findSymbol(b.getID()).getPrefix());
    }
}
