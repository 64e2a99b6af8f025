/*
 * An edge that belongs to a complete in-memory model and keeps that model as a back reference next
 * to the superclass state. New edges get an empty title and a 75 by 20 label box in each current
 * language, while loaded edges come from a ValueMap whose id is non-zero. copy builds a fresh
 * ValueMap from this edge's own map, with the mutable parts copied, creates a new edge from it,
 * inserts it into the target model and marks it as new. Removing the edge detaches it from its
 * model first, and only reaches the superclass removal when that model had been saved.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.xml.BorderParser;

public class MTCompleteEdgeImpl extends MTEdgeImpl implements MTCompleteEdge {
    /**
     * Set by the constructors or setModel, and cleared by remove and queueRemove.
     */
    private MTCompleteModelImpl model;

    /**
     * Used by copy; it does not set the model field itself.
     */
    private MTCompleteEdgeImpl(MTStoreImpl store, ValueMap vm,
            ModelType containedIn) {
        super(store, vm, containedIn);
    }

    MTCompleteEdgeImpl(MTStoreImpl store, String uuid, MTCompleteModelImpl model,
            MTVertexHeader from, MTVertexHeader to, EdgeType type, EdgeRouter router,
            List<Point> controlPoints) {
        super(store, uuid, model, from, to, type, router, controlPoints);
        for (MTLanguage lang : getStore().getCurrentLanguages()) {
            setTitle(lang, "");
            // The label is anchored at the first control point, or at the origin if there are
            // none; a first point of (120, 40) gives label bounds (120, 40, 75, 20) in every
            // language.
            Point p = controlPoints.isEmpty() ? new Point(0, 0) : 
                controlPoints.get(0);
            setLabelBounds(lang, new Rectangle(p.x, p.y, 75, 20));
        }
        this.model = model;
    }
    
    MTCompleteEdgeImpl(MTStoreImpl store, MTCompleteModelImpl model, ValueMap vm) {
        super(store, vm, model.getType());
        this.model = model;
        // An id of 0 marks an unsaved edge, so only edges loaded from storage may come through
        // here.
        if (vm.getLong("id") == 0) {
            throw new IllegalArgumentException("Cannot use this constructor "
                    + "for new edges");
        }
    }
    
        
    @Override
    public ValueMap getBulkSaveValueMap() {
        ValueMap saveMap = super.getBulkSaveValueMap();
        // Adds the owning model's ID and UUID so that a bulk save can link the edge to its model.
        saveMap.putLong("modelID", getModel().getID());
        saveMap.putString("modelUUID", getModel().getUUID());
        return saveMap;
    }

    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public MTCompleteVertexImpl getFrom() {
        return (MTCompleteVertexImpl) super.getFrom();
    }

    @Override
    public MTCompleteVertexImpl getTo() {
        return (MTCompleteVertexImpl) super.getTo();
    }

    @Override
    public void remove() throws MTAccessException, MTRemoteChangeException{
        // Whether the model is saved is read before the edge is detached, and model must still be
        // set; for an unsaved model the edge is only taken out of memory.
        boolean persistedModel = model.getID() != 0L;
        model.removeEdge(this);
        model = null;
        if (persistedModel) {
            super.remove();
        }
    }

    @Override
    public void queueRemove(MTRemoteChangeHandler exceptionHandler) {
        boolean persistedModel = model.getID() != 0L;
        model.removeEdge(this);
        model = null;
        if (persistedModel) {
            super.queueRemove(exceptionHandler);
        }
    }

    public MTCompleteEdge copy(MTCompleteModel model, 
            MTCompleteVertex f, MTCompleteVertex t) {
        return copy(model, f, t, false);
    }

    public MTCompleteEdge copy(MTCompleteModel model, 
            MTCompleteVertex f, MTCompleteVertex t, 
            boolean keepIdentity) throws IllegalArgumentException, 
            NullPointerException {
        // All three type checks run before any state is built, so a rejected call leaves both
        // models unchanged.
        if (!(model instanceof MTCompleteModelImpl)) {
            throw new IllegalArgumentException(
                    "Cannot copy to a model implemented by someone else");
        }
        if (!(f instanceof MTCompleteVertexImpl)) {
            throw new IllegalArgumentException(
                    "Cannot copy with a from vertex implemented by someone else");
        }
        if (!(t instanceof MTCompleteVertexImpl)) {
            throw new IllegalArgumentException(
                    "Cannot copy with a to vertex implemented by someone else");
        }
        ValueMap thisValueMap = toValueMap();
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "EdgeEntity");
        vm.setLastSeenDate(new Date());
        MTCompleteVertexImpl from = (MTCompleteVertexImpl) f;
        MTCompleteVertexImpl to = (MTCompleteVertexImpl) t;

        // The source's breakdown model UUIDs are copied into both keys, each as its own new list.
        vm.putList("breakdownModelUUIDs", new ArrayList<>(thisValueMap.
                getList("breakdownModelUUIDs")));
        vm.putList("newBreakdownModelUUIDs", new ArrayList<>(thisValueMap.
                getList("breakdownModelUUIDs")));
        // Each point is copied, so moving the copy's control points does not move this edge's
        // points.
        List controlPoints = new ArrayList();
        for (Point p : getControlPoints()) {
            controlPoints.add(new Point(p));
        }
        vm.putList("controlPoints", controlPoints);
        vm.putString("edgeType", getTypeID());
        vm.putLong("fromSymbol", getFromSymbolID());
        vm.putValueMap("fromVertex", from.toValueMap());

        vm.putBoolean("hideArrows", isHideArrows());
        // An id of 0 marks the copy as unsaved.
        vm.putLong("id", 0L);

        Map<Long, Rectangle> labelBounds = new HashMap<>();
        // Label bounds are keyed by language ID, and each rectangle is copied for the same reason
        // as the control points.
        Map boundsMap = thisValueMap.getMap("labelBounds");
        for (Object o : boundsMap.keySet()) {
            Rectangle bounds = (Rectangle) boundsMap.get(o);
            labelBounds.put((Long) o, new Rectangle(bounds));
        }
        vm.putMap("labelBounds", labelBounds);
        vm.putInteger("labelColorRGB", 
                thisValueMap.getInteger("labelColorRGB"));
        vm.putString("labelFontName", 
                thisValueMap.getString("labelFontName"));
        vm.putInteger("labelFontSize", 
                thisValueMap.getInteger("labelFontSize"));
        vm.putInteger("labelFontStyle", 
                thisValueMap.getInteger("labelFontStyle"));
       
        HashMap<Long, Map> newLangMap = new HashMap<>();
        // The inner title maps are copied one level deep, so editing the copy's titles leaves this
        // edge's titles unchanged.
        Map<Long, Map> langMap = toValueMap().getMap("languageMap");
        for (Map.Entry<Long, Map> entry : langMap.entrySet()) {
            newLangMap.put(entry.getKey(), new HashMap<Long, String>(
                    entry.getValue()));
        }
        vm.putMap("languageMap", newLangMap);

        // Uses the target model's ID, not the ID of this edge's model.
        vm.putLong("modelID", model.getID());
        vm.putLong("repositoryID", 
                thisValueMap.getLong("repositoryID"));
        vm.putLong("toSymbol", getToSymbolID());
        vm.putValueMap("toVertex", to.toValueMap());
        if (thisValueMap.getMap("userData") != null) {
            Map<String, String> userData = 
                    new HashMap<>(thisValueMap.getMap("userData"));
            vm.putMap("userData", userData);
        } else {
            vm.putMap("userData", null);
        }
        // With keepIdentity the copy keeps this edge's uuid, path and edited flag; otherwise it
        // gets a random UUID and no path or edited entry.
        if (keepIdentity) {
            vm.putString("uuid", thisValueMap.getString("uuid"));
        } else {
            vm.putString("uuid", UUID.randomUUID().toString());
        }
        vm.putString("routerID", this.getRouterID());
        vm.putBoolean("rotateLabel", isLabelAlongLine());
        if (keepIdentity) {
            vm.putString("path", thisValueMap.getString("path"));
            vm.putBoolean("edited", thisValueMap.getBoolean("edited"));
        }
        // The stroke is written only when both the stroke and its color are set.
        if (stroke != null && strokeColor != null) {
            vm.putString("stroke",
                BorderParser.toString(stroke, strokeColor));
        }
        MTCompleteEdgeImpl copy = new MTCompleteEdgeImpl(getStore(), vm, 
                model.getType());
        // The copy's endpoints are set to the vertex objects passed in, the ones the caller holds
        // in the target model.
        copy.setFrom(from);
        copy.setTo(to);

        model.insertEdge(copy);
        // treatAsNew is called after the edge has been inserted into the target model.
        copy.treatAsNew();
        return copy;
    }

    void setModel(MTCompleteModelImpl model) throws IllegalArgumentException{
        // Setting the same model again, by equals, or setting one when none is held is allowed;
        // moving the edge to a different model throws.
        if (this.model != null && !this.model.equals(model)) {
            throw new IllegalArgumentException("Already part of a different model.");
        }
        this.model = model;
        super.setModel(model);
    }

    boolean setCompleteVertices(Collection<MTCompleteVertexImpl> 
            completeVertices) {
        // The UUIDs are read through the superclass getters because the overrides cast to
        // MTCompleteVertexImpl, and the current endpoints may not be complete vertices yet.
        String toUUID = super.getTo() == null ? null : super.getTo().getUUID();
        String fromUUID = super.getFrom() == null ? null : super.getFrom().getUUID();
        boolean updatedTo = false;
        boolean updatedFrom = false;
        // One vertex can match both endpoints when the edge loops back to it; if a UUID appears
        // twice, the last match wins.
        for (MTCompleteVertexImpl v : completeVertices) {
            if (v.getUUID().equals(toUUID)) {
                super.setTo(v);
                updatedTo = true;
            }
            if (v.getUUID().equals(fromUUID)) {
                super.setFrom(v);
                updatedFrom = true;
            }
        }
        // A null UUID never matches, so a missing endpoint and a vertex absent from the collection
        // both log a warning; the method returns true only when both endpoints were replaced.
        if (!updatedTo) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                    "Failed to update the to vertex in the edge, vertex "
                    + "with uuid " + toUUID + " was not in the collection");
        }
        if (!updatedFrom) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                    "Failed to update the from vertex in the edge, vertex "
                    + "with uuid " + fromUUID + " was not in the collection");
        }
        return updatedFrom && updatedTo;
    }
}
