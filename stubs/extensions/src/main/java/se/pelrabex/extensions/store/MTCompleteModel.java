// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.awt.Point;
import java.util.Collection;

import se.pelrabex.extensions.documents.Document;

public interface MTCompleteModel extends MTModel {

    Collection<MTCompleteVertex> getVertices();

    Collection<MTCompleteSymbol> getSymbols();

    Collection<MTCompleteLayer> getLayers();

    MTCompleteVertex addSymbol(MTSymbol symbol, Point location);

    void insertEdge(MTCompleteEdge edge);

    Collection<Document.DocumentID> getConnectedDocumentIDs();

    void connectDocument(Document doc);
}
