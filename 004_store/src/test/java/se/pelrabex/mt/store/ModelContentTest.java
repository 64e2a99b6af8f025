/*
 * Builds shared stub types: the flow model type, the leadsTo edge type, and a task symbol type
 * whose only variant is BOX. The other store tests reuse them. These tests save a model with
 * vertices, an edge and a layer and read it back after reopening the connection. They also check
 * model-store listener events and document connections on a symbol, and that a model changed by
 * another session is refused on save. The field helper reads private fields by reflection, to
 * reach the server's Db.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Dimension;
import java.awt.Point;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.impl.Db;
import se.pelrabex.mt.server.impl.Services;
import se.pelrabex.mt.server.impl.Session;
import se.pelrabex.mt.store.connection.LocalRepositoryConnection;
import se.pelrabex.mt.store.connection.StoreFixture;

/** Model content on a local repository: a model of a model type with its diagram; and the out-of-date rule for models. */
class ModelContentTest {

    static final ModelType FLOW = StoreFixture.stub(ModelType.class, "getID", "flow");
    static final EdgeType LEADS_TO = StoreFixture.stub(EdgeType.class, "getID", "leadsTo");
    /**
     * An array so BOX and TASK can refer to each other. BOX's getType reads TASK[0] when called,
     * which lets the static block fill TASK in after BOX exists.
     */
    static final SymbolType[] TASK = new SymbolType[1];
    /**
     * BOX's default size is 60 × 30.
     */
    static final SymbolVariant BOX = StoreFixture.stub(SymbolVariant.class, "getID", "box", "getDefaultSize",
            new Dimension(60, 30), "getType", (Function<Object[], Object>) a -> TASK[0]);

    static {
        // TASK's only variant is BOX, closing the loop with BOX.getType.
        TASK[0] = StoreFixture.stub(SymbolType.class, "getID", "task", "getVariants", List.of(BOX));
    }

    @TempDir
    Path dir;
    StoreFixture fixture;
    MTStoreImpl store;
    MTLocalRepositoryConnection connection;

    @BeforeEach
    void open() throws Exception {
        fixture = new StoreFixture("admin", "admin", 0);
        store = fixture.store;
        store.setApplicationSettings(StoreFixture.stub(ApplicationSettings.class));
        store.addModelExtension(StoreFixture.stub(ModelExtension.class, "getModelTypes", List.of(FLOW),
                "getSymbolTypes", List.of(TASK[0]), "getEdgeTypes", List.of(LEADS_TO)));
        connection = fixture.factory.connectToLocalRepository(null, dir.resolve("repo").toFile());
        connection.open();
    }

    @AfterEach
    void close() {
        connection.close();
    }

    @Test
    void modelWithVerticesEdgeAndLayerIsSavedAndReopened() throws Exception {
        // Built directly with the type ID "flow", which the stub extension in open defines.
        MTCompleteModelImpl model = new MTCompleteModelImpl(store, "flow", UUID.randomUUID().toString());
        model.setTitle("Order handling");
        MTCompleteSymbol receive = store.getCurrentWorkspace().createSymbol(BOX, UUID.randomUUID().toString());
        receive.setTitle("Receive order");
        MTCompleteSymbol ship = store.getCurrentWorkspace().createSymbol(BOX, UUID.randomUUID().toString());
        ship.setTitle("Ship order");
        MTCompleteVertex from = model.addSymbol(receive, new Point(100, 100));
        MTCompleteVertex to = model.addSymbol(ship, new Point(300, 100));
        // The layer type is described by a FULL ValueMap with its UUID, repository and model type.
        // It is saved before the model so the layer points at a stored type; the final check
        // compares its ID.
        ValueMap typeVM = new ValueMap(ValueMap.Type.FULL, "LayerTypeEntity");
        typeVM.putString("uuid", UUID.randomUUID().toString());
        typeVM.putLong("repositoryID", store.getCurrentRepository().getID());
        typeVM.putString("modelType", "flow");
        MTLayerTypeImpl notes = new MTLayerTypeImpl(store, typeVM);
        notes.save();
        MTCompleteLayerImpl layer = new MTCompleteLayerImpl(store, model, notes);
        model.addLayer(layer);
        ((MTVertexImpl) to).setLayer(layer);
        // Edge from `from` to `to` of type leadsTo, bent through one control point at (200, 100)
        // between the two vertices.
        model.insertEdge(new MTCompleteEdgeImpl(store, UUID.randomUUID().toString(), model, from, to, LEADS_TO, null,
                List.of(new Point(200, 100))));
        model.save();

        // Reopening the connection makes the assertions below run on a model loaded again from the
        // repository.
        connection.close();
        connection.open();
        MTCompleteModel read = store.getModelStore().findModel(model.getID()).load();

        assertEquals("Order handling", read.getTitle());
        assertEquals("flow", read.getTypeID());
        assertEquals(Set.of("Receive order", "Ship order"),
                read.getSymbols().stream().map(MTCompleteSymbol::getTitle).collect(Collectors.toSet()));
        // Bounds are compared as sets because the reread vertex order is not asserted.
        assertEquals(Set.of(from.getBounds(), to.getBounds()),
                read.getVertices().stream().map(MTCompleteVertex::getBounds).collect(Collectors.toSet()));
        MTCompleteEdgeImpl edge = ((MTCompleteModelImpl) read).getEdges().get(0);
        assertEquals(from.getUUID(), edge.getFrom().getUUID());
        assertEquals(to.getUUID(), edge.getTo().getUUID());
        assertEquals(List.of(new Point(200, 100)), edge.getControlPoints());
        // The background layer is skipped; the layer added above is the first non-background one.
        MTCompleteLayer readLayer = read.getLayers().stream().filter(l -> !l.isBackgroundLayer()).findFirst().get();
        assertEquals(layer.getUUID(), ((MTLayerImpl) readLayer).getUUID());
        assertEquals(notes.getID(), readLayer.getLayerType().getID());
        assertEquals(List.of(to.getUUID()), ((MTCompleteLayerImpl) readLayer).getVertices().stream()
                .map(MTCompleteVertex::getUUID).collect(Collectors.toList()));
    }

    /** A model changed by another session since it was read is not saved over. */
    /** A document dropped on a symbol stays connected; model listeners hear a new model saved and removed. */
    @Test
    void symbolKeepsAConnectedDocumentAndModelListenersHearAddedAndRemoved() throws Exception {
        List<String> heard = new ArrayList<>();
        // The stub listener records each event as text, "added <uuid>" or "removed <argument>", in
        // arrival order.
        store.getModelStore().addMTModelStoreListener(StoreFixture.stub(MTModelStoreListener.class,
                "modelAdded", (Function<Object[], Object>) a -> heard.add("added " + ((MTModel) a[0]).getUUID()),
                "modelRemoved", (Function<Object[], Object>) a -> heard.add("removed " + a[0])));
        MTCompleteModel model = store.getCurrentWorkspace().createModel(FLOW, "m-1");
        model.save();
        // The second save of the same model must not fire a second "added" event; the expected
        // list has exactly one.
        model.save();
        model.remove();
        assertEquals(List.of("added m-1", "removed m-1"), heard);

        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(BOX, UUID.randomUUID().toString());
        symbol.save();
        // An existing document from a stub source with ID "files", named a.txt, with an empty list
        // argument.
        Document doc = Document.createExisting(StoreFixture.stub(DocumentSource.class, "getID", "files"), "a.txt", List.of());
        symbol.connectDocument(doc);
        symbol.save();
        assertEquals(List.of(doc.getGlobalID()), List.copyOf(symbol.load().getConnectedDocumentIDs()));
    }

    /** A new document connection queued for saving twice is stored once. */
    @Test
    void aNewConnectedDocumentQueuedTwiceIsStoredOnce() throws Exception {
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(BOX, UUID.randomUUID().toString());
        symbol.save();
        Document doc = Document.createExisting(StoreFixture.stub(DocumentSource.class, "getID", "files"), "b.txt", List.of());
        symbol.connectDocument(doc);
        // Two queued saves of the same new connection; waitUntilCurrentQueueIsSaved blocks until
        // the queue is done, and the reload must show one document ID.
        symbol.queueSave(null);
        symbol.queueSave(null);
        store.waitUntilCurrentQueueIsSaved();
        assertEquals(List.of(doc.getGlobalID()), List.copyOf(symbol.load().getConnectedDocumentIDs()));
    }

    @Test
    void outOfDateModelSaveIsRefused() throws Exception {
        MTCompleteModelImpl created = new MTCompleteModelImpl(store, "flow", UUID.randomUUID().toString());
        created.setTitle("Original");
        created.save();
        MTModel model = store.getModelStore().findModel(created.getID());
        // The pause lets the other session's edit be stamped later than this read.
        Thread.sleep(5);

        // Another session changes the model's prefix through ModelService on the same Db, after
        // `model` was read.
        ValueMap change = new ValueMap(ValueMap.Type.EDIT, "ChartModelEntity");
        change.putLong("id", model.getID());
        change.putString("prefix", "1.1");
        Db db = (Db) field(((LocalRepositoryConnection) connection).getDataSource(), "db");
        Services.create(ModelService.class, new Session(db, "another session", null))
                .saveModels(store.getCurrentWorkspace().getID(), List.of(change));

        model.setTitle("Mine");
        // The save is refused with change cause 0, and the stored title stays "Original".
        MTRemoteChangeException refused = assertThrows(MTRemoteChangeException.class, model::save);
        assertEquals(0, refused.getChangeCause());
        assertEquals("Original", store.getModelStore().findModel(model.getID()).getTitle());
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * field with that name. It throws NoSuchFieldException when no class in the chain declares it.
     */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
