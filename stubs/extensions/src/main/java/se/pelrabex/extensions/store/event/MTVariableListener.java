// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTVariable;

/** Told of variables added, changed and removed in a repository. */
public interface MTVariableListener extends java.util.EventListener {

    void variableAdded(MTVariable added, MTRepository repository);

    void variableChanged(MTVariable changed, MTRepository repository);

    void variableRemoved(MTVariable removed, MTRepository repository);
}
