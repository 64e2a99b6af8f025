// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public class MTConnectException extends MTAccessException {

    private static final long serialVersionUID = 1L;

    public MTConnectException(Throwable cause) {
        super("No connection to the repository", cause);
    }
}
