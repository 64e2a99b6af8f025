// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.awt.image.BufferedImage;

public interface MTImage {

    Long getID();

    String getUUID();

    BufferedImage getImageData();

    byte[] getImageDataAsBytes();

    void setImageData(BufferedImage image);

    String getName();

    void setName(String name);

    void save();

    void remove();
}
