/*
 * Adds an action that hands a set of documents to FindDuplicateUI and then applies the groupings
 * it resolves. getCompatible creates the action only for the DOCUMENT result type. getValues
 * widens to every writable result document when nothing is selected. Confirming the popup passes
 * the resolved map to doMerge, which calls the workspace's replaceDocuments once per entry on a
 * SwingWorker thread and then asks the support object to refresh the whole result.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentFindDuplicatesAction extends AbstractQueryAction<MTDocument> {

  private final MTStore store;
  
  /**
   * Yields one action for the DOCUMENT result type and an empty list otherwise, including when the
   * type is absent.
   */
  public static List<DocumentFindDuplicatesAction> getCompatible(MTStore store,
          Shell shell,
          WidgetFactory widgetFactory,
          MTQueryActionProvider.Support support,
          List values) {
    List<DocumentFindDuplicatesAction> result = new ArrayList<>();
    getResultType(support.getQuery()).ifPresent(type -> {
      switch (type) {
        case DOCUMENT:
          result.add(new DocumentFindDuplicatesAction(store, shell, support, values));
          break;
        default:
      }
    });
    
    return result;
  }

  /**
   * The selected values are filtered once, down to documents the current user may write.
   */
  private DocumentFindDuplicatesAction(MTStore store , Shell shell , MTQueryActionProvider.Support support , List<MTDocument> values) {
    super(shell, 
            Babel.getInstance().getString("DocumentFindDuplicatesAction.title"), 
            new HiDpiIcon(URLS.createURL("icon:t24/documents_exchange.png")),
            support , 
            values.stream().filter(m -> m.canUserWrite(store.getCurrentUser())).collect(Collectors.toList()) );
    this.store = store;
  }
  
  /**
   * With nothing selected, the action works on every document in the result that the current user
   * may write, filtered the way the constructor filters the selection.
   */
  @Override
  protected List<MTDocument> getValues() {
    if (getSupport().isEmptySelection()) {
      // Each item is cast to MTDocument, so any other item type would throw a ClassCastException.
      // The list is rebuilt on every call, so the check runs against the current result and user
      // each time.
      return (List) getSupport().getAllValues().stream().filter(m -> ((MTDocument) m).canUserWrite(store.getCurrentUser())).collect(Collectors.toList());
    }
    return super.getValues();
  }

  @Override
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.NORMAL;
  }
  
  @Override
  public Optional<String> getToolTip() {
    // An empty list here means that neither the selection nor the whole result holds a writable
    // document, so the no-results text is used.
    if (getValues().isEmpty()) {
      return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noResults"));
    }
    return Optional.of(Babel.getInstance().getString("DocumentFindDuplicatesAction.description").replace("<br>", " "));
  }
  
  @Override
  public boolean isEnabled() {
    // Unlike its sibling actions, this one does not check the result type here. It depends only on
    // there being writable values.
    return !getValues().isEmpty();
  }
  
  @Override
  public void performAction(Component invoker , Point p , MTRemoteChangeHandler errorHandler) {
    // The values are read once, when the popup opens, and the dialog works on that snapshot.
    FindDuplicateUI ui = new FindDuplicateUI(store, getValues());
    getSupport().showPopup(ui, 
            Optional.empty(), 
            () -> {
              // The validity check always returns true, so confirming always merges whatever map
              // the dialog has resolved, even an empty one.
              doMerge(ui.getResolvedDuplicates());
            }, 
            () -> {},
            () -> true,
            invoker, p, true);
  }
  
  private void doMerge(Map<MTDocumentHeader, List<MTDocumentHeader>> resolvedDuplicates) {
    CompletableFuture<Void> f = new CompletableFuture<>();
    // The progress text reuses the search-replace "replacing" string.
    getShell().showProgress(f, Babel.getInstance().getString("SearchReplaceAction.replacing"));
    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        Thread.sleep(250);
        // For each entry, the value list is replaced by the key header. An MTRemoteChangeException
        // is wrapped and stops the loop, entries already processed stay replaced, and the failure
        // reaches done as an ExecutionException.
        resolvedDuplicates.entrySet().stream().forEach(entry -> {
          try {
            store.getCurrentWorkspace().replaceDocuments(entry.getValue(), entry.getKey());
          } catch (MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
          }
        });
        return null;
      }
      
      @Override
      protected void done() {
        // f completes first, so progress ends even when the work failed. get() then rethrows any
        // background failure before resultUpdated refreshes the entire result instead of single
        // values.
        try {
          f.complete(null);
          get();
          getSupport().resultUpdated();
        } catch (ExecutionException | InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }
    }.execute();
  }

}
