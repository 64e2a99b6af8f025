// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTSubscriber;

/** Told of subscribers added, changed and removed on the server. */
public interface MTSubscriberListener extends java.util.EventListener {

    void subscriberAdded(MTSubscriber added);

    void subscriberChanged(MTSubscriber subscriber);

    void subscriberRemoved(MTSubscriber removed);
}
