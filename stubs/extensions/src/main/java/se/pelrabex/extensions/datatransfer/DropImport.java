// Stand-in for the host application's extension API (se.pelrabex.extensions.datatransfer).
package se.pelrabex.extensions.datatransfer;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.util.concurrent.Future;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * Imports data dropped onto a model, edge, vertex or symbol, or onto no target (contextless).
 * importData is called only after canImport said yes; its future tells whether anything changed.
 */
public interface DropImport {

    boolean canImport(DataFlavor flavor, MTCompleteModel dropTarget, Point dropLocation);

    boolean canImport(DataFlavor flavor, MTCompleteEdge dropTarget, Point dropLocation);

    boolean canImport(DataFlavor flavor, MTCompleteVertex dropTarget, Point dropLocation);

    boolean canImport(DataFlavor flavor, MTCompleteSymbol dropTarget, Point dropLocation);

    boolean canImportContextless(DataFlavor flavor);

    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteModel dropTarget, Point dropLocation,
            MTRemoteChangeHandler errorHandler);

    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteEdge dropTarget, Point dropLocation,
            MTRemoteChangeHandler errorHandler);

    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteVertex dropTarget, Point dropLocation,
            MTRemoteChangeHandler errorHandler);

    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteSymbol dropTarget, Point dropLocation,
            MTRemoteChangeHandler errorHandler);

    Future<Boolean> importData(Object data, DataFlavor flavor);
}
