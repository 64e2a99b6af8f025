// Stand-in for the host application's extension API (se.pelrabex.extensions.datatransfer).
package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.store.MTTimestamp;

/** Timestamps dragged or copied within the application. */
public class TimestampList extends ArrayList<MTTimestamp> {

    private static final DataFlavor FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TimestampList.class.getName(), "Timestamps");

    public TimestampList(Collection<? extends MTTimestamp> values) {
        super(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }
}
