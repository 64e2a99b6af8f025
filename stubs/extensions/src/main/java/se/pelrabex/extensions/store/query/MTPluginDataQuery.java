// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

/** Query for plugin data. */
public interface MTPluginDataQuery extends MTQuery {

    MTPluginDataQuery selectAll();

    /** Keeps the selection to the data of the provider with that UUID. */
    MTPluginDataQuery withProvider(String providerUUID);
}
