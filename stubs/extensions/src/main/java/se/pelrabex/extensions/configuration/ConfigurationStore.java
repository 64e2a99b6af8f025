// Stand-in for the host application's extension API (se.pelrabex.extensions.configuration).
package se.pelrabex.extensions.configuration;

public interface ConfigurationStore {

    /** Null when there is none of that name. */
    Configuration getConfiguration(String name);

    void addConfiguration(Configuration configuration);
}
