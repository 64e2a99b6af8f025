/*
 * Adapts Swing drag-and-drop and clipboard copy to caller-supplied functions, so the handler holds
 * no query logic of its own. On drag start it asks the transferable supplier for content. When an
 * exporter is also supplied, it wraps that content so a drop target can request it as a file list
 * as well, and the file is written on demand into a fresh temporary directory. Clipboard copy
 * skips the transferable and places plain text from the text supplier. Import checks and imports
 * are passed straight to the two functions.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import se.pelrabex.mt.tools.file.FileUtil;

/**
 * <code>TransferHandler</code> for handling drag and drop of query contents between applications.
 * 
 */
public class QueryTransferHandler extends TransferHandler {

  /**
   * Asked on each drag start; an empty result means there is nothing to drag.
   */
  private final Supplier<Optional<Transferable>> transferableSupplier;
  private final Supplier<Icon> iconSupplier;
  /**
   * Queried each time a transferable is built; when present, its consumer writes the export to the
   * path it receives.
   */
  private final Supplier<Optional<Consumer<Path>>> exporterSupplier;
  private final Function<TransferSupport, Boolean> canImportFunction;
  private final Function<TransferSupport, Boolean> importFunction;
  /**
   * Queried on every clipboard copy; an empty result leaves the clipboard untouched.
   */
  private final Supplier<Optional<String>> exportTextSupplier;

  public QueryTransferHandler(Supplier<Optional<Transferable>> transferableSupplier, Supplier<Icon> iconSupplier,
          Function<TransferHandler.TransferSupport, Boolean> canImportFunction,
          Function<TransferHandler.TransferSupport, Boolean> importFunction, Supplier<Optional<Consumer<Path>>> exporterSupplier,
          Supplier<Optional<String>> exportTextSupplier) {
    super();
    this.transferableSupplier = transferableSupplier;
    this.iconSupplier = iconSupplier;
    this.canImportFunction = canImportFunction;
    this.importFunction = importFunction;
    this.exporterSupplier = exporterSupplier;
    this.exportTextSupplier = exportTextSupplier;
  }

  @Override
  public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
    // The component and action are ignored, and no owner is registered with the clipboard.
    exportTextSupplier.get().ifPresent(text -> {
      clip.setContents(new StringSelection(text), null);
    });
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    // Returning null tells Swing not to start a transfer, which is what happens when the supplier
    // yields empty.
    return this.transferableSupplier.get().map(this::withExportSupport).orElse(null);
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Only copying is offered, so a drop never asks this component to remove its data.
    return COPY;
  }

  @Override
  public Icon getVisualRepresentation(Transferable t) {
    return this.iconSupplier.get();
  }

  @Override
  public boolean canImport(TransferSupport support) {
    return this.canImportFunction.apply(support);
  }

  @Override
  public boolean importData(TransferSupport support) {
    return this.importFunction.apply(support);
  }

  /**
   * Without an exporter the delegate is returned unchanged; otherwise its flavors are copied into
   * a new list, so adding the file list flavor leaves the delegate's own array alone.
   */
  private Transferable withExportSupport(Transferable delegate) {
    return exporterSupplier.get().map(exporter -> {
      // add exportable file support to existing flavors
      List<DataFlavor> flavors = new ArrayList<>(Arrays.asList(delegate.getTransferDataFlavors()));
      flavors.add(DataFlavor.javaFileListFlavor);
      Transferable transferable = new Transferable() {
        @Override
        public DataFlavor[] getTransferDataFlavors() {
          return flavors.toArray(new DataFlavor[0]);
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
          return flavors.contains(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
          // Matched by identity against the shared constant, so only that instance triggers an
          // export; every other flavor object is passed to the delegate.
          if (flavor == DataFlavor.javaFileListFlavor) {
            // Each request creates its own directory, so repeated requests write separate files
            // instead of overwriting one.
            Path location = Files.createTempDirectory("query-export");
            Path exportFile = location.resolve("selection.bmt");
            CountDownLatch latch = new CountDownLatch(1);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The exporter runs on a single-use thread while the caller blocks until it ends; the
            // finally block counts the latch down even when the exporter throws.
            Future<?> export = executor.submit(() -> {
              try {
                exporter.accept(exportFile);
              } finally {
                // release the waiting thread
                latch.countDown();
              }
            });
            // Shutdown lets the executor's thread end after this one task instead of staying
            // alive.
            executor.shutdown();

            // wait for export task to complete
            try {
              latch.await();
              // Any exception thrown by the exporter surfaces here as an ExecutionException and is
              // rethrown as an IOException with the original cause.
              export.get();
              // return as file list and remove on exit
              FileUtil.deltreeOnExit(location.toFile());
              // The result is a one-element list holding the exported file.
              return Arrays.asList(exportFile.toFile());
            } catch (InterruptedException ex) {
              // An interrupted wait yields an empty file list instead of an error.
              return new ArrayList<File>();
            } catch (ExecutionException ex) {
              throw new IOException(ex.getCause());
            }
          }
          return delegate.getTransferData(flavor);
        }
      };
      return transferable;
    }).orElse(delegate);
  }
}
