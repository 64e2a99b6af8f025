/*
 * Tests run against a real store on a local repository in a temporary folder. open builds the
 * store with stubbed activation and settings and opens the connection; each test fills the
 * repository, then calls start, which wires the document source as the application does and
 * records cache invalidations and listener events in the shared lists. The first test checks the
 * metadata and filter types and every filter on two documents. The second drives create, save,
 * rename and remove through the source. The third checks the duplicate-link warning of the link
 * validator. The tests that seed data do so before start.
 */
package se.pelrabex.mt.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceListener;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.documents.filters.GroupFilter;
import se.pelrabex.mt.documents.filters.TranslationFilter;
import se.pelrabex.mt.documents.metadata.LinkType;
import se.pelrabex.mt.server.datasource.DataSourceFactoryImpl;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.store.connection.MTConnectionFactoryImpl;

/** Documents listed, filtered, loaded, created, saved and removed through the document source as the start wires it, on a local repository of the real store. */
class MTDocumentSourceTest {

    /**
     * JUnit gives each test a fresh folder, so each repository starts empty.
     */
    @TempDir
    Path dir;
    MTStoreImpl store;
    MTLocalRepositoryConnection connection;
    MTDocumentSource source;
    /**
     * IDs that the source passes to invalidateDocuments, in call order.
     */
    final List<String> invalidated = new ArrayList<>();
    /**
     * Listener events as "added", "removed" or "changed" followed by the document title, in the
     * order they arrive.
     */
    final List<String> events = new ArrayList<>();

    @BeforeEach
    void open() throws Exception {
        // The user "admin" is the one the store records on saved documents, which is why the user
        // filters below match it.
        Activation activation = stub(Activation.class, "getUsername", "admin", "getFirstName", "Ada", "getLastName", "Admin",
                "getEmail", "admin@example.org");
        ComponentContext context = stub(ComponentContext.class, "getBundleContext", stub(BundleContext.class));
        // The store is configured in an instance initializer of an anonymous subclass; activation
        // and settings are set before activate runs.
        store = new MTStoreImpl() {
            {
                setActivation(activation);
                setApplicationSettings(stub(ApplicationSettings.class));
                activate(context);
            }
        };
        MTConnectionFactoryImpl factory = new MTConnectionFactoryImpl() {
            {
                bindStore(store);
                bindDataSourceFactory(new DataSourceFactoryImpl());
            }
        };
        // The repository lives in the Main subfolder of the temporary folder.
        connection = factory.connectToLocalRepository(null, dir.resolve("Main").toFile());
        connection.open();
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
    }

    /** Wires and starts the source as the start does, once the repository is open. */
    void start() {
        // Only isDocumentResponsibleEnabled answers true; the stub answers false to every other
        // boolean method and null to the rest.
        RepositoryConfiguration configuration = stub(RepositoryConfiguration.class, "isDocumentResponsibleEnabled", true);
        // clearCaches is ignored; invalidations are collected so the rename step can check them.
        DocumentCacheControl cacheControl = new DocumentCacheControl() {
            @Override
            public void clearCaches() {
            }

            @Override
            public void invalidateDocuments(DocumentSource s, List<String> ids) {
                invalidated.addAll(ids);
            }
        };
        // The session supplier always hands back the test's store, and activate runs after the
        // configuration, session and cache control are set.
        source = new MTDocumentSource() {
            {
                setConfiguration(configuration);
                setSession(() -> store);
                setCacheControl(cacheControl);
                activate(null);
            }
        };
        source.initialize("");
        // The listener is added after initialize, so events holds only what the test's own calls
        // cause.
        source.addDocumentSourceListener(new DocumentSourceListener() {
            @Override
            public void documentAdded(Document document) {
                events.add("added " + document.getTitle());
            }

            @Override
            public void documentRemoved(Document document) {
                events.add("removed " + document.getTitle());
            }

            @Override
            public void documentChanged(Document document) {
                events.add("changed " + document.getTitle());
            }
        });
    }

    MTRepository repo() {
        return store.getCurrentRepository();
    }

    /**
     * Collects the IDs that pass every given filter and loads them with all metadata types; with
     * no filters it lists every document.
     */
    List<String> titles(DocumentFilter... filters) {
        return source.getDocuments(source.getDocumentIDs(Arrays.asList(filters), null, true), source.getMetaDataTypes())
                .stream().map(Document::getTitle).collect(Collectors.toList());
    }

    DocumentFilter filter(String typeID, String filterString) {
        // Picks the filter type by its ID; get throws if no type has that ID.
        return source.getFilterTypes().stream().filter(t -> t.getID().equals(typeID)).findAny().get().createFilter(filterString);
    }

    MTDocument document(String title, String source, String link) {
        // The document is created under a random UUID but not saved; callers save it when they
        // need it stored.
        MTDocument doc = repo().createDocument(UUID.randomUUID().toString());
        doc.setTitle(title);
        doc.setContentSource(source);
        doc.setContent(link);
        return doc;
    }

    @Test
    void listsFiltersAndLoadsTheDocumentsOfTheRepository() {
        // Sets up one document type, one document root variable "share", a typed and translated
        // file document that links through ${share}, and a plain URL document.
        MTDocumentType policy = repo().createDocumentType(UUID.randomUUID().toString());
        policy.setTitle("Policy");
        policy.save();
        MTVariable share = repo().createVariable("mtDocumentRoot", "share");
        share.setValue("file:/srv/share");
        share.setTitle("Share");
        share.save();
        MTDocument alpha = document("Alpha", "FILE", "${share}/a.pdf");
        alpha.addDocumentType(policy);
        alpha.setTranslated(store.getCurrentLanguage(), true);
        alpha.save();
        document("Beta", "URL", "http://example.org/b").save();
        start();

        assertEquals("Documents", source.getTitle());
        assertNotNull(source.getIcon());
        assertEquals(List.of("mt.source", "mt.icon", "mt.title", "mt.link", "mt.responsible", "mt.uuid", "mt.prefix", "mt.prefixLock",
                "mt.showInPanel", "mt.copyOnPublish", "mt.documentType", "mt.createdBy", "mt.lastModifiedBy", "mt.created",
                "mt.lastModified", "mt.group", "mt.editable"),
                source.getMetaDataTypes().stream().map(MetaDataType::getID).collect(Collectors.toList()));
        assertEquals(List.of("mt.filter.docTypes", "mt.filter.docroots", "mt.filter.changedSince", "mt.filter.creator",
                "mt.filter.owner", "mt.filter.lastModifiedBy"),
                source.getFilterTypes().stream().map(t -> t.getID()).collect(Collectors.toList()));

        assertEquals(List.of("Alpha", "Beta"), titles());
        // "ALP" finds "Alpha" although the case differs.
        assertEquals(List.of("Alpha"), titles(source.getPatternFilter("ALP", store.getCurrentLanguage(), false, true).get()));
        assertEquals(List.of("Alpha"), titles(filter("mt.filter.docTypes", policy.getUUID())));
        // "none" selects documents without any document type, here only Beta.
        assertEquals(List.of("Beta"), titles(filter("mt.filter.docTypes", "none")));
        // Alpha matches the share root because its link starts with ${share}; Beta, with a plain
        // URL, matches none.
        assertEquals(List.of("Alpha"), titles(filter("mt.filter.docroots", "share")));
        assertEquals(List.of("Beta"), titles(filter("mt.filter.docroots", "none")));
        long now = System.currentTimeMillis();
        // 86400000 ms is one day, so a date one day back includes both documents and one day ahead
        // includes neither.
        assertEquals(List.of("Alpha", "Beta"), titles(filter("mt.filter.changedSince", "" + (now - 86400000))));
        assertEquals(List.of(), titles(filter("mt.filter.changedSince", "" + (now + 86400000))));
        // A date cleared in the editor's picker stops the filter.
        DocumentFilter since = filter("mt.filter.changedSince", "" + now);
        DocumentFilter.FilterEditor editor = since.createCustomEditor(null, () -> { }, Optional.empty());
        ((JXDatePicker) editor.getEditorComponent().getComponent(0)).setDate(null);
        editor.onHide();
        assertFalse(since.isFiltering());
        // Both documents were created, owned and last changed by admin; an unknown user name
        // leaves each filter switched off instead of matching nothing.
        for (String user : List.of("mt.filter.creator", "mt.filter.owner", "mt.filter.lastModifiedBy")) {
            assertEquals(List.of("Alpha", "Beta"), titles(filter(user, "admin")));
            assertFalse(filter(user, "nobody").isFiltering());
        }
        // Translation (more than one language) and group (a server's store) filters, made directly here.
        TranslationFilter translation = new TranslationFilter(source);
        // Beta is the only document not marked translated in the current language.
        assertEquals(List.of("Beta"), titles(translation.createFilter()));
        GroupFilter groups = new GroupFilter(source);
        // init runs before createFilter.
        groups.init();
        DocumentFilter group = groups.createFilter();
        // Both documents belong to the store's current group.
        group.setSelectedKeys(List.of(store.getCurrentGroup()));
        assertEquals(List.of("Alpha", "Beta"), titles(group));

        // Loaded with an empty list of metadata types, the document still answers mt.link and
        // mt.documentType.
        Document loaded = source.getDocuments(List.of(alpha.getUUID()), List.of()).get(0);
        assertEquals("${share}/a.pdf", loaded.getMetaData("mt.link").get().getData());
        assertEquals(List.of(policy.getUUID()), loaded.getMetaData("mt.documentType").get().getData());
        assertEquals(alpha.getUUID(), loaded.getID().get());
        // A link document has three metadata groups; the managed one checked below has four.
        assertEquals(3, source.getMetaDataGroups(loaded).size());
    }

    @Test
    void createsSavesAndRemovesLinkAndManagedDocuments() {
        start();
        DocumentSource.Creator creator = source.getCreator().get();
        MetaDataType title = source.getMetaData().type("mt.title");
        LinkType link = (LinkType) source.getMetaData().type("mt.link");
        // A document made by the creator has no ID until it is saved.
        Document handbook = creator.create("Link").setMetaData(text(title, "Handbook"))
                .setMetaData(new MetaData.UrlValue(link, "http://example.org/handbook.pdf"));
        assertFalse(handbook.getID().isPresent());
        assertTrue(creator.save(List.of(handbook)));
        // Managed content is set through the mt.editable type as text; such a document has no
        // mt.link value.
        Document notes = creator.create("Managed").setMetaData(text(title, "Notes"))
                .setMetaData(text(source.getMetaData().type("mt.editable"), "<p>Hello</p>"));
        assertFalse(notes.getMetaData("mt.link").isPresent());
        assertTrue(source.getSaver().get().save(List.of(notes)));

        List<Document> docs = source.getDocuments(source.getDocumentIDs(List.of(), title, true), List.of());
        assertEquals(List.of("Handbook", "Notes"), docs.stream().map(Document::getTitle).collect(Collectors.toList()));
        // The managed document is stored with content source MANAGED and the text as its content.
        MTDocument saved = MTDocument.cast(docs.get(1)).get();
        assertEquals("MANAGED", saved.getContentSource());
        assertEquals("<p>Hello</p>", saved.getContent());
        assertEquals("http://example.org/handbook.pdf", docs.get(0).getMetaData("mt.link").get().getData());
        assertEquals(4, source.getMetaDataGroups(docs.get(1)).size());

        Document renamed = docs.get(0).setMetaData(text(title, "Staff handbook"));
        assertTrue(source.getSaver().get().save(List.of(renamed)));
        // Only the rename caused an invalidation: saving the two new documents added nothing to
        // the list.
        assertEquals(List.of(renamed.getID().get()), invalidated);
        assertEquals("Staff handbook", source.getDocuments(List.of(renamed.getID().get()), List.of()).get(0).getTitle());

        // Removing both reports two removed documents and leaves no IDs.
        assertEquals(2, source.getRemover(docs).get().remove(docs).size());
        assertEquals(List.of(), source.getDocumentIDs(List.of(), null, true));
        // Events arrive in the order of the calls, and the removal of the renamed document already
        // carries its new title.
        assertEquals(List.of("added Handbook", "added Notes", "changed Staff handbook", "removed Staff handbook", "removed Notes"), events);
    }

    /** A link that another document already has only warns, naming that document; the document's own link passes. */
    @Test
    void duplicateLinkWarnsButDoesNotFail() throws Exception {
        // The existing document is saved before start, so the validator can find it.
        document("Handbook", "URL", "http://example.org/handbook.pdf").save();
        start();
        LinkType link = (LinkType) source.getMetaData().type("mt.link");
        BiFunction<MetaData<?>, Document, ValidationResult> validator = link.getInputDescriptor().get().getValidator();
        MetaData.UrlValue url = new MetaData.UrlValue(link, "http://example.org/handbook.pdf");

        // A new, unsaved link document with the same address gets an HTML warning that names
        // Handbook.
        String warning = validator.apply(url, source.getCreator().get().create("Link")).getWarning().get();
        assertTrue(warning.startsWith("<html>Other documents already link to this address: <br>"), warning);
        assertTrue(warning.contains("Handbook"), warning);
        // The repository holds only Handbook, so this is the document that owns the link.
        Document own = source.getDocuments(source.getDocumentIDs(List.of(), null, true), List.of()).get(0);
        // Checked against its own document, the same address gives no warning.
        assertNull(validator.apply(url, own).getWarning().orElse(null));
    }

    static MetaData.TextValue text(MetaDataType type, String value) {
        return new MetaData.TextValue(type, value);
    }

    /** An implementation answering the named methods with the values; others with false or null. */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Object... namesAndValues) {
        // The arguments are read as name, value pairs; indexOf finds the method name and the item
        // after it is the answer.
        List<Object> answers = Arrays.asList(namesAndValues);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            int i = answers.indexOf(method.getName());
            if (i >= 0) {
                return answers.get(i + 1);
            }
            if (method.getName().equals("equals")) {
                // equals is identity and hashCode is the identity hash, so stubs behave
                // consistently in sets and maps.
                return proxy == args[0];
            }
            return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                    : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
