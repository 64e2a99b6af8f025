// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRepository;

/** Told of documents added, changed and removed in a repository. */
public interface MTDocumentListener extends java.util.EventListener {

    void documentAdded(MTDocument added, MTRepository repository);

    void documentRemoved(MTDocumentHeader removed, MTRepository repository);

    void documentChanged(DocumentChangeEvent event);
}
