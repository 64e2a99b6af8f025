// Stand-in for the host application's extension API (se.pelrabex.extensions.type).
package se.pelrabex.extensions.type;

import java.util.List;

/** Model types together with the symbol and edge types their models may hold. */
public interface ModelFamily extends Type {

    List<ModelType> getModelTypes();

    List<SymbolType> getSymbolTypes();

    List<EdgeType> getEdgeTypes();

    boolean addModelType(ModelType modelType);

    boolean removeModelType(ModelType modelType);

    boolean addSymbolType(SymbolType symbolType);

    boolean removeSymbolType(SymbolType symbolType);

    boolean addEdgeType(EdgeType edgeType);

    boolean removeEdgeType(EdgeType edgeType);
}
