// Stand-in for the host application's extension API (se.pelrabex.extensions.xml).
package se.pelrabex.extensions.xml;

import java.util.Set;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;

/** Plugin data with a root, as exported and imported. */
public interface PluginDataStructure {

    MTPluginData getRoot();

    Set<MTPluginDataOperations.Data> getData();

    Set<MTPluginDataOperations.Relation> getRelations();
}
