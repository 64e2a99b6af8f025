// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTDocument;

/** A change to a document. */
public interface DocumentChangeEvent {

    /** The changed document. */
    MTDocument getSource();
}
