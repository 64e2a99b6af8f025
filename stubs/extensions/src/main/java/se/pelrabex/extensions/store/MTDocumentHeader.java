// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Date;

public interface MTDocumentHeader extends MTNamedObject {

    String getPrefix();

    Date getCreated();

    Date getLastModified();

    void remove();

    String getContent();

    URL getIcon();
}
