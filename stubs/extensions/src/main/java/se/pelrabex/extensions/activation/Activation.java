// Stand-in for the host application's extension API (se.pelrabex.extensions.activation).
package se.pelrabex.extensions.activation;

/** The activated user of the application. */
public interface Activation {

    String getUsername();

    String getFirstName();

    String getLastName();

    String getEmail();
}
