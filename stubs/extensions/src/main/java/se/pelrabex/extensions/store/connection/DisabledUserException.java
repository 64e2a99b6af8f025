// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

/** The user's account on the server is disabled. */
public class DisabledUserException extends Exception {
}
