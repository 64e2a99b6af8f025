// Stand-in for the host application's extension API (se.pelrabex.extensions.datatransfer).
package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.store.MTDocumentType;

/** Document types dragged or copied within the application. */
public class DocumentTypeList extends ArrayList<MTDocumentType> {

    private static final DataFlavor FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + DocumentTypeList.class.getName(), "Document types");

    public DocumentTypeList(Collection<? extends MTDocumentType> values) {
        super(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }
}
