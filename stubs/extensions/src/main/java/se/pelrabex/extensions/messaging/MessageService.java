// Stand-in for the host application's extension API (se.pelrabex.extensions.messaging).
package se.pelrabex.extensions.messaging;

import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTUserHeader;

/** Messages between the users connected to a server, on named channels. */
public interface MessageService {

    /** The other users connected now. */
    List<MTUserHeader> getUsers();

    MTUserHeader me();

    void publish(String channelID, Map<String, String> message);

    void subscribe(String channelID, MessageListener listener);

    void unsubscribe(String channelID, MessageListener listener);

    void addMessageServiceListener(MessageServiceListener listener);

    void removeMessageServiceListener(MessageServiceListener listener);
}
