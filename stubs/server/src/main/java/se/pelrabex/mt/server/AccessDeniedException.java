// Stand-in for the repository server's error for a call the user may not make.
package se.pelrabex.mt.server;

public class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String message) {
        super(message);
    }
}
