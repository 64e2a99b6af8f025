// Stand-in for the host application's extension API (se.pelrabex.extensions.datatransfer).
package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.store.MTColorScheme;

/** Color schemes dragged or copied within the application. */
public class ColorSchemeList extends ArrayList<MTColorScheme> {

    private static final DataFlavor FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + ColorSchemeList.class.getName(), "Color schemes");

    public ColorSchemeList(Collection<? extends MTColorScheme> values) {
        super(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }
}
