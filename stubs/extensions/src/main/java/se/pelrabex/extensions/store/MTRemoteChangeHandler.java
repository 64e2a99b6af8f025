// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface MTRemoteChangeHandler {

    /** Called when a save failed because someone else changed or locked the object. */
    void remoteChangeException(MTRemoteChangeException ex);

    /** Called for any other failure; logs it unless a handler does more. */
    default void unknownError(Throwable t) {
        Logger.getLogger(MTRemoteChangeHandler.class.getName()).log(Level.SEVERE, null, t);
    }
}
