package se.pelrabex.mt.store;

import java.awt.Point;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerHeader;
import se.pelrabex.mt.server.ValueMap;

/**
 * Vertex of a complete model: its symbol is a complete symbol, and the bulk save can link it to a
 * model, symbol and layer that are saved in the same run.
 */
public class MTCompleteVertexImpl extends MTVertexImpl implements MTCompleteVertex {

    private final MTCompleteModelImpl model;
    private MTCompleteSymbol symbol;

    /** A new vertex of the symbol, centred on the location. */
    MTCompleteVertexImpl(MTStoreImpl store, String uuid, MTCompleteModelImpl model, MTCompleteSymbol symbol,
            MTLayerHeader layer, Point location) {
        super(store, uuid, model, symbol, layer, location);
        this.model = model;
        this.symbol = symbol;
    }

    /** A stored vertex; the complete symbol wraps the symbol read with it (or the unreadable stand-in). */
    MTCompleteVertexImpl(MTStoreImpl store, MTCompleteModelImpl model, ValueMap vm) {
        super(store, vm, model.getType());
        this.model = model;
        setModel(model);
        MTSymbolImpl read = (MTSymbolImpl) super.getSymbol();
        symbol = vm.containsKey("symbol") ? new MTCompleteSymbolImpl(store, vm.getValueMap("symbol"))
                : new MTCompleteSymbolImpl(store, read.getVariant(), read.getUUID(), "");
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public MTCompleteSymbol getSymbol() {
        return symbol;
    }

    @Override
    public void setSymbol(MTCompleteSymbol symbol) {
        this.symbol = symbol;
        super.setSymbol(symbol);
    }

    /**
     * Adds the model's UUID and the symbol's UUID, and the layer's ID as it is now, since model,
     * symbol and layer may have been saved in the same run or just before.
     */
    @Override
    public ValueMap getBulkSaveValueMap() {
        ValueMap saveMap = super.getBulkSaveValueMap();
        saveMap.putString("modelUUID", model.getUUID());
        saveMap.putString("symbolUUID", symbol.getUUID());
        MTLayerImpl layer = (MTLayerImpl) getLayer();
        saveMap.putLong("fk_layer", layer.isBackgroundLayer() ? null : Long.valueOf(layer.getID()));
        return saveMap;
    }
}
