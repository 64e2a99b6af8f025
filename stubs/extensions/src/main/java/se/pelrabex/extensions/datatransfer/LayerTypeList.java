// Stand-in for the host application's extension API (se.pelrabex.extensions.datatransfer).
package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.store.MTLayerType;

/** Layer types dragged or copied within the application. */
public class LayerTypeList extends ArrayList<MTLayerType> {

    private static final DataFlavor FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + LayerTypeList.class.getName(), "Layer types");

    public LayerTypeList(Collection<? extends MTLayerType> values) {
        super(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }
}
