// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTCompleteEdge extends MTEdge {

    MTCompleteVertex getFrom();

    MTCompleteVertex getTo();

    void remove() throws MTAccessException, MTRemoteChangeException;

    void queueRemove(MTRemoteChangeHandler exceptionHandler);
}
