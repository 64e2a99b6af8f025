// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

/** The messaging with the server could not be opened. */
public class MessageServiceException extends Exception {
}
