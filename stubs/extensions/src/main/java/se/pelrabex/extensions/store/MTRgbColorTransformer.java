// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.awt.Color;

public interface MTRgbColorTransformer extends MTColorTransformer {

    Color getColor();
}
