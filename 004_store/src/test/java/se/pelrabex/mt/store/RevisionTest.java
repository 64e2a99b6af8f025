/*
 * Drives revision operations on models and symbols of a fresh local repository and checks their
 * stored effects. The setup registers the model, symbol and edge types shared from
 * ModelContentTest so that models and BOX symbols can be created. Each test saves content, reloads
 * it through the model or symbol store, runs an operation with a message, and reloads again to
 * check locks, revision numbers and log entries. The last test checks when a symbol's history path
 * grows.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.store.connection.StoreFixture;

/** Revisions on a local repository: lock, create, change log, revert and list revisions; history paths. */
class RevisionTest {

    @TempDir
    Path dir;
    MTStoreImpl store;
    MTLocalRepositoryConnection connection;

    @BeforeEach
    void open() throws Exception {
        StoreFixture fixture = new StoreFixture("admin", "admin", 0);
        store = fixture.store;
        store.setApplicationSettings(StoreFixture.stub(ApplicationSettings.class));
        store.addModelExtension(StoreFixture.stub(ModelExtension.class, "getModelTypes", List.of(ModelContentTest.FLOW),
                "getSymbolTypes", List.of(ModelContentTest.TASK[0]), "getEdgeTypes", List.of(ModelContentTest.LEADS_TO)));
        connection = fixture.factory.connectToLocalRepository(null, dir.resolve("repo").toFile());
        connection.open();
    }

    @AfterEach
    void close() {
        connection.close();
    }

    /** Rule "revision locking": the model's symbols are locked with it; a new revision gets the next number and a log entry. */
    @Test
    void lockedModelLocksItsSymbolsAndANewRevisionIsNumberedAndLogged() throws Exception {
        // The model holds one symbol, the only one the lock operation should list.
        MTCompleteModelImpl created = new MTCompleteModelImpl(store, "flow", UUID.randomUUID().toString());
        MTCompleteSymbol task = store.getCurrentWorkspace().createSymbol(ModelContentTest.BOX, UUID.randomUUID().toString());
        created.addSymbol(task, new Point(10, 10));
        created.save();
        // Reloads the saved model to get the stored implementation that revision operations act
        // on.
        MTModelImpl model = (MTModelImpl) store.getModelStore().findModel(created.getID());

        MTRevisionOperationImpl lock = new MTRevisionOperationImpl(store, model, MTRevisionOperation.OperationType.LOCK_REVISION);
        // Before running, the lock operation already lists the model's symbols.
        assertEquals(List.of(task.getUUID()), lock.getSymbols().stream().map(MTSymbol::getUUID).collect(Collectors.toList()));
        lock.performOperation("Approved");
        // Both are reloaded from the stores, so the lock is checked as stored, not as cached
        // objects.
        assertTrue(((MTModelImpl) store.getModelStore().findModel(model.getID())).isRevisionLocked());
        assertTrue(store.getSymbolStore().findSymbol(task.getID()).isRevisionLocked());
        // The lock's message becomes the newest log entry of the model.
        MTRevisionLogEntryImpl locked = (MTRevisionLogEntryImpl) model.getRevisionLog().get(0);
        assertTrue(locked.isLockedRevision());
        assertEquals("Approved", locked.getMessage());

        MTRevisionOperation create = model.createRevision();
        create.performOperation("Next");
        MTModel next = create.getModels().iterator().next();
        // The new revision is numbered 2, with the locked revision 1 as its parent, and starts
        // unlocked.
        assertEquals(2, next.getRevision().getRevision());
        assertEquals(1, next.getRevision().getParentRevision().intValue());
        assertFalse(((MTModelImpl) next).isRevisionLocked());
        // The workspace now resolves the model's UUID to the new revision.
        assertEquals(next.getID(), store.getCurrentWorkspace().findModel(model.getUUID()).getID());
        MTRevisionLogEntryImpl logged = (MTRevisionLogEntryImpl) store.getModelStore().findModel(next.getID()).getRevisionLog().get(0);
        assertTrue(logged.isNewRevision());
        assertEquals("Next", logged.getMessage());
    }

    @Test
    void symbolRevisionsAreChangedLoggedCreatedListedAndReverted() throws Exception {
        MTCompleteSymbol task = store.getCurrentWorkspace().createSymbol(ModelContentTest.BOX, UUID.randomUUID().toString());
        task.save();
        MTSymbolImpl symbol = (MTSymbolImpl) store.getSymbolStore().findSymbol(task.getID());
        // A change entry and then a lock entry are written; the log is read with the change at
        // index 0 and the lock at index 1.
        symbol.changeRevision().performOperation("Typo fixed");
        symbol.lockRevision().performOperation("Done");
        assertTrue(((MTRevisionLogEntryImpl) symbol.getRevisionLog().get(0)).isChangeInRevision());
        assertTrue(((MTRevisionLogEntryImpl) symbol.getRevisionLog().get(1)).isLockedRevision());

        MTRevisionOperation create = symbol.createRevision();
        create.performOperation("Rework");
        MTSymbolImpl second = (MTSymbolImpl) create.getSymbols().iterator().next();
        List<MTRevisionInfo> revisions = second.findRevisions();
        // The new revision lists both revisions, 1 and 2, in that order, and revision 1 stays
        // locked.
        assertEquals(List.of(1, 2), revisions.stream().map(MTRevisionInfo::getRevision).collect(Collectors.toList()));
        assertTrue(((MTRevisionInfoImpl) revisions.get(0)).isLocked());
        assertEquals(2, ((MTSymbolImpl) store.getCurrentWorkspace().findSymbol(task.getUUID())).getRevision().getRevision());

        second.lockRevision().performOperation("Done again");
        MTRevisionOperation revert = ((MTSymbolImpl) store.getSymbolStore().findSymbol(second.getID())).revertToRevision(revisions.get(0));
        // Reverting to revision 1 makes a new revision 3 rather than making revision 1 current
        // again.
        revert.performOperation("Back to 1");
        assertEquals(3, ((MTSymbolImpl) store.getCurrentWorkspace().findSymbol(task.getUUID())).getRevision().getRevision());
    }

    @Test
    void historyPathGrowsOnlyWhenEdited() throws Exception {
        MTCompleteSymbol task = store.getCurrentWorkspace().createSymbol(ModelContentTest.BOX, UUID.randomUUID().toString());
        task.save();
        MTHistoryImpl history = (MTHistoryImpl) ((MTSymbolImpl) store.getSymbolStore().findSymbol(task.getID())).getHistory();
        // A second lock without any edit between must leave the stored path unchanged.
        history.lock();
        String path = history.getPath();
        history.lock();
        assertEquals(path, ((MTHistoryImpl) ((MTSymbolImpl) store.getSymbolStore().findSymbol(task.getID())).getHistory()).getPath());
        // Marking the history as updated from its path makes the next lock extend the path with
        // ":" and a new part.
        history.update(path, true);
        history.lock();
        assertTrue(history.getPath().startsWith(path + ":"));
    }
}
