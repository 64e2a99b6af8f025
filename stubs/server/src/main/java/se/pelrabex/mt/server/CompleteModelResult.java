// Stand-in for the repository server's complete model: the model's ValueMap with the diagram content it holds.
package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.List;

public class CompleteModelResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ValueMap model;
    private final List<ValueMap> layers;
    private final List<ValueMap> vertices;
    private final List<ValueMap> edges;
    private final List<ValueMap> extensionDocuments;

    public CompleteModelResult(ValueMap model, List<ValueMap> layers, List<ValueMap> vertices, List<ValueMap> edges,
            List<ValueMap> extensionDocuments) {
        this.model = model;
        this.layers = layers;
        this.vertices = vertices;
        this.edges = edges;
        this.extensionDocuments = extensionDocuments;
    }

    public ValueMap getModel() {
        return model;
    }

    /** The layers other than the background layer. */
    public List<ValueMap> getLayers() {
        return layers;
    }

    /** Full vertex maps, each with its symbol. */
    public List<ValueMap> getVertices() {
        return vertices;
    }

    public List<ValueMap> getEdges() {
        return edges;
    }

    public List<ValueMap> getExtensionDocuments() {
        return extensionDocuments;
    }
}
