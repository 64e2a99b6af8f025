package se.pelrabex.mt.store;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayer;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ValueMap;

/**
 * A layer of a model ("LayerEntity": id, uuid, repositoryID, modelID, layerTypeID,
 * layerTypeUUID). Every model also has a background layer, which is never stored: a vertex on it
 * has no layer key.
 */
public class MTLayerImpl extends AbstractMTImpl implements MTLayer, BulkSaveable {

    private final ValueMap vm;
    private final boolean background;
    private final MTLayerTypeHeader layerType;

    /** The background layer of a model. */
    MTLayerImpl(MTStoreImpl store, long modelID, ModelType modelType) {
        super(store);
        background = true;
        vm = new ValueMap(ValueMap.Type.FULL, "LayerEntity");
        vm.putLong("id", 0L);
        vm.putLong("modelID", modelID);
        layerType = new BackgroundLayerType(modelType);
    }

    /** A stored layer; its type is known by ID and UUID only. */
    MTLayerImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        background = false;
        this.vm = vm;
        layerType = new MTLayerTypeHeader() {
            @Override
            public long getID() {
                return vm.getLong("layerTypeID") == null ? 0 : vm.getLong("layerTypeID");
            }

            @Override
            public String getUUID() {
                return vm.getString("layerTypeUUID");
            }

            @Override
            public String getTitle() {
                return "";
            }
        };
    }

    /** A new layer of the given type in the model. */
    MTLayerImpl(MTStoreImpl store, MTCompleteModelImpl model, MTLayerType type) {
        super(store);
        background = false;
        layerType = type;
        vm = new ValueMap(ValueMap.Type.FULL, "LayerEntity");
        vm.putLong("id", 0L);
        vm.putString("uuid", UUID.randomUUID().toString());
        vm.putLong("repositoryID", repoID());
        vm.putLong("modelID", model.getID());
        vm.putLong("layerTypeID", type.getID());
        vm.putString("layerTypeUUID", type.getUUID());
    }

    public boolean isBackgroundLayer() {
        return background;
    }

    ValueMap toValueMap() {
        return vm;
    }

    @Override
    public long getID() {
        return vm.getLong("id") == null ? 0 : vm.getLong("id");
    }

    public String getUUID() {
        return vm.getString("uuid");
    }

    /** The background layer's type is a whole layer type; other layers give what the layer stores of theirs. */
    public MTLayerTypeHeader getLayerType() {
        return layerType;
    }

    /** All background layers are equal; other layers are equal by UUID. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MTLayerImpl)) {
            return false;
        }
        MTLayerImpl other = (MTLayerImpl) obj;
        return background ? other.background : !other.background && Objects.equals(getUUID(), other.getUUID());
    }

    @Override
    public int hashCode() {
        return background ? 0 : Objects.hashCode(getUUID());
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        return vm.clone();
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        Long id = result.getID(getUUID());
        if (id != null) {
            vm.putLong("id", id);
        }
    }

    /** The type of a model type's background layer: below all other layers and not stored. */
    private static final class BackgroundLayerType implements MTLayerType {

        private final ModelType modelType;

        BackgroundLayerType(ModelType modelType) {
            this.modelType = modelType;
        }

        @Override
        public long getID() {
            return 0;
        }

        @Override
        public String getUUID() {
            return null;
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public ModelType getModelType() {
            return modelType;
        }

        @Override
        public int getZOrder() {
            return Integer.MIN_VALUE;
        }

        @Override
        public URL getIconURL() {
            return null;
        }

        @Override
        public String getTitle(MTLanguageHeader language) {
            return "";
        }

        @Override
        public void setTitle(String title) {
            throw new UnsupportedOperationException("The background layer type has no title");
        }

        @Override
        public void setTitle(MTLanguageHeader language, String title) {
            setTitle(title);
        }

        @Override
        public boolean isTranslated(MTLanguageHeader language) {
            return true;
        }

        @Override
        public void setTranslated(MTLanguageHeader language, boolean translated) {
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("The background layer type is not stored");
        }

        @Override
        public void save() {
            remove();
        }
    }
}
