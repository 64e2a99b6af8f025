// Stand-in for the repository server's complete symbol: the symbol with its documents and extension documents.
package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.List;

public class CompleteSymbolResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ValueMap symbol;
    private final List<ValueMap> documents;
    private final List<ValueMap> extensionDocuments;

    public CompleteSymbolResult(ValueMap symbol, List<ValueMap> documents, List<ValueMap> extensionDocuments) {
        this.symbol = symbol;
        this.documents = documents;
        this.extensionDocuments = extensionDocuments;
    }

    public ValueMap getSymbol() {
        return symbol;
    }

    public List<ValueMap> getDocuments() {
        return documents;
    }

    public List<ValueMap> getExtensionDocuments() {
        return extensionDocuments;
    }
}
