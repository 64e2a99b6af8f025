// Stand-in for the host application's extension API (se.pelrabex.extensions.datatransfer).
package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.store.MTEntityProperty;

/** Entity properties dragged or copied within the application. */
public class EntityPropertyList extends ArrayList<MTEntityProperty> {

    private static final DataFlavor FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + EntityPropertyList.class.getName(), "Entity properties");

    public EntityPropertyList(Collection<? extends MTEntityProperty> values) {
        super(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }
}
