/*
 * Runs queries against a fresh local repository and checks their results, their XML round trip and
 * the title-matching rules they rely on. Each test opens a repository in its own temporary
 * directory, with one model type, one symbol type and variant, and one edge type registered.
 * Symbols are created through the helpers below. A query built in code is serialized into a
 * "query" element and rebuilt with createQuery(Element). The rebuilt query is then run or
 * serialized again for comparison. Because sub-queries come out in hash order, XML is compared as
 * a set of sub-query texts.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Point;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.store.connection.StoreFixture;

/** Queries on a local repository: run, saved as XML and read back; and the rules they rest on. */
class QueryTest {

    /**
     * Its ID "flow" is the model type string passed to MTCompleteModelImpl in the tests, so it
     * must match.
     */
    static final ModelType FLOW = StoreFixture.stub(ModelType.class, "getID", "flow");
    /**
     * A one-element holder lets BOX's getType answer refer to the symbol type, which can only be
     * built once BOX exists because its variant list contains BOX.
     */
    static final SymbolType[] TASK = new SymbolType[1];
    /**
     * Stubs are configured with pairs of method name and answer; a Function answer receives the
     * call's arguments, so getType is looked up when called rather than when BOX is built.
     */
    static final SymbolVariant BOX = StoreFixture.stub(SymbolVariant.class, "getID", "box", "getDefaultSize",
            new Dimension(60, 30), "getType", (Function<Object[], Object>) a -> TASK[0]);

    static {
        // Fills the holder after BOX is initialised, closing the variant-to-type cycle.
        TASK[0] = StoreFixture.stub(SymbolType.class, "getID", "task", "getVariants", List.of(BOX));
    }

    /**
     * Each test gets a new directory and therefore a new, empty repository under "repo".
     */
    @TempDir
    Path dir;
    MTStoreImpl store;
    MTLocalRepositoryConnection connection;
    MTLanguage language;

    @BeforeEach
    void open() throws Exception {
        StoreFixture fixture = new StoreFixture("admin", "admin", 0);
        store = fixture.store;
        // The settings stub is given before the connection opens, as is the extension below.
        store.setApplicationSettings(StoreFixture.stub(ApplicationSettings.class));
        // Registers the flow model type, the task symbol type and the "to" edge type, so that
        // symbols made with BOX and models of type "flow" are known to the store.
        store.addModelExtension(StoreFixture.stub(ModelExtension.class, "getModelTypes", List.of(FLOW),
                "getSymbolTypes", List.of(TASK[0]), "getEdgeTypes", List.of(StoreFixture.stub(EdgeType.class, "getID", "to"))));
        connection = fixture.factory.connectToLocalRepository(null, dir.resolve("repo").toFile());
        connection.open();
        // The current language exists only once a repository is open; it is passed to every
        // pattern and sort below.
        language = store.getCurrentLanguage();
    }

    @AfterEach
    void close() {
        connection.close();
    }

    @Test
    void symbolQuerySavedAsXmlIsReadBackWithTheSameResult() throws Exception {
        symbol("Receive order");
        symbol("Ship order");
        symbol("Invoice");
        // Part-match, case-ignoring "order" selects "Receive order" and "Ship order" but not
        // "Invoice". With the sort flag false the titles come out descending, so "Ship order"
        // precedes "Receive order".
        MTQuery query = ws().createQuery().symbols().selectAll().withPattern("order", language, false, true)
                .sort(MTQuery.SortColumn.TITLE, false, language, Locale.ENGLISH);

        // Rebuilds the query from its serialized form alone.
        MTQuery read = ws().createQuery(xml(query));

        // The rebuilt query must keep both the pattern filter and the descending sort.
        assertEquals(List.of("Ship order", "Receive order"), titles(read.execute()));
        // Serializing the rebuilt query must give the same sub-query elements as the original.
        assertEquals(subQueries(xml(query)), subQueries(xml(read)));
    }

    /** Every kind of sub-query written by serialize is read back to one that writes the same XML and selects the same. */
    @Test
    void subQueriesOfEveryKindSurviveTheXmlRoundTrip() throws Exception {
        MTCompleteSymbol invoice = symbol("Invoice");
        // Each call such as users() or symbols() starts another sub-query of the same query, so
        // one query carries every kind. The category UUID is random and matches nothing; it only
        // tests the round trip.
        MTQuery query = ws().createQuery().layerTypes().selectUnused().sort(MTQuery.SortColumn.TITLE, true, language, Locale.ENGLISH)
                .users().selectAll().withPattern("adm", language, false, true)
                .subscribers().selectAll().withSubscriberTypes(List.of(MTSubscriberQuery.SubscriberType.USER))
                .categories().selectByUUID(List.of(UUID.randomUUID().toString()))
                .statuses().selectAll()
                .entityProperties().selectAll().withPattern("key", language, true, false)
                .documentSources().selectBySymbols(List.of((MTSymbolHeader) invoice)).storeContexts(MTQuery.ResultContext.SYMBOL)
                .models().selectAll().withApprovers(false, store.getCurrentUser()).withSubscribers(true)
                .symbols().selectByUUID(List.of(invoice.getUUID())).storeContexts(MTQuery.ResultContext.MODEL);

        MTQuery read = ws().createQuery(xml(query));

        assertEquals(subQueries(xml(query)), subQueries(xml(read)));
        // The set of result types must also survive, not just the XML.
        assertEquals(query.getResultTypes(), read.getResultTypes());
        // The part pattern "adm" is expected to match the fixture's only user, "admin".
        assertEquals(List.of("admin"), read.execute().getIDs(MTUser.class));
        assertEquals(List.of(invoice.getID()), read.execute().getIDs(MTSymbol.class));
    }

    @Test
    void categoryQueryResultsReachTheQueryResult() {
        // A category is built directly with a random UUID in the current repository and saved so
        // it has an ID.
        MTCategoryImpl category = new MTCategoryImpl(store, UUID.randomUUID().toString(), store.getCurrentRepository().getID());
        category.save();

        MTQueryResult result = ws().createQuery().categories().selectByUUID(List.of(category.getUUID())).execute();

        assertEquals(List.of(category.getID()), result.getIDs(MTCategory.class));
    }

    /** Contexts are kept by context: the model a symbol is shown in lists the symbol, and the symbol the model. */
    @Test
    void symbolContextsAreKeptByModel() throws Exception {
        // Two of three symbols are placed in one model; the third, C, is saved but shown in no
        // model.
        MTCompleteModelImpl model = new MTCompleteModelImpl(store, "flow", UUID.randomUUID().toString());
        MTCompleteVertex a = model.addSymbol(symbol("A"), new Point(100, 100));
        MTCompleteVertex b = model.addSymbol(symbol("B"), new Point(300, 100));
        model.save();
        long c = symbol("C").getID();

        // Asking for MODEL contexts makes the result record, for each symbol, the models it
        // appears in.
        MTQueryResult result = ws().createQuery().symbols().selectAll().storeContexts(MTQuery.ResultContext.MODEL).execute();

        assertEquals(List.of(model.getID()), result.getAvailableContexts(MTSymbol.class, MTQuery.ResultContext.MODEL));
        assertEquals(Set.of(a.getSymbol().getID(), b.getSymbol().getID()),
                new HashSet<>(result.getContextIDs(MTSymbol.class, MTQuery.ResultContext.MODEL, model.getID())));
        assertEquals(List.of(model.getID()), result.getResultContexts(MTSymbol.class, MTQuery.ResultContext.MODEL, a.getSymbol().getID()));
        // A symbol in no model yields an empty list rather than null.
        assertEquals(List.of(), result.getResultContexts(MTSymbol.class, MTQuery.ResultContext.MODEL, c));
    }

    /** A document is found on the models and symbols it is connected to, through its source's ID. */
    @Test
    void documentsAreFoundOnTheirModelsAndSymbols() throws Exception {
        // The document is saved first so it has a UUID and ID before the symbol is linked to it.
        MTDocumentImpl document = new MTDocumentImpl(store, UUID.randomUUID().toString());
        document.save();
        MTCompleteSymbol symbol = symbol("Order form");
        ((MTCompleteSymbolImpl) symbol).addDocument(document);
        // The symbol is saved again so that its link to the document is stored.
        symbol.save();
        MTCompleteModelImpl model = new MTCompleteModelImpl(store, "flow", UUID.randomUUID().toString());
        model.addSymbol(symbol, new Point(100, 100));
        model.save();
        // A symbol without the document, so the withDocuments filters must actually exclude
        // something.
        symbol("Other");
        // Global document ID: the source ID "mt.documents" paired with the document's UUID.
        Document.DocumentID id = new Document.DocumentID("mt.documents", document.getUUID());

        assertEquals(List.of(model.getID()), ws().createQuery().models().selectAll().withDocuments(id).execute().getIDs(MTModel.class));
        assertEquals(List.of(symbol.getID()), ws().createQuery().symbols().selectAll().withDocuments(id).execute().getIDs(MTSymbol.class));
        // A one-element holder lets the stub's getDocuments answer refer to the stub itself as the
        // source of each document it builds.
        DocumentSource[] source = new DocumentSource[1];
        // getDocumentIDs copies its first argument into a list, and getDocuments turns each string
        // ID into an existing document of this source with no metadata.
        source[0] = StoreFixture.stub(DocumentSource.class, "getID", "mt.documents", "getMetaDataTypes", List.of(),
                "getDocumentIDs", (Function<Object[], Object>) a -> new ArrayList<>((Collection<?>) a[0]),
                "getDocuments", (Function<Object[], Object>) a -> ((List<String>) a[0]).stream()
                        .map(i -> Document.createExisting(source[0], i, List.of())).collect(Collectors.toList()));
        // The document-source sub-query is built directly over the stub source, then finds
        // documents through the symbol and keeps the models as contexts.
        MTQueryResult found = new MTDocumentSourceQueryImpl((MTQueryImpl) ws().createQuery(), List.of(source[0]))
                .selectBySymbols(List.of((MTSymbolHeader) symbol)).storeContexts(MTQuery.ResultContext.MODEL).execute();
        // Document IDs are strings and are grouped by the source's class.
        assertEquals(List.of(document.getUUID()), found.getStringIDs(source[0].getClass()));
        // The model is reached as a context because it shows the symbol the document is attached
        // to.
        assertEquals(List.of(model.getID()), found.getAvailableContexts(Document.class, MTQuery.ResultContext.MODEL));
        // Iterating the model's context yields the document, whose global ID equals the one built
        // above.
        assertEquals(List.of(id), found.getContextIterator(Document.class, MTQuery.ResultContext.MODEL, model.getID())
                .stream().map(Document::getGlobalID).collect(Collectors.toList()));
    }

    /** A pattern matches part of a title, the whole title only with exact match, and ignores case only when asked. */
    @Test
    void patternFlagsDecideHowTitlesMatch() throws Exception {
        symbol("Ship order");
        symbol("Order");

        // Upper-case "ORDER" with case ignored and part match finds both titles.
        assertEquals(Set.of("Ship order", "Order"), Set.copyOf(titles(pattern("ORDER", false, true))));
        // Exact match compares the whole title, so "order" ignoring case finds "Order" but not
        // "Ship order".
        assertEquals(List.of("Order"), titles(pattern("order", true, true)));
        // Case-sensitive part match finds "Ship order" but not "Order", whose capital O differs.
        assertEquals(List.of("Ship order"), titles(pattern("order", false, false)));
    }

    /** Values are loaded in the order of the IDs; IDs of values that no longer exist are skipped but counted. */
    @Test
    void batchIteratorKeepsTheOrderAndSkipsMissingValues() throws Exception {
        long a = symbol("A").getID();
        long b = symbol("B").getID();

        // The middle ID is assumed to belong to no symbol in the freshly created repository.
        MTBatchIterator<MTSymbol, Long> it = new MTBatchIterator.Symbols(store, List.of(b, 999999L, a));

        // The size counts all three IDs, including the one that yields no value.
        assertEquals(3, it.getSize());
        // Values follow the ID order b then a, and the nonexistent ID is passed over.
        assertEquals(List.of("B", "A"), it.stream().map(MTNamedObject::getTitle).collect(Collectors.toList()));
    }

    MTWorkspace ws() {
        return store.getCurrentWorkspace();
    }

    /**
     * Creates a BOX symbol with a random UUID, sets its title and saves it, so the returned symbol
     * has an ID usable in queries.
     */
    MTCompleteSymbol symbol(String title) throws Exception {
        MTCompleteSymbol symbol = ws().createSymbol(BOX, UUID.randomUUID().toString());
        symbol.setTitle(title);
        symbol.save();
        return symbol;
    }

    /**
     * Runs a query over all symbols filtered only by the pattern and its two flags.
     */
    MTQueryResult pattern(String pattern, boolean exactMatch, boolean ignoreCase) {
        return ws().createQuery().symbols().selectAll().withPattern(pattern, language, exactMatch, ignoreCase).execute();
    }

    /**
     * Titles are in result order, so callers comparing a List depend on that order.
     */
    static List<String> titles(MTQueryResult result) {
        return result.getIterator(MTSymbol.class).stream().map(MTNamedObject::getTitle).collect(Collectors.toList());
    }

    static Element xml(MTQuery query) throws Exception {
        // The element is appended as the document's root before serialize writes into it.
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("query");
        element.getOwnerDocument().appendChild(element);
        query.serialize(element);
        return element;
    }

    /** The sub-query elements as text; their order follows a hash map, so it is not compared. */
    static Set<String> subQueries(Element element) throws Exception {
        Set<String> result = new HashSet<>();
        // Collects sub-query elements at any depth below the query element.
        NodeList nodes = element.getElementsByTagName("sub-query");
        for (int i = 0; i < nodes.getLength(); i++) {
            StringWriter text = new StringWriter();
            // Each sub-query is turned into text separately so that the set compares their
            // content, not their order.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(nodes.item(i)), new StreamResult(text));
            result.add(text.toString());
        }
        return result;
    }
}
