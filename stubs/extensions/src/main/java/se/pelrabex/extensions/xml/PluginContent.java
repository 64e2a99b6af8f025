// Stand-in for the host application's extension API (se.pelrabex.extensions.xml).
package se.pelrabex.extensions.xml;

import se.pelrabex.extensions.store.MTPluginData;

/** A kind of plugin data content. */
public interface PluginContent<T extends PluginDataStructure> {

    T createPluginStructure(MTPluginData data);
}
