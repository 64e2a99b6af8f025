// Stand-in for the host application's extension API (se.pelrabex.extensions.type).
package se.pelrabex.extensions.type;

import java.util.List;

/** Adds model, symbol and edge types to the host. */
public interface ModelExtension {

    List<ModelType> getModelTypes();

    List<SymbolType> getSymbolTypes();

    List<EdgeType> getEdgeTypes();
}
