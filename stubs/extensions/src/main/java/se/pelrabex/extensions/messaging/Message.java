// Stand-in for the host application's extension API (se.pelrabex.extensions.messaging).
package se.pelrabex.extensions.messaging;

import se.pelrabex.extensions.store.MTUserHeader;

/** A message received on a channel of the MessageService. */
public interface Message {

    /** Null for a message from the server. */
    MTUserHeader getSender();

    /** The value of the key "default.value". */
    String getDefaultValue();

    String getValue(String key);
}
