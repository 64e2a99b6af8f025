// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;

/** Told of lists added, changed and removed in a repository. */
public interface MTListListener extends java.util.EventListener {

    void listAdded(MTList list, MTRepository repository);

    void listChanged(MTList list, ListChangeEvent event);

    void listRemoved(MTList list, MTRepository repository);
}
