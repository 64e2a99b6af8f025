// Stand-in for the repository server's image service.
package se.pelrabex.mt.server.impl;

import java.util.List;

import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.ValueMap;

class ImageServiceImpl extends Base implements ImageService {

    ImageServiceImpl(Session session) {
        super(session);
    }

    @Override
    public List<ValueMap> getImages(List<Long> ids) {
        return Table.IMAGE.load(db, ids);
    }

    @Override
    public Long saveImage(ValueMap vm) {
        return save(Table.IMAGE, vm);
    }

    @Override
    public void removeImages(List<Long> ids) {
        Table.IMAGE.remove(db, ids);
    }
}
