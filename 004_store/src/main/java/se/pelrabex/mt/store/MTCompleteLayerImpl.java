/*
 * A layer tied to a complete model, which it uses both to resolve its layer type and to find the
 * vertices placed on it.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.mt.server.ValueMap;

public class MTCompleteLayerImpl extends MTLayerImpl implements MTCompleteLayer {
    private final MTCompleteModelImpl model;

    MTCompleteLayerImpl(MTStoreImpl store, MTCompleteModelImpl model,
            MTLayerType layerType) {
        super(store, model, layerType);
        this.model = model;
    }

    MTCompleteLayerImpl(MTStoreImpl store, MTCompleteModelImpl model) {
        super(store, model.getID(), model.getType());
        this.model = model;
    }

    MTCompleteLayerImpl(MTStoreImpl store, MTCompleteModelImpl model, 
            ValueMap vm) {
        super(store, vm);
        this.model = model;
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        ValueMap vm = super.getBulkSaveValueMap();
        // Adds the model's UUID and the layer's own UUID to the save map so that the layer can be
        // matched to its model.
        vm.putString("modelUUID", model.getUUID());
        vm.putString("uuid", getUUID());
        return vm;
    }


    @Override
    public MTLayerType getLayerType() {
        // Background layers return their stored type; any other layer resolves the stored type
        // through the model, which returns the model's own layer type object.
        if (isBackgroundLayer()) {
            return (MTLayerType) super.getLayerType();
        } else {
            return model.getLayerType(super.getLayerType());
        }
    }

    public Collection<MTCompleteVertex> getVertices() {
        List<MTCompleteVertex> result = new ArrayList<>();
        // Locks the model while reading its vertices, so changes made under the same lock cannot
        // interleave; the result is a new list, empty when no vertex is on this layer.
        synchronized (model) {
            //Iterate over the vertices in the model
            for (MTCompleteVertex vertex : model.getVertices()) {
                if (vertex.getLayer().equals(this)) {
                    result.add(vertex);
                }
            }
        }
        return result;
    }
}
