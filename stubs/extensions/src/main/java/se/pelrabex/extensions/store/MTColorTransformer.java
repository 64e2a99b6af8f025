// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.awt.Color;

public interface MTColorTransformer {

    Type getType();

    Color getBaseColor();

    Color transformColor(Color color);

    enum Type {
        SOLID_COLOR, HSB_TRANSFORMATION
    }
}
