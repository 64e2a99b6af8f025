/*
 * Drives a stored query through its whole life. It is built from a tag-filtered symbol query,
 * saved from the editor and waited for in the list sidebar. It is then opened to see its results,
 * renamed through the list's table cell, checked in the publish, query-provider and plugin-data
 * services, and removed. Steps that update the UI or storage asynchronously are followed by
 * FlowContent.await polls, not direct asserts.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.PluginDataStructure;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.ui.QueryEditor;
import se.pelrabex.mt.queries.ui.QueryViewer;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;

/** A stored query saved from the editor, listed, opened, renamed and removed in the list sidebar; published. */
class StoredQueriesTest {

    @Test
    void savedQueryIsListedOpenedRenamedPublishedAndRemoved() throws Exception {
        Main main = StartFixture.main();
        // The UUID keeps the pattern match to this test's symbols, since the fixture's repository
        // is shared by all tests in the run.
        String tag = "Q3 " + UUID.randomUUID();
        new FlowContent(main, tag);
        // The pattern is the tag, so the 3 rows expected below are the symbols FlowContent created
        // under it.
        MTQuery symbols = main.store.getCurrentWorkspace().createQuery().symbols().selectAll()
                .withPattern(tag, main.store.getCurrentLanguage(), false, true);
        StoredQuery query = main.dataProvider.createQuery(symbols, tag + " list");
        // Opening a page touches Swing, so it runs on the event thread and the test waits for it.
        SwingUtilities.invokeAndWait(() -> main.shell.edit(query, "EDIT", null));
        // The save callable runs on the test thread and must report true for the query to count as
        // stored.
        assertTrue(((QueryEditor) main.shell.findPageByContent(query)).getSaveCallable().call());
        // The list sidebar's table sits inside its QueryViewer, so the viewer is found first and
        // the table within it.
        JTable lists = FlowContent.find(FlowContent.find(main.listSidebar.getContent(), QueryViewer.class), JTable.class);
        FlowContent.await(() -> titles(lists).contains(tag + " list"));

        // The query is re-read from the data provider by UUID, so the page opened next shows the
        // stored copy.
        StoredQuery stored = find(main, query.getUUID());
        SwingUtilities.invokeAndWait(() -> main.shell.edit(stored, null, null));
        JTable results = FlowContent.find(main.shell.findPageByContent(stored).getComponent(), JTable.class);
        // Waits until the page's table has its QueryResultModel, 3 rows, and symbol a's title
        // "<tag> a" among its cells.
        FlowContent.await(() -> results.getModel() instanceof QueryResultModel
                && ((QueryResultModel<?, ?>) results.getModel()).getRowCount() == 3
                && BrowserSidebarTest.cells((QueryResultModel<?, ?>) results.getModel()).contains(tag + " a"));

        // Selecting and editing column 0 of the found row renames the query the same way a user
        // edit in the list would.
        SwingUtilities.invokeAndWait(() -> {
            int row = titles(lists).indexOf(tag + " list");
            lists.setRowSelectionInterval(row, row);
            assertTrue(lists.isCellEditable(row, 0));
            lists.setValueAt(tag + " renamed", row, 0);
        });
        // The rename is checked through the data provider, not the table, to see that it was
        // stored.
        FlowContent.await(() -> (tag + " renamed").equals(find(main, query.getUUID()).getTitle()));

        // The published list is matched by the query's UUID; get() throws if none is found, which
        // fails the test.
        PublishListProvider.PublishedList published = service(main, PublishListProvider.class).findLists(false, false)
                .stream().filter(l -> l.getUUID().equals(query.getUUID())).findAny().get();
        assertEquals(tag + " renamed", published.getTitle());
        assertEquals(MTListHeader.ResultType.SYMBOL, published.getResultType());
        assertEquals(3, published.getResult().getRowCount());
        assertTrue(service(main, MTQueryProvider.class).getSymbolQueries().stream()
                .anyMatch(named -> named.getName().equals(tag + " renamed")));
        // The query's plugin data is stored under the key "query" for the data provider and is
        // picked out by its text containing the query's UUID.
        MTPluginData data = main.store.getCurrentRepository().findPluginData(main.dataProvider, "query").stream()
                .filter(d -> d.getTextContent().contains(query.getUUID())).findAny().get();
        PluginDataStructure structure = service(main, PluginContent.class).createPluginStructure(data);
        assertEquals(data, structure.getRoot());

        // The object is taken from the table row, so removal uses the listed instance and not the
        // one created earlier.
        StoredQuery listed = (StoredQuery) lists.getValueAt(titles(lists).indexOf(tag + " renamed"), 0);
        main.dataProvider.removeQuery(listed);
        FlowContent.await(() -> !titles(lists).contains(tag + " renamed"));
        assertFalse(main.dataProvider.findQueries().stream().anyMatch(q -> q.getUUID().equals(query.getUUID())));
    }

    /**
     * get(0) throws when no query has this UUID, so callers may rely on a match.
     */
    static StoredQuery find(Main main, String uuid) {
        return main.dataProvider.findQueries(uuid::equals).get(0);
    }

    /**
     * Titles come back in the table's order, so their indexOf is used as a row index above.
     */
    static List<String> titles(JTable table) {
        return BrowserSidebarTest.queries(table).stream().map(StoredQuery::getTitle).collect(Collectors.toList());
    }

    /**
     * Uses the first registered reference of the type; iterator().next() throws
     * NoSuchElementException when none is registered.
     */
    static <S> S service(Main main, Class<S> type) throws Exception {
        return main.framework.getBundleContext().getService(
                main.framework.getBundleContext().getServiceReferences(type, null).iterator().next());
    }
}
