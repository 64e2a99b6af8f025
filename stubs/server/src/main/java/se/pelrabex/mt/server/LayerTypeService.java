// Stand-in for the repository server's layer type service.
package se.pelrabex.mt.server;

import java.util.List;

public interface LayerTypeService {

    /** Full "LayerTypeEntity" maps in the order of the IDs. */
    List<ValueMap> getLayerTypes(List<Long> ids);

    Long saveLayerType(ValueMap layerType);

    void removeLayerTypes(List<Long> ids);
}
