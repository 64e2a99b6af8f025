/*
 * Exercises three entry points on the shared fixture. The Tools menu's fixed workflow and
 * trash-can queries are checked, as are the first "show subset" modeling actions on a model and on
 * a vertex. Imports dropped onto a model and onto a symbol through the DropImport service are also
 * tested. Action-driven pages are run and read within one event-thread task. Stored results of the
 * drops are polled with await until they appear.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.start.FlowContent.await;

import java.awt.Point;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.datatransfer.DocumentList;
import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.datatransfer.ModelList;
import se.pelrabex.extensions.datatransfer.SymbolList;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.mt.queries.ui.QueryEditor;

/** The Tools-menu queries, "show subset", and imports by drag and drop onto a model or a symbol. */
class ToolsAndDropTest {

    /**
     * Any error passed to this handler is rethrown as an AssertionError, so a failing remote
     * change fails the test instead of being dropped.
     */
    static final MTRemoteChangeHandler FAIL = ex -> {
        throw new AssertionError(ex);
    };

    static <S> S service(Main main, Class<S> type) throws Exception {
        return main.framework.getBundleContext().getService(
                main.framework.getBundleContext().getServiceReferences(type, null).iterator().next());
    }

    /**
     * Runs the first action of the first entry, which must be a ModelingActionGroup (otherwise a
     * ClassCastException), with a null event. The selected page is read in the same event-thread
     * task, so it is the page that action opened.
     */
    static QueryEditor runFirst(Main main, List<? extends ModelingAction> actions) throws Exception {
        // The reference carries the editor out of the lambda that runs on the event thread.
        AtomicReference<QueryEditor> opened = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            ((ModelingActionGroup) actions.get(0)).getModelingActions().get(0).getAction().actionPerformed(null);
            opened.set((QueryEditor) main.shell.getSelectedPage());
        });
        return opened.get();
    }

    /**
     * load() re-reads the model, so the titles reflect what was stored after the drops.
     */
    static Set<String> symbolTitles(MTCompleteModel model) {
        return model.load().getSymbols().stream().map(MTCompleteSymbol::getTitle).collect(Collectors.toSet());
    }

    @Test
    void toolsMenuOpensTheWorkflowAndTrashCanQueries() throws Exception {
        Main main = StartFixture.main();
        // Creating both queries first gives the titles the Tools menu items are expected to show,
        // in this order.
        String workflow = main.dataProvider.createWorkflowQuery().getTitle();
        String trashCan = main.dataProvider.createTrashCanQuery().getTitle();
        // Fixed queries open in the browser's search tab, which is attached once the search query has loaded.
        await(() -> main.shell.findAllPages().stream().anyMatch(main.shell::isAttached));
        SwingUtilities.invokeAndWait(() -> {
            // Menu 0 is taken as Tools; non-JMenuItem components such as separators are filtered
            // out before comparing texts.
            JMenu tools = main.shell.getShellFrame().getJMenuBar().getMenu(0);
            List<JMenuItem> items = List.of(tools.getMenuComponents()).stream().filter(JMenuItem.class::isInstance)
                    .map(JMenuItem.class::cast).collect(Collectors.toList());
            assertEquals(List.of(workflow, trashCan), items.stream().map(JMenuItem::getText).collect(Collectors.toList()));
            // The second item is the trash-can query, whose opened editor must select unused
            // items.
            items.get(1).doClick();
            QueryEditor editor = (QueryEditor) main.shell.getSelectedPage();
            assertTrue(editor.getBuilder().getQuery().getState().isSelectUnused());
        });
    }

    @Test
    void showSubsetOfAModelAndOfASymbolWithABreakdownOpensAQueryEditor() throws Exception {
        Main main = StartFixture.main();
        FlowContent content = new FlowContent(main, "Q8 subset " + UUID.randomUUID());
        // A separate model of the first model type, with a random name, serves as the breakdown of
        // symbol a.
        MTCompleteModel detail = main.store.getCurrentWorkspace().createModel(main.modelExtension.getModelTypes().get(0),
                UUID.randomUUID().toString());
        detail.save();
        // With this breakdown set, the vertex's "show subset" below must narrow to the detail
        // model rather than to the model it sits in.
        content.a.setBreakdownUUIDs(List.of(detail.getUUID()));
        content.a.save();
        ModelingActionProvider provider = service(main, ModelingActionProvider.class);

        // On a model, the subset is that model's UUID.
        QueryEditor editor = runFirst(main, provider.getActionsForCompleteModel(content.model, null, null));
        assertEquals(List.of(content.model.getUUID()), editor.getContent().getQuery().getState().getUUIDSubset());
        // The vertex is the one in the model that shows symbol a.
        MTCompleteVertex vertex = content.model.getVertices().stream().filter(v -> v.getSymbol().equals(content.a))
                .findFirst().get();
        editor = runFirst(main, provider.getActionsForCompleteVertex(vertex, null, null));
        // On a vertex, the subset is its symbol's breakdown, here just the detail model.
        assertEquals(List.of(detail.getUUID()), editor.getContent().getQuery().getState().getUUIDSubset());
    }

    @Test
    void symbolsModelsAndDocumentsDroppedOnAModelAreImported() throws Exception {
        Main main = StartFixture.main();
        String tag = "Q8 drop " + UUID.randomUUID();
        FlowContent target = new FlowContent(main, tag);
        FlowContent other = new FlowContent(main, tag + " other");
        DropImport drop = service(main, DropImport.class);
        // The document comes from the program's document source, titled with the tag and with an
        // empty list.
        Document doc = Document.createExisting(main.documentSource, tag, List.of());
        // A symbol list is accepted by a model at any point, here the origin.
        assertTrue(drop.canImport(SymbolList.getFlavor(), target.model, new Point()));

        // The first two drops give positions in the model; their results are not read here, and
        // the await below checks their outcome.
        drop.importData(new SymbolList(List.of(other.b)), SymbolList.getFlavor(), target.model, new Point(500, 100), FAIL);
        drop.importData(new ModelList(List.of(other.model)), ModelList.getFlavor(), target.model, new Point(500, 300), FAIL);
        // A document dropped with no point connects to the model, and get() must report true.
        assertTrue(drop.importData(new DocumentList(List.of(doc)), DocumentList.getFlavor(), target.model, null, FAIL).get());
        // Waits for the titles "<tag> other b" and "<tag> other map" to appear among the model's
        // symbols after the drops.
        await(() -> symbolTitles(target.model).containsAll(List.of(tag + " other b", tag + " other map")));
        assertTrue(target.model.load().getConnectedDocumentIDs().contains(doc.getGlobalID()));
    }

    @Test
    void modelsAndDocumentsDroppedOnASymbolAreImported() throws Exception {
        Main main = StartFixture.main();
        String tag = "Q8 drop on symbol " + UUID.randomUUID();
        FlowContent target = new FlowContent(main, tag);
        FlowContent other = new FlowContent(main, tag + " other");
        DropImport drop = service(main, DropImport.class);
        Document doc = Document.createExisting(main.documentSource, tag, List.of());
        // A symbol accepts a model list even with no drop point.
        assertTrue(drop.canImport(ModelList.getFlavor(), target.a, null));

        // A model dropped on a symbol is expected in the symbol's breakdown and a document among
        // its connected documents, as the await checks.
        assertTrue(drop.importData(new ModelList(List.of(other.model)), ModelList.getFlavor(), target.a, null, FAIL).get());
        assertTrue(drop.importData(new DocumentList(List.of(doc)), DocumentList.getFlavor(), target.a, null, FAIL).get());
        // Each poll loads the symbol afresh and waits until both the breakdown and the document
        // connection are stored.
        await(() -> {
            MTCompleteSymbol read = target.a.load();
            return read.getBreakdownUUIDs().contains(other.model.getUUID())
                    && read.getConnectedDocumentIDs().contains(doc.getGlobalID());
        });
    }
}
