/*
 * Wraps an edge's value map and records changes in a separate pending edit map, guarded by
 * editLock, which getBulkSaveValueMap hands over and clears. A new edge copies all its values into
 * the edit at once, while a stored edge builds its end vertices from header copies of the nested
 * vertex maps. ID, UUID, model, ends, symbol IDs and stroke are added to the outgoing map at save
 * time rather than when set, and postBulkSave takes the assigned ID by UUID. Removal is queued as
 * an MTRemoveEdgeEdit, which merges with other removals of the same workspace into one service
 * call.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.EdgeService;
import se.pelrabex.mt.server.RemoteChangeException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.xml.BorderParser;

/**
 * An edge of a model ("EdgeEntity"). Like a vertex, it wraps its last known value map, and its
 * changes gather in a pending edit map that the next bulk save sends. The end vertices are kept as
 * objects; the save sends their IDs and UUIDs.
 */
public class MTEdgeImpl extends AbstractMTImpl implements MTEdge, BulkSaveable {

    /**
     * The last known state; setTitle and setLabelBounds change it as well as the edit, so reads
     * see a change before it is saved.
     */
    private final ValueMap vm;
    /**
     * Null when nothing is pending; created by the first change and taken away by
     * getBulkSaveValueMap.
     */
    private ValueMap edit;
    private final Object editLock = new Object();
    /**
     * Null for a stored edge until setModel; getModelID then falls back to "modelID" in vm.
     */
    private MTModelHeader model;
    private MTVertexHeader from;
    private MTVertexHeader to;
    /**
     * Stroke and its color are only sent as a pair.
     */
    protected BasicStroke stroke;
    protected Color strokeColor;

    /** A stored edge; its ends are header vertices until the complete model puts its own vertices in. */
    MTEdgeImpl(MTStoreImpl store, ValueMap vm, ModelType containedIn) {
        super(store);
        this.vm = vm;
        from = endVertex(vm.getValueMap("fromVertex"), containedIn);
        to = endVertex(vm.getValueMap("toVertex"), containedIn);
        // The "stroke" string is parsed once here into stroke and color; getBulkSaveValueMap turns
        // them back into a string.
        String border = vm.getString("stroke");
        if (border != null) {
            BorderParser p = new BorderParser(border);
            stroke = p.getStroke();
            strokeColor = p.getColor();
        }
    }

    /** A new edge: all its values go with the first save. The label font is the vertices' default font. */
    MTEdgeImpl(MTStoreImpl store, String uuid, MTModelHeader model, MTVertexHeader from, MTVertexHeader to,
            EdgeType type, EdgeRouter router, List<Point> controlPoints) {
        super(store);
        this.model = model;
        this.from = from;
        this.to = to;
        vm = new ValueMap(ValueMap.Type.FULL, "EdgeEntity");
        // The model's last change date becomes the edge's last-seen date, which
        // getBulkSaveValueMap passes on with each save.
        vm.setLastSeenDate(model.getLastModified());
        vm.putLong("id", 0L);
        vm.putString("uuid", uuid);
        vm.putLong("repositoryID", repoID());
        vm.putLong("modelID", model.getID());
        vm.putString("edgeType", type.getID());
        vm.putList("controlPoints", new ArrayList<>(controlPoints));
        vm.putMap("labelBounds", new HashMap<Long, Rectangle>());
        vm.putMap("languageMap", new HashMap<Long, Map>());
        vm.putInteger("labelColorRGB", Color.BLACK.getRGB());
        RepositoryConfiguration config = store.getConfiguration();
        // Without a repository configuration the label font is Arial, plain, size 11.
        Font font = config == null ? new Font("Arial", Font.PLAIN, 11)
                : new Font(config.getDefaultLabelFontName(), Font.PLAIN, config.getDefaultLabelFontSize());
        // With the international font setting the logical Dialog family is stored instead; style
        // and size still come from the font chosen above.
        vm.putString("labelFontName", store.getApplicationSettings().isInternationalFont() ? Font.DIALOG : font.getFamily());
        vm.putInteger("labelFontStyle", font.getStyle());
        vm.putInteger("labelFontSize", font.getSize());
        vm.putList("breakdownModelUUIDs", new ArrayList<String>());
        vm.putBoolean("hideArrows", false);
        vm.putBoolean("rotateLabel", false);
        vm.putString("routerID", RouterLookup.idOf(router));
        // Runs last, so the edit receives every value put above.
        treatAsNew();
    }

    private MTVertexHeader endVertex(ValueMap vertexVM, ModelType containedIn) {
        if (vertexVM == null) {
            return null;
        }
        // The vertex gets a clone of the nested map, marked as header, rather than the map itself.
        ValueMap header = vertexVM.clone();
        header.setType(ValueMap.Type.HEADER);
        return new MTVertexImpl(getStore(), header, containedIn);
    }

    ValueMap toValueMap() {
        return vm;
    }

    @Override
    public long getID() {
        return vm.getLong("id");
    }

    public String getUUID() {
        return vm.getString("uuid");
    }

    @Override
    public long getModelID() {
        return model != null ? model.getID() : vm.getLong("modelID");
    }

    void setModel(MTModelHeader model) {
        this.model = model;
    }

    public String getTypeID() {
        return vm.getString("edgeType");
    }

    public MTVertexHeader getFrom() {
        return from;
    }

    public MTVertexHeader getTo() {
        return to;
    }

    /** The ends are sent with every save, so setting one records nothing in the pending edit. */
    void setFrom(MTVertexHeader from) {
        this.from = from;
    }

    void setTo(MTVertexHeader to) {
        this.to = to;
    }

    public long getFromSymbolID() {
        // Once an end vertex is set its symbol ID is used; only without one does the stored
        // "fromSymbol" count.
        return from != null ? from.getSymbolID() : vm.getLong("fromSymbol");
    }

    public long getToSymbolID() {
        return to != null ? to.getSymbolID() : vm.getLong("toSymbol");
    }

    /** A copy: changing it changes nothing in the edge. */
    public List<Point> getControlPoints() {
        List<Point> result = new ArrayList<>();
        for (Object p : vm.getList("controlPoints")) {
            result.add(new Point((Point) p));
        }
        return result;
    }

    public boolean isHideArrows() {
        return Boolean.TRUE.equals(vm.getBoolean("hideArrows"));
    }

    public boolean isLabelAlongLine() {
        return Boolean.TRUE.equals(vm.getBoolean("rotateLabel"));
    }

    public String getRouterID() {
        return vm.getString("routerID");
    }

    /** The title is kept per language as {"languageMapTitle": title}, as for symbols. */
    public void setTitle(MTLanguageHeader language, String title) {
        // The language's entry is replaced by a new map holding only the title; the edit gets a
        // copy of the whole map, so later changes to vm do not reach the pending edit.
        Map<Long, Map> langMap = vm.getMap("languageMap");
        Map<String, Object> entry = new HashMap<>();
        entry.put("languageMapTitle", validate(title));
        langMap.put(language.getID(), entry);
        putEdit("languageMap", copy(langMap));
    }

    public void setLabelBounds(MTLanguageHeader language, Rectangle bounds) {
        Map<Long, Rectangle> labelBounds = vm.getMap("labelBounds");
        // A copy of bounds is stored, so the caller may go on changing its Rectangle.
        labelBounds.put(language.getID(), new Rectangle(bounds));
        putEdit("labelBounds", copy(labelBounds));
    }

    /**
     * Copies one level deep: Rectangles and nested maps are duplicated, other values are shared.
     */
    private static Map copy(Map<Long, ?> map) {
        Map<Long, Object> copy = new HashMap<>();
        map.forEach((key, value) -> copy.put(key, value instanceof Rectangle ? new Rectangle((Rectangle) value)
                : value instanceof Map ? new HashMap<>((Map) value) : value));
        return copy;
    }

    private void putEdit(String key, Object value) {
        // Same lock as getBulkSaveValueMap, so a change lands either in the edit being taken or in
        // the next one, never between the two.
        synchronized (editLock) {
            currentEdit().put(key, value);
        }
    }

    private ValueMap currentEdit() {
        // Callers hold editLock.
        if (edit == null) {
            edit = new ValueMap(ValueMap.Type.EDIT, "EdgeEntity");
        }
        return edit;
    }

    /** The whole edge goes with the next save, as for a new edge. */
    protected void treatAsNew() {
        synchronized (editLock) {
            // Copies the entries of vm into the edit; vm itself is not changed.
            currentEdit().putAll(vm);
        }
    }

    /**
     * Takes the pending edit; the identity, the model and the ends (as ID and UUID, which the server
     * resolves within the model when the ID is still 0) are put at save time.
     */
    @Override
    public ValueMap getBulkSaveValueMap() {
        ValueMap saveMap;
        synchronized (editLock) {
            // Taking and clearing the edit under the lock makes later changes start a new edit;
            // with nothing pending a new empty edit is returned and still gets the fields below.
            saveMap = currentEdit();
            edit = null;
        }
        if (vm.hasLastSeenDate()) {
            saveMap.setLastSeenDate(vm.getLastSeenDate());
        }
        // Identity, model, ends and symbol IDs go with each save, even when the edit holds nothing
        // else.
        saveMap.putLong("id", getID());
        saveMap.putString("uuid", getUUID());
        saveMap.putLong("repositoryID", vm.getLong("repositoryID"));
        saveMap.putLong("modelID", getModelID());
        if (from != null) {
            // Only ID and UUID of an end are sent; an end not yet saved still has ID 0 here.
            saveMap.putValueMap("fromVertex", endMap(from));
        }
        if (to != null) {
            saveMap.putValueMap("toVertex", endMap(to));
        }
        saveMap.putLong("fromSymbol", getFromSymbolID());
        saveMap.putLong("toSymbol", getToSymbolID());
        if (stroke != null && strokeColor != null) {
            saveMap.putString("stroke", BorderParser.toString(stroke, strokeColor));
        }
        return saveMap;
    }

    private static ValueMap endMap(MTVertexHeader vertex) {
        ValueMap end = new ValueMap(ValueMap.Type.HEADER, "VertexEntity");
        end.putLong("id", vertex.getID());
        end.putString("uuid", vertex.getUUID());
        return end;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        Long id = result.getID(getUUID());
        // No result for this UUID keeps the old ID.
        if (id != null) {
            vm.putLong("id", id);
        }
    }

    public void remove() throws MTRemoteChangeException {
        getStore().queueAndBlockEdit(new MTRemoveEdgeEdit(workspaceID(), this));
    }

    public void queueRemove(MTRemoteChangeHandler exceptionHandler) {
        MTRemoveEdgeEdit edit = new MTRemoveEdgeEdit(workspaceID(), this);
        // setExceptionHandler ignores null, so without a handler a conflict is thrown from save.
        edit.setExceptionHandler(exceptionHandler);
        getStore().queueEdit(edit);
    }

    /** Removals merge into one call; a conflict goes to every handler, or is thrown without one. */
    static class MTRemoveEdgeEdit implements MTEdit {
        private final long workspaceID;
        private final MTEdgeImpl edge;
        /**
         * Starts with the edge given to the constructor; merge adds the edges of the absorbed
         * edits.
         */
        private final Set<MTEdgeImpl> edges = new HashSet<>();
        private final Set<MTRemoteChangeHandler> exceptionHandlers = new HashSet<>();

        MTRemoveEdgeEdit(long workspaceID, MTEdgeImpl edge) {
            this.workspaceID = workspaceID;
            this.edge = edge;
            edges.add(edge);
        }

        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
            if (exceptionHandler != null) {
                exceptionHandlers.add(exceptionHandler);
            }
        }

        @Override
        public boolean merge(MTEdit other) {
            // Only removals of the same workspace merge; anything else is refused and so stays a
            // separate edit.
            if (!(other instanceof MTRemoveEdgeEdit) || ((MTRemoveEdgeEdit) other).workspaceID != workspaceID) {
                return false;
            }
            edges.addAll(((MTRemoveEdgeEdit) other).edges);
            exceptionHandlers.addAll(((MTRemoveEdgeEdit) other).exceptionHandlers);
            return true;
        }

        @Override
        public void save() throws MTRemoteChangeException {
            List<Long> ids = new ArrayList<>();
            edges.forEach(e -> ids.add(e.getID()));
            try {
                // The service is reached through the first edge, and its language ID is used for
                // the conflict exception of the whole batch.
                edge.service(EdgeService.class).removeEdges(workspaceID, ids);
            } catch (RemoteChangeException ex) {
                MTRemoteChangeException remote = MTSymbolStoreImpl.remoteChange(ex, edge.langID());
                if (exceptionHandlers.isEmpty()) {
                    throw remote;
                }
                // With handlers each one gets the same exception and save returns normally.
                exceptionHandlers.forEach(h -> h.remoteChangeException(remote));
            }
        }

        @Override
        public ValueMap getEditValueMap() {
            // A removal has no edit map; save sends the edge IDs directly.
            return null;
        }
    }
}
