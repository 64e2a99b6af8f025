// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTRepository;

/** Told of document types added and removed in a repository. */
public interface MTDocumentTypeListener extends java.util.EventListener {

    void documentTypeAdded(MTDocumentType added, MTRepository repository);

    void documentTypeRemoved(MTDocumentType removed, MTRepository repository);
}
