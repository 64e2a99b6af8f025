// Stand-in for the host application's extension API (se.pelrabex.extensions.messaging).
package se.pelrabex.extensions.messaging;

public interface MessageListener {

    void onMessage(Message message);
}
