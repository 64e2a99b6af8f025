// Stand-in for the host application's extension API (se.pelrabex.extensions.configuration).
package se.pelrabex.extensions.configuration;

/** Settings of the application on this computer. */
public interface ApplicationSettings {

    boolean isInternationalFont();

    /** Null when none is set. */
    String getDefaultLocalUsername();
}
