// Stand-in for the host application's extension API (se.pelrabex.extensions.messaging).
package se.pelrabex.extensions.messaging;

import se.pelrabex.extensions.store.MTUserHeader;

public interface MessageServiceListener {

    void userAdded(MTUserHeader user);

    void userRemoved(MTUserHeader user);

    void serviceClosing();
}
