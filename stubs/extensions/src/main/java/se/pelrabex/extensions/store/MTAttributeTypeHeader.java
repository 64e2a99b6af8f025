// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTAttributeTypeHeader extends MTNamedObject {

    String getDataType();

    Date getLastModified();
}
