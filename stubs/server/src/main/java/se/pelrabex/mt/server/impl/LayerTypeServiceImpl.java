// Stand-in for the repository server's layer type service.
package se.pelrabex.mt.server.impl;

import java.util.List;

import se.pelrabex.mt.server.LayerTypeService;
import se.pelrabex.mt.server.ValueMap;

class LayerTypeServiceImpl extends Base implements LayerTypeService {

    LayerTypeServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getLayerTypes(List<Long> ids) {
        return Table.LAYER_TYPE.load(db, ids);
    }

    @Override
    public Long saveLayerType(ValueMap vm) {
        return save(Table.LAYER_TYPE, vm);
    }

    @Override
    public void removeLayerTypes(List<Long> ids) {
        Table.LAYER_TYPE.remove(db, ids);
    }
}
