// Stand-in for the host application's extension API (se.pelrabex.extensions.store.event).
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/** Told of models added, changed and removed and of their revisions. */
public interface MTModelStoreListener {

    void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repository);

    /** Only the UUID and type remain of a removed model. */
    void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository);

    void modelChanged(MTModelHeader model, ModelChangeEvent event);

    void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository);
}
