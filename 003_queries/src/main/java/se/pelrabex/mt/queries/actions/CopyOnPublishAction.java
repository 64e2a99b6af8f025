/*
 * Adds a query-result action that turns the copy-on-publish flag on or off for the selected
 * documents the current user may write. getCompatible creates the action only when the query's
 * result type is DOCUMENT, and the constructor keeps only writable documents as its values.
 * performAction opens a two-choice SingleUpdateUI popup. Confirming it passes the chosen flag to
 * setCopyOnPublish, which saves the changed documents on a SwingWorker thread while the shell
 * shows progress, then reports the saved documents back through the support object.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class CopyOnPublishAction extends AbstractQueryAction<MTDocument> {
  
  private final MTStore store;
  
  /**
   * Returns an empty list when getResultType is empty or is not DOCUMENT, so callers can add the
   * result without checking it. The raw values list is passed on to the constructor without a
   * check.
   */
  public static List<CopyOnPublishAction> getCompatible(MTStore store , 
          Shell shell , 
          WidgetFactory widgetFactory , 
          MTQueryActionProvider.Support support , 
          List values) {
    
    List<CopyOnPublishAction> result = new ArrayList<>();
    
    getResultType(support.getQuery()).ifPresent(type -> {
      switch (type) {
        case DOCUMENT:
          result.add(new CopyOnPublishAction(store, shell, support, values));
          break;
        default:
      }
    });
    
    return result;
  }
  
  private CopyOnPublishAction(MTStore store , Shell shell , MTQueryActionProvider.Support support , List<MTDocument> values) {
    // The canUserWrite filter runs once here, so getValues holds only the documents the current
    // user could write when the action was built.
    super(shell,
            Babel.getInstance().getString("CopyOnPublishAction.title"),
            new HiDpiIcon(URLS.createURL("icon:t24/earth_data.png")),
            support,
            values.stream().filter(m -> m.canUserWrite(store.getCurrentUser())).collect(Collectors.toList()));
    this.store = store;
  }
  
  @Override
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.LOW;
  }
  
  @Override
  public String getName() {
    return Babel.getInstance().getString("CopyOnPublishAction.title");
  }
  
  @Override
  public Icon getIcon() {
    return new HiDpiIcon(URLS.createURL("icon:t24/earth_data.png"));
  }
  
  @Override
  public Optional<String> getToolTip() {
    // An empty value list can also mean that every selected document was read-only and was dropped
    // by the constructor's filter.
    if (getValues().isEmpty()) {
      return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
    }
    return Optional.of(Babel.getInstance().getString("CopyOnPublishAction.description"));
  }
  
  @Override
  public boolean isEnabled() {
    // An empty result type gives false. Otherwise the action needs at least one writable value and
    // the DOCUMENT type.
    return getResultType(getSupport().getQuery()).
            map(type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.DOCUMENT).
            orElse(false);
  }
  
  @Override
  public void performAction(Component invoker , Point p , MTRemoteChangeHandler errorHandler) {
    
    // The choices are false and then true. The no-selection text is the same "off" text that false
    // shows.
    SingleUpdateUI<Boolean> ui = new SingleUpdateUI<Boolean>(Arrays.asList(new Boolean[]{false , true}),
            Optional.empty() ,
            false ,
            Optional.empty() ) {
              @Override
              String getNoSelectionText() {
                return Babel.getInstance().getString("CopyOnPublishAction.off");
              }
              
              @Override
              String getValueText(Boolean value) {
                if (value) {
                  return Babel.getInstance().getString("CopyOnPublishAction.on");
                }
                return Babel.getInstance().getString("CopyOnPublishAction.off");
              }
              
              @Override
              Icon getValueIcon(Boolean value) {
                return new HiDpiIcon(URLS.createURL("icon:t16/"
                        + (value ? "check.png" : "delete.png")));
              }
            };
    // The cancel callback does nothing. ui::isInputValid is the check that allows confirmation,
    // and confirming saves the chosen value for every current value.
    getSupport().showPopup(ui,
            getToolTip(),
            () -> ui.save(value -> setCopyOnPublish(getValues(), value.get())),
            () -> {
            },
            ui::isInputValid ,
            invoker,
            p ,
            true);
  }
  
  private void setCopyOnPublish(List<MTDocument> documents , boolean copyOnPublish) {
    // The shell watches f for progress. done completes f whether or not the background work
    // succeeded.
    CompletableFuture<Void> f = new CompletableFuture<>();
    getShell().showProgress(f, Babel.getInstance().getString("CopyOnPublishAction.updating"));
    new SwingWorker<List<Object>, Void>() {
      @Override
      protected List<Object> doInBackground() throws Exception {
        // The worker waits 250 ms before it touches any document.
        Thread.sleep(250);
        List<Object> updated = new ArrayList<>();
        documents.stream().forEach(doc -> {
          // Documents already in the target state are neither saved nor reported. For example,
          // setting true on three documents where two are already true saves and returns only one.
          if (copyOnPublish != doc.isCopyOnPublish()) {
            try {
              doc.setCopyOnPublish(copyOnPublish);
              doc.save();
              updated.add(doc);
            } catch (MTAccessException ex) {
              Logger.getLogger(getClass().getName()).
                      log(Level.WARNING, null, ex);
              // The flag differed before the change, so negating it restores the old in-memory
              // value. The document is left out of updated, and the loop goes on to the next one.
              doc.setCopyOnPublish(!copyOnPublish);
              getSupport().showError(Babel.getInstance().getString("MergeAction.permissionsFailed"));
            }
          }
        });
        return updated;
      }
      
      @Override
      protected void done() {
        // f completes before get(), so progress ends even when the background work threw. In that
        // case get() rethrows, the error is wrapped, and valuesUpdated is not called.
        try {
          f.complete(null);
          getSupport().valuesUpdated(get());
        } catch (ExecutionException | InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }
    }.execute();
  }
}
