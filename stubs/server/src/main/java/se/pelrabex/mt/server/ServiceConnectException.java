// Stand-in for the repository server's error for a failed connection to the server.
package se.pelrabex.mt.server;

public class ServiceConnectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceConnectException(String message) {
        super(message);
    }

    public ServiceConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
