// Stand-in for the host application's configuration store (ConfigurationStore): named configurations kept in memory.
package se.pelrabex.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.configuration.ConfigurationStore;

public class HostConfigurationStore implements ConfigurationStore {

    private final Map<String, Configuration> configurations = new ConcurrentHashMap<>();

    @Override
    public Configuration getConfiguration(String name) {
        return configurations.get(name);
    }

    @Override
    public void addConfiguration(Configuration configuration) {
        configurations.put(configuration.getConfigurationName(), configuration);
    }
}
