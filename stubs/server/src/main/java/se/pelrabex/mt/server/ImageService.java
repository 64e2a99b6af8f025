// Stand-in for the repository server's image service.
package se.pelrabex.mt.server;

import java.util.List;

public interface ImageService {

    List<ValueMap> getImages(List<Long> ids);

    Long saveImage(ValueMap image);

    void removeImages(List<Long> ids);
}
