/*
 * Drives the query editor end to end against the fixture's store: each test creates uniquely
 * tagged objects, opens a query on the shell, finds the editor page whose pattern holds the tag,
 * and waits for its result table to settle. The tests cover combined symbol filters with a cell
 * rename, a text attribute-value filter, document sources updated live by a new link, and the
 * subscriber filter's popup. Edits to Swing components and calls into the shell run through
 * invokeAndWait, and the static helpers create models and symbols and map table columns.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.host.HostDocumentEditor;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.QueryEditor;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;

/** A query with several filters opened in the query editor, run, one title edited in a cell; every result model. */
class QueryEditorTest {

    @Test
    void filtersRunAndACellEditRenames() throws Exception {
        Main main = StartFixture.main();
        // A random UUID in every title makes the pattern match only objects made in this test,
        // whatever else the workspace holds.
        String tag = "Q2 " + UUID.randomUUID();
        new FlowContent(main, tag);
        SymbolType process = main.modelExtension.getSymbolTypes().get(0);
        MTCompleteSymbol beta = unused(main, process, tag + " beta");
        // This symbol matches the pattern but has the second symbol type, so the withTypes filter
        // drops it and only beta is expected.
        unused(main, main.modelExtension.getSymbolTypes().get(1), tag + " gamma");
        // 86400000 ms is 24 hours, so the change filter keeps anything saved in the last day,
        // which includes the symbols just saved.
        MTQuery query = main.store.getCurrentWorkspace().createQuery().symbols().selectUnused().withTypes(process)
                .withPattern(tag, main.store.getCurrentLanguage(), false, true)
                .withChangesSince(new Date(System.currentTimeMillis() - 86400000));

        SwingUtilities.invokeAndWait(() -> main.shell.edit(query, null, null));
        QueryEditor editor = editor(main, tag);
        // Checks that the builder recreated the query with its filters rather than with the
        // pattern alone.
        MTQuery.State built = editor.getBuilder().getQuery().getState();
        assertTrue(built.isSelectUnused() && built.isWithTypes() && built.isWithChangesSince());
        JTable table = FlowContent.find(editor, JTable.class);
        // The table's model is replaced asynchronously, so the test polls until it is a result
        // model that already lists beta before it counts rows.
        FlowContent.await(() -> table.getModel() instanceof QueryResultModel
                && BrowserSidebarTest.cells((QueryResultModel<?, ?>) table.getModel()).contains(tag + " beta"));
        QueryResultModel<?, ?> model = (QueryResultModel<?, ?>) table.getModel();
        assertEquals(1, model.getRowCount());

        // setValueAt takes a view column index, which column() resolves from the model's column
        // id; the await then reads the symbol back from the workspace to prove the edit reached
        // the store.
        SwingUtilities.invokeAndWait(() -> table.setValueAt(tag + " renamed", 0, column(table, "title")));
        FlowContent.await(() -> (tag + " renamed").equals(main.store.getCurrentWorkspace().findSymbol(beta.getUUID())
                .getTitle()));

        MTQuery q = main.store.getCurrentWorkspace().createQuery();
        // One select-all query per result kind, each swapped into the same editor in turn.
        for (MTQuery all : List.of(q.models().selectAll(), q.symbols().selectAll(), q.documents().selectAll(),
                q.documentSources().selectAll(), q.documentTypes().selectAll(), q.attributeTypes().selectAll(),
                q.colorSchemes().selectAll(), q.images().selectAll(), q.layerTypes().selectAll(), q.lists().selectAll(),
                q.publishProfiles().selectAll(), q.timestamps().selectAll(), q.variables().selectAll(),
                q.users().selectAll(), q.subscribers().selectAll(), q.entityProperties().selectAll())) {
            // The first declared result type is what the table's result model should report once
            // this query has run.
            Class<?> type = all.getResultTypes().iterator().next();
            SwingUtilities.invokeAndWait(() -> editor.getBuilder().setQuery(all));
            try {
                FlowContent.await(() -> table.getModel() instanceof QueryResultModel
                        && ((QueryResultModel<?, ?>) table.getModel()).getResultType() == type);
            } catch (AssertionError e) {
                throw new AssertionError("no results of " + type.getSimpleName(), e);
            }
        }
    }

    /** A text attribute-value filter in the builder keeps the objects whose value of the type contains the text. */
    @Test
    void aTextAttributeFilterKeepsTheValuesContainingTheText() throws Exception {
        Main main = StartFixture.main();
        String tag = "Q2 risk " + UUID.randomUUID();
        SymbolType process = main.modelExtension.getSymbolTypes().get(0);
        // The attribute type gets the tag as its title and is connected to the first symbol type,
        // so both tagged symbols below carry it.
        MTAttributeType risk = main.store.getCurrentRepository().createAttributeType(UUID.randomUUID().toString(),
                "se.pelrabex.rich.text", null);
        risk.setTitle(tag);
        risk.connectToSymbolType(process);
        risk.save();
        // Both titles match the pattern; only the attribute value tells them apart, "High risk"
        // containing "risk" and "Low" not.
        for (String value : List.of("High risk", "Low")) {
            MTCompleteSymbol symbol = unused(main, process, tag + " " + value);
            symbol.getAttribute(risk).setData(value);
            symbol.save();
        }
        // The test takes the first attribute filter from the store as the text filter for the
        // "risk" value.
        MTAttributeFilterType text = main.store.getAttributeFilters().iterator().next();
        MTQuery query = main.store.getCurrentWorkspace().createQuery().symbols().selectAll()
                .withPattern(tag, main.store.getCurrentLanguage(), false, true)
                .withAttributeValues(text.createFilter(risk, "risk"));

        SwingUtilities.invokeAndWait(() -> main.shell.edit(query, null, null));
        JTable table = FlowContent.find(editor(main, tag), JTable.class);
        FlowContent.await(() -> table.getModel() instanceof QueryResultModel
                && BrowserSidebarTest.cells((QueryResultModel<?, ?>) table.getModel()).contains(tag + " High risk"));
        // One row means "Low" was filtered out.
        assertEquals(1, table.getModel().getRowCount());
    }

    /** Text narrows the documents of the sources; a new link that it matches, made in that page, shows at once. */
    @Test
    void textNarrowsTheDocumentsAndANewMatchingLinkShowsAtOnce() throws Exception {
        Main main = StartFixture.main();
        String tag = "D1 " + UUID.randomUUID();
        // Three documents are made, but only two titles contain the tag followed by " guide".
        for (String title : List.of(" guide one", " guide two", " policy")) {
            MTDocument document = DocumentActionsTest.document(main, "https://example.com/" + UUID.randomUUID());
            document.setTitle(tag + title);
            document.save();
        }
        MTQuery query = main.store.getCurrentWorkspace().createQuery().documentSources().selectAll()
                .withPattern(tag + " guide", main.store.getCurrentLanguage(), false, true);
        String create = Babel.getInstance().getString("CreateAction.document");
        String link = ResourceBundle.getBundle("DocumentStrings").getString("Link.create.title");
        // The frame is shown so the popup menu and the editor dialog can appear; finally hides it
        // even when an assertion fails.
        try {
            SwingUtilities.invokeAndWait(() -> {
                main.shell.getShellFrame().setVisible(true);
                main.shell.edit(query, null, null);
            });
            QueryEditor editor = editor(main, tag);
            JTable table = FlowContent.find(editor, JTable.class);
            FlowContent.await(() -> table.getModel() instanceof QueryResultModel && BrowserSidebarTest.cells(
                    (QueryResultModel<?, ?>) table.getModel()).containsAll(List.of(tag + " guide one", tag + " guide two")));
            assertEquals(2, table.getModel().getRowCount());

            // The create button is found by its localized tooltip, then the link item in the popup
            // it opens.
            SwingUtilities.invokeAndWait(() -> FlowContent.find(editor, JButton.class,
                    b -> create.equals(b.getToolTipText())).doClick());
            FlowContent.clickShown(JMenuItem.class, link);
            FlowContent.await(() -> Stream.of(Window.getWindows()).anyMatch(w -> w instanceof HostDocumentEditor && w.isShowing()));
            HostDocumentEditor dialog = ResultActionsTest.shown(HostDocumentEditor.class);
            SwingUtilities.invokeAndWait(() -> {
                // The first text field takes a title that matches the query's pattern, so the
                // saved link should join the results without rerunning the query.
                FlowContent.all(dialog, JTextField.class).get(0).setText(tag + " guide three");
                FlowContent.find(dialog, JButton.class, b -> "Save".equals(b.getText())).doClick();
            });
            FlowContent.await(() -> BrowserSidebarTest.cells((QueryResultModel<?, ?>) table.getModel())
                    .contains(tag + " guide three"));
        } finally {
            SwingUtilities.invokeAndWait(() -> main.shell.getShellFrame().setVisible(false));
        }
    }

    /** The query editor whose query has the pattern. */
    static QueryEditor editor(Main main, String pattern) {
        // The match is by substring, so a pattern like tag + " guide" still finds the editor;
        // get() throws if no such page is open.
        return (QueryEditor) main.shell.findAllPages().stream().filter(p -> p instanceof QueryEditor
                && ((QueryEditor) p).getBuilder().getQuery().getState().isWithPattern()
                && ((QueryEditor) p).getBuilder().getQuery().getState().getPattern().contains(pattern)).findAny().get();
    }

    /** Ticking "No subscriber" in the subscriber filter's popup keeps the models that nobody subscribes to. */
    @Test
    void noSubscriberNarrowsTheQueryToUnsubscribedModels() throws Exception {
        Main main = StartFixture.main();
        String tag = "Q2 " + UUID.randomUUID();
        // Two tagged models: one stays without subscribers, the other is given a newly saved
        // subscriber.
        MTModel free = model(main, tag + " free");
        MTModel subscribed = model(main, tag + " subscribed");
        MTSubscriber subscriber = main.store.getServer().createSubscriber(UUID.randomUUID() + "@example.com");
        subscriber.save();
        subscribed.setSubscribers(Set.of(subscriber));
        subscribed.save();
        // The pattern limits the results to the two models made here.
        MTQuery query = main.store.getCurrentWorkspace().createQuery().models().selectAll()
                .withPattern(tag, main.store.getCurrentLanguage(), false, true).withSubscribers(false);
        String filter = Babel.getInstance().getString("SubscriberFilter.title");
        String none = Babel.getInstance().getString("SubscriberFilter.none");
        try {
            SwingUtilities.invokeAndWait(() -> {
                main.shell.getShellFrame().setVisible(true);
                // The test reads the selected page next and casts it to QueryEditor, so this call
                // must leave that editor selected.
                main.shell.edit(query, "EDIT", null);
            });
            QueryEditor editor = (QueryEditor) main.shell.getSelectedPage();
            // The filter's editor button is found by the start of its text, which is the localized
            // filter title.
            SwingUtilities.invokeAndWait(() -> FlowContent.find(editor, DefaultFilterEditor.class,
                    b -> b.getText().startsWith(filter)).doClick());
            FlowContent.clickShown(JCheckBox.class, none);
            // Runs the builder's query directly and expects exactly the free model's ID, so the
            // subscribed one must be excluded.
            FlowContent.await(() -> List.of(free.getID())
                    .equals(editor.getBuilder().getQuery().execute().getIDs(MTModel.class)));
        } finally {
            SwingUtilities.invokeAndWait(() -> main.shell.getShellFrame().setVisible(false));
        }
    }

    /**
     * Creates and saves a model of the first model type with a random UUID, then returns it as
     * read back from the workspace by that UUID.
     */
    static MTModel model(Main main, String title) throws Exception {
        MTCompleteModel model = main.store.getCurrentWorkspace().createModel(main.modelExtension.getModelTypes().get(0),
                UUID.randomUUID().toString());
        model.setTitle(title);
        model.save();
        return main.store.getCurrentWorkspace().findModel(model.getUUID());
    }

    /**
     * Creates a symbol of the type's first variant under a random UUID and saves it; no other
     * links are made here, and the saved instance itself is returned.
     */
    static MTCompleteSymbol unused(Main main, SymbolType type, String title) throws Exception {
        MTCompleteSymbol symbol = main.store.getCurrentWorkspace().createSymbol(type.getVariants().get(0),
                UUID.randomUUID().toString());
        symbol.setTitle(title);
        symbol.save();
        return symbol;
    }

    /**
     * Returns a view index, because columns can be reordered: if the "title" id sits at model
     * column 2 but is shown first, the loop finds it at view column 0 and returns 0.
     */
    static int column(JTable table, String id) {
        QueryResultModel<?, ?> model = (QueryResultModel<?, ?>) table.getModel();
        for (int column = 0; column < table.getColumnCount(); column++) {
            if (id.equals(model.getColumnId(table.convertColumnIndexToModel(column)))) {
                return column;
            }
        }
        // Fails the test instead of returning an index that would edit the wrong cell.
        throw new AssertionError("no column " + id);
    }
}
