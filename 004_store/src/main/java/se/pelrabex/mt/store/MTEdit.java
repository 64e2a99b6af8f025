package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.server.ValueMap;

/**
 * A pending save that the store's edit queue runs. Queued edits are offered to the edit before
 * them in queue order, which absorbs those it can.
 */
public interface MTEdit {

    /** Takes the other edit's changes into this one; false when the two cannot be combined. */
    boolean merge(MTEdit other);

    /** Sends the changes; a conflict goes to the exception handler, or is thrown without one. */
    void save() throws MTRemoteChangeException;

    void setExceptionHandler(MTRemoteChangeHandler exceptionHandler);

    /** The changes to send. */
    ValueMap getEditValueMap();
}
