// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.awt.Rectangle;

public interface MTCompleteVertex extends MTVertex {

    MTCompleteSymbol getSymbol();

    void setSymbol(MTCompleteSymbol symbol);

    MTCompleteModel getModel();

    MTLayerHeader getLayer();

    void setBounds(Rectangle bounds);

    void queueSave(MTRemoteChangeHandler errorHandler);
}
