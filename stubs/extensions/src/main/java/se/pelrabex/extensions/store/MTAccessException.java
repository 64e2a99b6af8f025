// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public class MTAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MTAccessException(String message) {
        super(message);
    }

    public MTAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public MTAccessException(Throwable cause) {
        super(cause);
    }
}
