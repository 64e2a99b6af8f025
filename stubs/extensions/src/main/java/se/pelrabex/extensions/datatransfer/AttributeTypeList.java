// Stand-in for the host application's extension API (se.pelrabex.extensions.datatransfer).
package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.store.MTAttributeType;

/** Attribute types dragged or copied within the application. */
public class AttributeTypeList extends ArrayList<MTAttributeType> {

    private static final DataFlavor FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + AttributeTypeList.class.getName(), "Attribute types");

    public AttributeTypeList(Collection<? extends MTAttributeType> values) {
        super(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }
}
