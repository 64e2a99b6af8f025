/*
 * Wraps one MTPluginData item as a plugin data structure: the item is the root, getData exposes it
 * as a one-element set through an adapter that forwards each getter to it at call time, and
 * getRelations reports no relations.
 */
package se.pelrabex.mt.queries.storage;

import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.xml.PluginDataStructure;

/**
 * A simple query structure with one root.
 *
 */
public class QueryStructure implements PluginDataStructure {

    /**
     * The item that getRoot returns and that the adapter built in getData reads on every call.
     */
    private final MTPluginData data;

    public QueryStructure(MTPluginData data) {
        this.data = data;
    }

    @Override
    public MTPluginData getRoot() {
        return data;
    }

    @Override
    public Set<MTPluginDataOperations.Data> getData() {
        Set<MTPluginDataOperations.Data> result = new HashSet<>();
        result.add(new MTPluginDataOperations.Data() {

            @Override
            public String getUUID() {
                return data.getUUID();
            }

            @Override
            public String getProviderUUID() {
                return data.getProviderUUID();
            }

            @Override
            public String getKey() {
                return data.getKey();
            }

            @Override
            public byte[] getBinaryContent() {
                return data.getBinaryContent();
            }

            @Override
            public String getTextContent() {
                return data.getTextContent();
            }

            // Forwards the item's own flag rather than reporting true, even though this structure
            // treats the item as its root.
            @Override
            public boolean isRoot() {
                return data.isRoot();
            }

        });
        // Each call builds a new set holding a new adapter.
        return result;
    }

    @Override
    public Set<MTPluginDataOperations.Relation> getRelations() {
        // A new empty set on each call.
        return new HashSet<>(); //no relations
    }

}
