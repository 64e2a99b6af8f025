/*
 * Builds one item of each content kind the browser sidebar's fixed queries cover, each titled with
 * a shared random tag, then checks two things: that the sidebar's query table lists exactly the
 * expected stored queries, and that opening each query through the shell fills the search tab's
 * result table with a cell holding that query's expected title. The helpers read rows out of Swing
 * tables and find the search tab among the shell's pages, and the test polls through
 * FlowContent.await because the sidebar and search tab fill in later.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.host.HostNotes;
import se.pelrabex.mt.documents.metadata.LinkType;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.ui.QueryEditor;
import se.pelrabex.mt.queries.ui.QueryViewer;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;

/** Each fixed query of the browser sidebar, opened as the sidebar opens it, shows this test's content. */
class BrowserSidebarTest {

    @Test
    void eachFixedQueryShowsItsResultsInTheSearchTab() throws Exception {
        Main main = StartFixture.main();
        // The random UUID means a title found in a result can only have come from this run.
        String tag = "Q1 " + UUID.randomUUID();
        MTRepository repo = main.store.getCurrentRepository();
        // The instance is discarded; only what it stores counts, and the expected titles ending in
        // " map" and " a" are created nowhere else in this test.
        new FlowContent(main, tag);
        // Uses the first variant of the first symbol type; `get(0)` throws if the model extension
        // offers none.
        MTCompleteSymbol unused = main.store.getCurrentWorkspace().createSymbol(
                main.modelExtension.getSymbolTypes().get(0).getVariants().get(0), UUID.randomUUID().toString());
        unused.setTitle(tag + " unused");
        unused.save();
        addDocument(main, tag + " doc");
        main.store.getServer().createSubscriber(tag.replace(" ", "") + "@example.org").save();
        MTDocumentType type = repo.createDocumentType(UUID.randomUUID().toString());
        type.setTitle(tag + " type");
        type.save();
        // `System.nanoTime()` keeps the key distinct between runs.
        MTVariable root = repo.createVariable("mtDocumentRoot", "q1root" + System.nanoTime());
        root.setTitle(tag + " root");
        root.setValue("file:/srv/q1");
        root.save();
        MTAttributeType attribute = repo.createAttributeType(UUID.randomUUID().toString(), "text", null);
        attribute.setTitle(tag + " attribute");
        attribute.save();
        main.notes.getPresentable(repo.createPluginData(main.notes, "note")).setTitle(tag + " note");

        // Keys are query UUIDs and values are the title each query must list. Two keys share the "
        // map" title, which Map.of allows for values but would reject for keys. The ten pairs are
        // the most Map.of accepts.
        Map<String, String> expected = Map.of("915ff87d-cc37-4776-a7f1-516b58e966b6", tag + " map",
                "7e23fbf4-61bf-45c1-8ae9-7249cce32c41", tag + " a", "99f47d89-1bc5-40ff-bd10-53121642f101", tag + " doc",
                "bc943311-9b09-4587-8b74-4bd405604b91", tag + " unused", "0bed2852-a2cf-4523-9c83-6c7a80b85956",
                tag + " map", "51933418-f70c-4055-8d69-f0fcbd60ea45", tag.replace(" ", "") + "@example.org",
                "3efa64dd-1bab-4d7c-aa06-373afdc38f2f", tag + " type", "91a6772f-83f6-4c70-82fa-c57686487130",
                tag + " root", "97d76385-72b4-4a15-b992-7c65fb1c981b", tag + " attribute",
                HostNotes.PROVIDER_UUID.toString(), tag + " note");
        // Finds the QueryViewer inside the sidebar first, then the JTable inside it.
        JTable listed = FlowContent.find(FlowContent.find(main.browserSidebar.getContent(), QueryViewer.class), JTable.class);
        // The row count is awaited first so the set comparison below does not run against a
        // half-filled list.
        FlowContent.await(() -> queries(listed).size() == expected.size());
        List<StoredQuery> fixed = queries(listed);
        // Compared as sets, so the order in which the sidebar lists queries does not matter.
        assertEquals(expected.keySet(), fixed.stream().map(StoredQuery::getUUID).collect(Collectors.toSet()));

        FlowContent.await(() -> searchTab(main) != null);
        // The table is looked up once, so every query opened below must show its results in this
        // same JTable.
        JTable table = FlowContent.find(searchTab(main), JTable.class);
        for (StoredQuery query : fixed) {
            // The call runs on the event dispatch thread and has finished before polling starts.
            SwingUtilities.invokeAndWait(() -> main.shell.edit(query, null, null));
            String title = expected.get(query.getUUID());
            // The model can change while results load, so its type is checked before the cast.
            FlowContent.await(() -> table.getModel() instanceof QueryResultModel
                    && cells((QueryResultModel<?, ?>) table.getModel()).contains(title));
        }
    }

    /**
     * Saves one "Link" document carrying the given title and a random example.org URL; `get()`
     * fails if the source offers no creator.
     */
    static void addDocument(Main main, String title) {
        DocumentSource.Creator creator = main.documentSource.getCreator().get();
        MetaDataType<MetaData.TextValue> titleType = main.documentSource.getMetaData().type("mt.title");
        LinkType link = (LinkType) main.documentSource.getMetaData().type("mt.link");
        creator.save(List.of(creator.create("Link").setMetaData(new MetaData.TextValue(titleType, title))
                .setMetaData(new MetaData.UrlValue(link, "http://example.org/" + UUID.randomUUID()))));
    }

    /** The queries a sidebar's query list shows. */
    static List<StoredQuery> queries(JTable table) {
        List<StoredQuery> queries = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Column 0 must hold the StoredQuery itself; anything else makes the cast throw.
            queries.add((StoredQuery) table.getValueAt(row, 0));
        }
        return queries;
    }

    /**
     * Returns null while no page tagged "search-tab" is open, which is what the await on it polls
     * for.
     */
    static QueryEditor searchTab(Main main) {
        for (Page<?> page : main.shell.findAllPages()) {
            if (page instanceof QueryEditor && ((QueryEditor) page).getTag().filter("search-tab"::equals).isPresent()) {
                return (QueryEditor) page;
            }
        }
        return null;
    }

    /** The text of every cell, as the table shows it. */
    static List<String> cells(QueryResultModel<?, ?> model) {
        List<String> cells = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            for (int column = 0; column < model.getColumnCount(); column++) {
                // String.valueOf turns a null cell into "null" rather than throwing.
                cells.add(String.valueOf(model.getValueAt(row, column)));
            }
        }
        return cells;
    }
}
