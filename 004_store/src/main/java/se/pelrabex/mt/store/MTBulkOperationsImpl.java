/*
 * Collects save and remove requests for one workspace into a queue of bulk operations and sends
 * them to BulkService in a single call. Each save method registers the object as a saveable and
 * queues its value map. execute takes a snapshot of the queue under the lock, clears it, runs the
 * batch, then calls postBulkSave on each registered object with the result. The sets of saved
 * model UUIDs and IDs, and of removed vertices and edges, make later calls depend on earlier ones
 * in the same batch, so the order of calls changes what is sent.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayer;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.mt.server.BulkOperation;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.BulkService;
import se.pelrabex.mt.server.ValueMap;

public class MTBulkOperationsImpl extends AbstractMTImpl implements MTBulkOperations {

    private MTWorkspaceHeader workspace;
    private List<BulkOperation> operations = new ArrayList<>();
    /**
     * Kept as a set, so an object saved several times gets one postBulkSave callback although each
     * save queues its own operation; the callbacks also do not follow queue order.
     */
    private Collection<BulkSaveable> saveables = new HashSet<>();
    /**
     * Filled by saveModel and read by vertex and edge saves (by model UUID) and removes (by model
     * ID), so a model must be saved before its vertices and edges for them to be flagged.
     */
    private Set<String> savedModelUUIDs = new HashSet<>();
    private Set<Long> savedModelIDs = new HashSet<>();
    /**
     * Filled by removeVertex and removeEdge so that later saves of the same element in this batch
     * are skipped.
     */
    private Set<Long> removedVertices = new HashSet<>();
    private Set<Long> removedEdges = new HashSet<>();
    /**
     * Result of the last batch run by execute; null before the first run and after clear.
     */
    private BulkOperationResult result;

    public MTBulkOperationsImpl(MTStoreImpl store,
                                MTWorkspaceHeader workspace) {
        super(store);
        this.workspace = workspace;
    }

    public int size() {
        return operations.size();
    }

    /**
     * Drops all queued work and bookkeeping, and also the last result, so isLocked and isOutOfDate
     * return false afterwards.
     */
    public synchronized void clear() {
        operations.clear();
        saveables.clear();
        savedModelUUIDs.clear();
        savedModelIDs.clear();
        removedEdges.clear();
        removedVertices.clear();
        result = null;
    }

    @Override
    public void execute() {
        List<BulkOperation> ops;
        List<BulkSaveable> callbacks;
        // Snapshot and clear under the lock, so operations queued while the batch runs go into the
        // next batch instead of being lost or sent twice.
        synchronized(this) {
            ops = new ArrayList<>(operations);
            callbacks = new ArrayList<>(saveables);
            clear();
        }
        // With nothing queued, no service call is made, and result stays null because clear has
        // already reset it.
        if (!ops.isEmpty()) {
            result = service(BulkService.class).executeBulkOperations(ops);
            // result is assigned before the callbacks run, so isLocked and isOutOfDate already
            // reflect this batch during postBulkSave.
            for (BulkSaveable callback : callbacks) {
                callback.postBulkSave(result);
            }
        }
    }

    /**
     * Answers from the last executed batch only; returns false if no batch has run since the last
     * clear.
     */
    public boolean isLocked(String uuid) {
        return result != null && result.isLocked(uuid);
    }

    public boolean isOutOfDate(String uuid) {
        return result != null && result.isOutOfDate(uuid);
    }

    /**
     * Each save method casts its argument to BulkSaveable, so an implementation that does not
     * implement it causes a ClassCastException.
     */
    public synchronized void saveSubscriber(MTSubscriber subscriber) {
        addSaveable((BulkSaveable) subscriber, BulkOperation.OpType.SAVE_SUBSCRIBER);
    }

    public synchronized void saveUser(MTUser user) {
        addSaveable((BulkSaveable) user, BulkOperation.OpType.SAVE_USER);
    }

    @Override
    public synchronized void saveHistory(MTHistory history) {
        addSaveable((BulkSaveable) history, BulkOperation.OpType.SAVE_HISTORY);
    }

    public synchronized void saveDocumentType(MTDocumentType type) {
        addSaveable((BulkSaveable) type, BulkOperation.OpType.SAVE_DOCUMENT_TYPE);
    }

    public synchronized void saveDocument(MTDocument document) {
        addSaveable((BulkSaveable) document, BulkOperation.OpType.SAVE_DOCUMENT);
    }

    public synchronized void saveColorScheme(MTColorScheme colorScheme) {
        addSaveable((BulkSaveable) colorScheme, BulkOperation.OpType.SAVE_COLOR_SCHEME);
    }

    public synchronized void saveAttributeType(MTAttributeType attributeType) {
        addSaveable((BulkSaveable) attributeType, BulkOperation.OpType.SAVE_DESCRIPTION_TYPE);
    }

    public synchronized void saveImage(MTImage image) {
        addSaveable((BulkSaveable) image, BulkOperation.OpType.SAVE_IMAGE);
    }

    public synchronized void saveList(MTList list) {
        addSaveable((BulkSaveable) list, BulkOperation.OpType.SAVE_LIST);
    }

    public synchronized void saveVariable(MTVariable variable) {
        addSaveable((BulkSaveable) variable, BulkOperation.OpType.SAVE_VARIABLE);
    }

    public synchronized void saveSymbol(MTSymbol symbol) {
        addSaveable((BulkSaveable) symbol, BulkOperation.OpType.SAVE_SYMBOL);
    }

    public synchronized void saveExtensionDocument(MTExtensionDocument document) {
        addSaveable((BulkSaveable) document, BulkOperation.OpType.SAVE_EXTENSION_DOCUMENT);
    }

    public synchronized void saveModel(MTModel model) {
        addSaveable((BulkSaveable) model, BulkOperation.OpType.SAVE_MODEL);
        // A complete model also queues, right after the model operation, those of its layers that
        // have ID 0 and are not background layers.
        if (model instanceof MTCompleteModel) {
            for (MTCompleteLayer layer : ((MTCompleteModel) model).getLayers()) {
                if (!layer.isBackgroundLayer() && layer.getID() == 0L) {
                    addSaveable((BulkSaveable) layer, BulkOperation.OpType.SAVE_LAYER);
                }
            }
        }
        // Recorded after queuing, so vertices and edges saved later in this batch are marked
        // doNotUpdateLastModified.
        savedModelUUIDs.add(model.getUUID());
        savedModelIDs.add(model.getID());
    }

    public synchronized void saveVertex(MTVertex vertex) {
        // The skip works only when the remove comes first; a save followed by a remove queues both
        // operations.
        if (removedVertices.contains(vertex.getID())) {
            return; // No need to save mutated vertex which being removed anyway
        }
        ValueMap vm = addSaveable((BulkSaveable) vertex, BulkOperation.OpType.SAVE_VERTEX);
        String modelUUID = vm.getString("modelUUID");
        // The flag is put on the map that was passed to the queued operation, after it was queued.
        if (savedModelUUIDs.contains(modelUUID)) {
            vm.putBoolean("doNotUpdateLastModified", true);
        }
    }

    public synchronized void saveEdge(MTEdge edge) {
        if (removedEdges.contains(edge.getID())) {
            return; // No need to save mutated edge which being removed anyway
        }
        ValueMap vm = addSaveable((BulkSaveable) edge, BulkOperation.OpType.SAVE_EDGE);
        String modelUUID = vm.getString("modelUUID");
        if (savedModelUUIDs.contains(modelUUID)) {
            vm.putBoolean("doNotUpdateLastModified", true);
        }
    }

    public synchronized void saveLayer(MTLayer layer) {
        addSaveable((BulkSaveable) layer, BulkOperation.OpType.SAVE_LAYER);
    }

    public synchronized void removeVertex(MTVertex vertex) {
        Map map = new HashMap();
        map.put("id", vertex.getID());
        // Here the model is matched by ID through savedModelIDs, whereas saves match it by UUID.
        map.put("doNotUpdateLastModified", savedModelIDs.contains(vertex.getModelID()));
        addOperation(BulkOperation.OpType.REMOVE_VERTEX, map);
        removedVertices.add(vertex.getID());
    }

    public synchronized void removeEdge(MTEdge edge) {
        Map map = new HashMap();
        map.put("id", edge.getID());
        map.put("doNotUpdateLastModified", savedModelIDs.contains(edge.getModelID()));
        addOperation(BulkOperation.OpType.REMOVE_EDGE, map);
        removedEdges.add(edge.getID());
    }

    public synchronized void removeExtensionDocument(MTExtensionDocument document) {
        // Unlike vertex and edge removal, the operation data is the bare document ID, and later
        // saves of the same document are not skipped.
        addOperation(BulkOperation.OpType.REMOVE_EXTENSION_DOCUMENT, document.getID());
    }

    /**
     * Registers bs for the postBulkSave callback and queues its value map; the map is returned so
     * callers can add entries to it.
     */
    private ValueMap addSaveable(BulkSaveable bs, BulkOperation.OpType type) {
        saveables.add(bs);
        ValueMap vm = bs.getBulkSaveValueMap();
        addOperation(type, vm);
        return vm;
    }

    private void addOperation(BulkOperation.OpType type, Object data) {
        // Every operation is tagged with the repository and workspace IDs of the workspace given
        // at construction.
        operations.add(new BulkOperation(type, data, workspace.getRepositoryID(), workspace.getID()));
    }

}
