// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.util.EventListener;

public interface DocumentSourceListener extends EventListener {

    void documentAdded(Document document);

    void documentRemoved(Document document);

    void documentChanged(Document document);
}
