// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public class MTRevisionException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
