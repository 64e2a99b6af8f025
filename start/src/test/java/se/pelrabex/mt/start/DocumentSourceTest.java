/*
 * Two tests drive the DocumentSource held by the Main that StartFixture.main() returns, against
 * the repository behind main.store. The first builds a document with two document types through
 * the store. It checks that the source finds the document by each type's filter and loads its
 * title and link. The second makes two documents through the source's Creator and waits for both
 * in the document query the shell opens. It then finds them by a pattern filter on the test's tag,
 * removes them, and checks that the same filter returns no IDs afterwards. Each test puts a fresh
 * UUID in its tag, so the exact-list assertions match only what that run made.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.mt.documents.metadata.LinkType;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;

/** Documents listed, filtered, loaded, created and removed on the server repository the start opens, through the document source it wires. */
class DocumentSourceTest {

    @Test
    void listsFiltersAndLoadsDocumentsOfTheServerRepository() throws Exception {
        Main main = StartFixture.main();
        String tag = "D1 " + UUID.randomUUID();
        // The document gets a fresh UUID and is saved only once, after both types have been added.
        MTDocument document = main.store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
        document.setTitle(tag + " policy");
        document.setContentSource("URL");
        document.setContent("http://example.org/policy.pdf");
        List<MTDocumentType> types = new ArrayList<>();
        // The leading spaces give the titles "TAG guideline" and "TAG policy". Each type is saved
        // before it is added to the document and kept in types for the lookups below.
        for (String title : List.of(" guideline", " policy")) {
            MTDocumentType type = main.store.getCurrentRepository().createDocumentType(UUID.randomUUID().toString());
            type.setTitle(tag + title);
            type.save();
            document.addDocumentType(type);
            types.add(type);
        }
        document.save();

        // found by each of its types
        DocumentSource source = main.documentSource;
        // ids holds the result of the last pass. Every pass must equal the single-element list of
        // the document's UUID, so after the loop it is that list, and getDocuments loads from it.
        List<String> ids = null;
        for (MTDocumentType type : types) {
            // The filter type is picked from the source's filter types by the ID
            // "mt.filter.docTypes" and given the type's UUID. get() fails the test if no such
            // filter type is offered.
            ids = source.getDocumentIDs(List.of(source.getFilterTypes().stream()
                    .filter(t -> t.getID().equals("mt.filter.docTypes")).findAny().get().createFilter(type.getUUID())),
                    null, true);
            assertEquals(List.of(document.getUUID()), ids);
        }
        // This asks for every metadata type the source lists. The link check below calls get() on
        // the "mt.link" metadata, so it fails if that type is not among them.
        Document loaded = source.getDocuments(ids, source.getMetaDataTypes()).get(0);
        assertEquals(tag + " policy", loaded.getTitle());
        assertEquals("http://example.org/policy.pdf", loaded.getMetaData("mt.link").get().getData());
    }

    @Test
    void createdDocumentsShowInTheDocumentsQueryAndAreRemoved() throws Exception {
        Main main = StartFixture.main();
        String tag = "D2 " + UUID.randomUUID();
        DocumentSource.Creator creator = main.documentSource.getCreator().get();
        MetaData.TextValue title = new MetaData.TextValue(main.documentSource.getMetaData().type("mt.title"), tag + " link");
        LinkType link = (LinkType) main.documentSource.getMetaData().type("mt.link");
        // "Link" and "Managed" are the kinds passed to create. The link document gets a UrlValue
        // of the "mt.link" type with a fresh path. The managed one gets a TextValue of
        // "mt.editable" holding a small HTML fragment.
        Document linked = creator.create("Link").setMetaData(title)
                .setMetaData(new MetaData.UrlValue(link, "http://example.org/" + UUID.randomUUID()));
        Document managed = creator.create("Managed").setMetaData(title.setData(tag + " managed"))
                .setMetaData(new MetaData.TextValue(main.documentSource.getMetaData().type("mt.editable"), "<p>Hi</p>"));
        // Both documents go to the creator in one save call, which must report true.
        assertTrue(creator.save(List.of(linked, managed)));

        // The search tab must exist before the document query is opened and its table looked up.
        // FlowContent.await polls this on the event thread.
        FlowContent.await(() -> BrowserSidebarTest.searchTab(main) != null);
        SwingUtilities.invokeAndWait(() -> main.shell.edit(main.dataProvider.createDocumentQuery(), null, null));
        JTable table = FlowContent.find(BrowserSidebarTest.searchTab(main), JTable.class);
        // The poll goes on until the table's model is a QueryResultModel and its cells hold both
        // tagged titles. Other rows may be present too, since containsAll is used.
        FlowContent.await(() -> table.getModel() instanceof QueryResultModel && BrowserSidebarTest.cells(
                (QueryResultModel<?, ?>) table.getModel()).containsAll(List.of(tag + " link", tag + " managed")));
        // Their rows paint, the title cell with the source's icon in place of the document's own
        SwingUtilities.invokeAndWait(() -> IntStream.range(0, table.getRowCount())
                .forEach(row -> table.prepareRenderer(table.getCellRenderer(row, 0), row, 0)));

        // The pattern filter is built on the tag in the store's current language. Passing an empty
        // metadata list to getDocuments is still enough for getTitle.
        List<Document> mine = main.documentSource.getDocuments(main.documentSource.getDocumentIDs(
                List.of(main.documentSource.getPatternFilter(tag, main.store.getCurrentLanguage(), false, true).get()),
                null, true), List.of());
        // Sorting makes the order the source returns irrelevant: "TAG link" sorts before "TAG
        // managed".
        assertEquals(List.of(tag + " link", tag + " managed"),
                mine.stream().map(Document::getTitle).sorted().collect(Collectors.toList()));
        // The remover must report exactly 2 removed documents. After that, the same pattern filter
        // must give an empty ID list.
        assertEquals(2, main.documentSource.getRemover(mine).get().remove(mine).size());
        assertEquals(List.of(), main.documentSource.getDocumentIDs(
                List.of(main.documentSource.getPatternFilter(tag, main.store.getCurrentLanguage(), false, true).get()),
                null, true));
    }
}
