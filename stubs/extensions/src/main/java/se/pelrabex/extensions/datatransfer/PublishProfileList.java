// Stand-in for the host application's extension API (se.pelrabex.extensions.datatransfer).
package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.publish.MutablePublishProfile;

/** Publish profiles dragged or copied within the application. */
public class PublishProfileList extends ArrayList<MutablePublishProfile> {

    private static final DataFlavor FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=" + PublishProfileList.class.getName(), "Publish profiles");

    public PublishProfileList(Collection<? extends MutablePublishProfile> values) {
        super(values);
    }

    public static DataFlavor getFlavor() {
        return FLAVOR;
    }
}
