// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

public interface MTModelHeader extends MTDataObject {

    String getTypeID();

    ModelType getType();

    MTModel expand() throws MTAccessException;

    Long restore();

    MTCompleteModel load() throws MTAccessException;
}
