// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRepository;

/** Told of attribute types added, changed and removed in a repository. */
public interface MTAttributeTypeListener extends java.util.EventListener {

    void attributeTypeAdded(MTAttributeType type, MTRepository repository);

    void attributeTypeChanged(MTAttributeType type, MTRepository repository);

    void attributeTypeRemoved(MTAttributeType type, MTRepository repository);
}
