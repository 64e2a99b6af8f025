/*
 * Runs against the shared fixture. One test locks and reverts a symbol's revisions and expects the
 * older title back. The other expects a saved edge's router ID to resolve through the store's
 * router lookup to a HostEdgeRouter.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.host.HostEdgeRouter;
import se.pelrabex.mt.store.MTCompleteEdgeImpl;
import se.pelrabex.mt.store.MTCompleteModelImpl;
import se.pelrabex.mt.store.MTSymbolImpl;

/** The store as the start binds it: the host's merger and edge router. */
class StoreWiringTest {

    @Test
    void revertGivesASymbolBackTheOlderRevisionsTitle() throws Exception {
        Main main = StartFixture.main();
        // The random tag keeps this content apart from what other tests leave in the repository,
        // which the fixture builds only once per run.
        String tag = "Reverted " + UUID.randomUUID();
        FlowContent flow = new FlowContent(main, tag);
        MTSymbolImpl first = (MTSymbolImpl) main.store.getCurrentWorkspace().findSymbol(flow.a.getUUID());
        first.lockRevision().performOperation("First");
        // The revisions are read after "First" is locked but before "Second" and the retitle
        // exist; revisions.get(0) is the one reverted to below.
        List<MTRevisionInfo> revisions = first.findRevisions();
        first.createRevision().performOperation("Second");

        MTSymbolImpl second = (MTSymbolImpl) main.store.getCurrentWorkspace().findSymbol(flow.a.getUUID());
        // The title becomes "Reverted <uuid> a retitled" and is saved and locked as a new
        // revision, so the revert has a different title to undo.
        second.setTitle(tag + " retitled");
        second.save();
        second.lockRevision().performOperation("Retitled");
        ((MTSymbolImpl) main.store.getCurrentWorkspace().findSymbol(flow.a.getUUID())).revertToRevision(revisions.get(0))
                .performOperation("Back");

        // Traced: "<tag> a" (as FlowContent titles symbol a), then "<tag> a retitled", then back
        // to "<tag> a" after the revert.
        assertEquals(tag + " a", main.store.getCurrentWorkspace().findSymbol(flow.a.getUUID()).getTitle());
    }

    @Test
    void aSavedEdgesRouterResolves() throws Exception {
        Main main = StartFixture.main();
        FlowContent flow = new FlowContent(main, "Routed " + UUID.randomUUID());
        // getEdges is looked up as declared on the implementation class, and setAccessible lets
        // the test call it whatever its access.
        Method edges = MTCompleteModelImpl.class.getDeclaredMethod("getEdges");
        edges.setAccessible(true);
        // The model is found again by UUID and loaded, so the edge is read from stored data;
        // get(0) relies on FlowContent having saved at least one edge.
        MTCompleteEdgeImpl edge = ((List<MTCompleteEdgeImpl>) edges.invoke(
                main.store.getCurrentWorkspace().findModel(flow.model.getUUID()).load())).get(0);

        assertTrue(main.store.getRouterLookup().get(edge.getRouterID()) instanceof HostEdgeRouter);
    }
}
