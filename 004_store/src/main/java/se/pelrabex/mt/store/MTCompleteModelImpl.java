package se.pelrabex.mt.store;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * A model with its diagram: layers (the background layer first), vertices, edges, and the
 * extension documents connected to it. The model object is the monitor for its content lists.
 * Documents of document sources are connected as extension documents: provider = the source's
 * ID, href = the document's ID in the source.
 */
public class MTCompleteModelImpl extends MTModelImpl implements MTCompleteModel {

    private final List<MTCompleteLayerImpl> layers = new ArrayList<>();
    private final List<MTCompleteVertexImpl> vertices = new ArrayList<>();
    private final List<MTCompleteEdgeImpl> edges = new ArrayList<>();
    private final List<MTExtensionDocumentImpl> extensionDocuments = new ArrayList<>();
    private final Map<Long, MTLayerType> layerTypes = new HashMap<>();

    /** A new, empty model of the type. */
    MTCompleteModelImpl(MTStoreImpl store, String modelTypeID, String uuid) {
        super(store, modelTypeID, uuid);
        layers.add(new MTCompleteLayerImpl(store, this));
    }

    /** A stored model; each edge gets the model's vertices as its ends. */
    public MTCompleteModelImpl(MTStoreImpl store, CompleteModelResult data) throws MTAccessException {
        super(store, data.getModel());
        layers.add(new MTCompleteLayerImpl(store, this));
        for (ValueMap vm : data.getLayers()) {
            layers.add(new MTCompleteLayerImpl(store, this, vm));
        }
        for (ValueMap vm : data.getVertices()) {
            vertices.add(new MTCompleteVertexImpl(store, this, vm));
        }
        for (ValueMap vm : data.getEdges()) {
            MTCompleteEdgeImpl edge = new MTCompleteEdgeImpl(store, this, vm);
            edge.setCompleteVertices(vertices);
            edges.add(edge);
        }
        for (ValueMap vm : data.getExtensionDocuments()) {
            new MTExtensionDocumentImpl(store, vm).connectTo(this);
        }
    }

    @Override
    public synchronized Collection<MTCompleteVertex> getVertices() {
        return new ArrayList<>(vertices);
    }

    /** The symbols of the vertices, each once. */
    @Override
    public synchronized Collection<MTCompleteSymbol> getSymbols() {
        Map<String, MTCompleteSymbol> symbols = new LinkedHashMap<>();
        for (MTCompleteVertexImpl v : vertices) {
            symbols.putIfAbsent(v.getSymbol().getUUID(), v.getSymbol());
        }
        return new ArrayList<>(symbols.values());
    }

    @Override
    public synchronized Collection<MTCompleteLayer> getLayers() {
        return new ArrayList<>(layers);
    }

    /** Adds a layer made for this model (MTCompleteLayerImpl(store, model, type)). */
    synchronized void addLayer(MTCompleteLayerImpl layer) {
        if (!layers.contains(layer)) {
            layers.add(layer);
        }
    }

    /**
     * The layer type a layer stores: a new layer keeps the type it was made with; a stored one is
     * read by ID once per model.
     */
    MTLayerType getLayerType(MTLayerTypeHeader stored) {
        if (stored instanceof MTLayerType) {
            return (MTLayerType) stored;
        }
        synchronized (layerTypes) {
            MTLayerType type = layerTypes.get(stored.getID());
            if (type == null && stored.getID() > 0) {
                MTIterator read = new MTBatchIterator.LayerTypes(getStore(), idList(stored.getID()));
                if (read.hasNext()) {
                    type = (MTLayerType) read.next();
                    layerTypes.put(stored.getID(), type);
                }
            }
            return type;
        }
    }

    /** A vertex of the symbol on the background layer, centred on the location. */
    @Override
    public MTCompleteVertex addSymbol(MTSymbol symbol, Point location) {
        MTCompleteSymbol complete = symbol instanceof MTCompleteSymbol ? (MTCompleteSymbol) symbol : symbol.load();
        MTCompleteVertexImpl vertex = new MTCompleteVertexImpl(getStore(), UUID.randomUUID().toString(), this, complete,
                null, location);
        synchronized (this) {
            vertices.add(vertex);
        }
        return vertex;
    }

    /** An edge of another model is refused. */
    @Override
    public void insertEdge(MTCompleteEdge edge) {
        MTCompleteEdgeImpl e = (MTCompleteEdgeImpl) edge;
        e.setModel(this);
        synchronized (this) {
            if (!edges.contains(e)) {
                edges.add(e);
            }
        }
    }

    synchronized List<MTCompleteEdgeImpl> getEdges() {
        return new ArrayList<>(edges);
    }

    synchronized void removeEdge(MTCompleteEdgeImpl edge) {
        edges.remove(edge);
    }

    synchronized void addExtensionDocument(MTExtensionDocument document) {
        if (!extensionDocuments.contains(document)) {
            extensionDocuments.add((MTExtensionDocumentImpl) document);
        }
    }

    synchronized void removeExtensionDocument(MTExtensionDocument document) {
        extensionDocuments.remove(document);
    }

    @Override
    public synchronized Collection<Document.DocumentID> getConnectedDocumentIDs() {
        return extensionDocuments.stream().map(d -> new Document.DocumentID(d.getProvider(), d.getHref()))
                .collect(Collectors.toList());
    }

    /** The connection is saved with the model. */
    @Override
    public void connectDocument(Document doc) {
        String id = doc.getID().orElseThrow(() -> new IllegalArgumentException("The document is not stored"));
        new MTExtensionDocumentImpl(getStore(), UUID.randomUUID().toString(), id, doc.getTitle(), doc.getSource().getID(),
                new Date(), true, null).connectTo(this);
    }

    /**
     * Saves the model, then its new layers, new symbols and new document connections, then its
     * vertices and edges. A content save refused for a lock or a newer change stops the save.
     */
    @Override
    public void save() throws MTRemoteChangeException {
        super.save();
        MTBulkOperationsImpl ops = new MTBulkOperationsImpl(getStore(), getStore().getCurrentWorkspace());
        List<String> uuids = new ArrayList<>();
        synchronized (this) {
            for (MTCompleteLayerImpl layer : layers) {
                if (!layer.isBackgroundLayer() && layer.getID() == 0) {
                    ops.saveLayer(layer);
                }
            }
            for (MTCompleteSymbol symbol : getSymbols()) {
                if (symbol.getID() == 0) {
                    ops.saveSymbol(symbol);
                    uuids.add(symbol.getUUID());
                }
            }
            for (MTExtensionDocumentImpl document : extensionDocuments) {
                if (document.getID() == 0) {
                    ops.saveExtensionDocument(document);
                }
            }
        }
        execute(ops, uuids);
        synchronized (this) {
            for (MTCompleteVertexImpl vertex : vertices) {
                ops.saveVertex(vertex);
                uuids.add(vertex.getUUID());
            }
            for (MTCompleteEdgeImpl edge : edges) {
                ops.saveEdge(edge);
                uuids.add(edge.getUUID());
            }
        }
        execute(ops, uuids);
    }

    private void execute(MTBulkOperationsImpl ops, List<String> uuids) throws MTRemoteChangeException {
        try {
            ops.execute();
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving model content:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
        for (String uuid : uuids) {
            if (ops.isLocked(uuid) || ops.isOutOfDate(uuid)) {
                throw new MTRemoteChangeException(ops.isLocked(uuid) ? 1 : 0, null, null, getTitle(), getID(), true);
            }
        }
        uuids.clear();
    }
}
