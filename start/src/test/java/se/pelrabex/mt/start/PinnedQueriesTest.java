/*
 * Pins two stored queries through the browser sidebar's PinnedQueries: one of symbols and one of
 * models whose titles match a fresh tag. It follows the sidebar each pin registers as a framework
 * service, found by the query's UUID, into and out of the shell frame. saved stores a query
 * through the data provider. sidebar looks a Sidebar service up by ID or returns null. inShell
 * tells whether a component sits inside the shell frame. Unpinning the symbols query must drop its
 * service and pinned ID at once, while the models sidebar stays until it too is unpinned.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.ui.PinnedQueries;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;

/** Each pinned query is a sidebar of its own in the shell, showing the query's results; unpinning removes it. */
class PinnedQueriesTest {

    @Test
    void pinningAddsOneSidebarPerQueryAndUnpinningRemovesIt() throws Exception {
        Main main = StartFixture.main();
        String tag = "Q4 " + UUID.randomUUID();
        // FlowContent gives the tag three symbols (a, b and r) and one model. The symbols result
        // below is therefore expected to reach exactly 3 rows.
        new FlowContent(main, tag);
        MTQuery all = main.store.getCurrentWorkspace().createQuery();
        StoredQuery symbols = saved(main, all.symbols().selectAll()
                .withPattern(tag, main.store.getCurrentLanguage(), false, true), tag + " symbols");
        StoredQuery models = saved(main, all.models().selectAll()
                .withPattern(tag, main.store.getCurrentLanguage(), false, true), tag + " models");
        PinnedQueries pins = main.browserSidebar.getPinnedQueries();

        pins.pinQuery(symbols);
        pins.pinQuery(models);
        // Each pin's sidebar is found by its query's UUID right after pinQuery. The two contents
        // must be different components.
        JComponent symbolsBar = sidebar(main, symbols.getUUID()).getContent();
        JComponent modelsBar = sidebar(main, models.getUUID()).getContent();
        assertNotSame(symbolsBar, modelsBar);
        assertTrue(pins.isPinned(symbols) && pins.isPinned(models));
        assertTrue(main.dataProvider.getPinnedQueries().containsAll(List.of(symbols.getUUID(), models.getUUID())));
        // Reaching the shell frame is polled rather than asserted at once, as is leaving it later.
        FlowContent.await(() -> inShell(main, symbolsBar) && inShell(main, modelsBar));
        JTable results = FlowContent.find(symbolsBar, JTable.class);
        // The poll needs 3 rows (a, b and r), with "TAG a" among the result model's cells.
        FlowContent.await(() -> results.getModel() instanceof QueryResultModel && results.getRowCount() == 3
                && BrowserSidebarTest.cells((QueryResultModel<?, ?>) results.getModel()).contains(tag + " a"));

        pins.unpinQuery(symbols);
        // The sidebar service and the pinned ID are gone as soon as unpinQuery returns. The
        // component leaving the frame is then polled, while the models sidebar must stay in it.
        assertNull(sidebar(main, symbols.getUUID()));
        assertFalse(pins.isPinned(symbols) || main.dataProvider.getPinnedQueries().contains(symbols.getUUID()));
        FlowContent.await(() -> !inShell(main, symbolsBar) && inShell(main, modelsBar));
        pins.unpinQuery(models);
        FlowContent.await(() -> !inShell(main, modelsBar));
    }

    /**
     * The query is created and saved through the data provider. The returned StoredQuery's UUID is
     * what pins and sidebars are identified by.
     */
    static StoredQuery saved(Main main, MTQuery query, String title) {
        StoredQuery stored = main.dataProvider.createQuery(query, title);
        main.dataProvider.saveQuery(stored);
        return stored;
    }

    static Sidebar sidebar(Main main, String id) throws Exception {
        // A null filter asks for every Sidebar reference. Each one is resolved through the bundle
        // context and matched on getID, and the result is null when none matches.
        return main.framework.getBundleContext().getServiceReferences(Sidebar.class, null).stream()
                .map(main.framework.getBundleContext()::getService).filter(s -> s.getID().equals(id)).findAny()
                .orElse(null);
    }

    static boolean inShell(Main main, JComponent sidebar) {
        // This is true only while the component hangs somewhere under the shell frame in the
        // component hierarchy.
        return SwingUtilities.isDescendingFrom(sidebar, main.shell.getShellFrame());
    }
}
