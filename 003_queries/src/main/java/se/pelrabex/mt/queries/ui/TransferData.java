/*
 * Reads every flavor offered by a transfer when constructed and keeps the results, so later
 * lookups never touch the transferable again. Any failure to read a flavor aborts construction
 * with an unchecked exception that wraps the cause.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.TransferHandler;

public class TransferData {

  private final List<DataFlavor> dataFlavors;
  private final Map<DataFlavor, Object> dataFlavorObjectMap = new HashMap<>();

  public TransferData(TransferHandler.TransferSupport transferSupport) {
    dataFlavors = Arrays.asList(transferSupport.getDataFlavors());

    for (DataFlavor dataFlavor : dataFlavors) {
      try {
        dataFlavorObjectMap.put(dataFlavor, transferSupport.getTransferable().getTransferData(dataFlavor));
      } catch (UnsupportedFlavorException e) {
        throw new RuntimeException(e);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
    // Answers from the flavor list captured at construction, not from the live transfer.
    return dataFlavors.contains(dataFlavor);
  }

  public Object getData(DataFlavor dataFlavor) {
    // Returns null for a flavor that was not offered.
    return dataFlavorObjectMap.get(dataFlavor);
  }
}
