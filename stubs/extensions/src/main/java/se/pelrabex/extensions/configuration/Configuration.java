// Stand-in for the host application's extension API (se.pelrabex.extensions.configuration).
package se.pelrabex.extensions.configuration;

/** Named values kept by a ConfigurationStore. */
public interface Configuration {

    Object get(String key);

    void put(String key, Object value);

    String getConfigurationName();
}
