/*
 * Adds an action that sets one chosen icon image on every selected document the current user may
 * write. It is built only for the DOCUMENT result type. performAction opens a UIImageChooser over
 * the current repository's document images, and confirming passes the chosen image URL to setIcon.
 * setIcon saves each document whose icon differs on a SwingWorker thread, restores the old icon on
 * any document whose save raises MTAccessException, and reports the saved documents to the support
 * object once the shell's progress future completes.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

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
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentIconAction extends AbstractQueryAction<MTDocument> {
  
  private final MTStore store;
  
  /**
   * Produces one action for the DOCUMENT result type and nothing for any other type or when no
   * type is known.
   */
  public static List<DocumentIconAction> getCompatible(MTStore store , 
          Shell shell , 
          WidgetFactory widgetFactory , 
          MTQueryActionProvider.Support support , 
          List values) {
    
    List<DocumentIconAction> result = new ArrayList<>();
    
    getResultType(support.getQuery()).ifPresent(type -> {
      switch (type) {
        case DOCUMENT:
          result.add(new DocumentIconAction(store, shell, support, values));
          break;
        default:
      }
    });
    
    return result;
  }
  
  private DocumentIconAction(MTStore store , Shell shell , MTQueryActionProvider.Support support , List<MTDocument> values) {
    // Only documents the current user can write at construction time become the action's values.
    super(shell, 
            Babel.getInstance().getString("DocumentIconAction.title"),
            new HiDpiIcon(URLS.createURL("icon:t24/photo_landscape.png")),
            support , 
            values.stream().filter(m -> m.canUserWrite(store.getCurrentUser())).collect(Collectors.toList()));
    this.store = store;
  }

  @Override
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.LOW;
  }

  @Override
  public Optional<String> getToolTip() {
    // The no-selection text also covers a selection made up only of read-only documents.
    if (getValues().isEmpty()) {
      return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
    }
    return Optional.of(Babel.getInstance().getString("DocumentIconAction.description"));
  }
  
  @Override
  public boolean isEnabled() {
    // False when the result type is unknown. Otherwise the action needs a DOCUMENT type and at
    // least one writable value.
    return getResultType(getSupport().getQuery()).
            map(type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.DOCUMENT).
            orElse(false);
  }
  
  @Override
  public void performAction(Component invoker , Point p , MTRemoteChangeHandler errorHandler) {
    // onCancel and onHide do nothing, so closing the chooser without confirming leaves every
    // document unchanged.
    UIImageChooser chooser = new UIImageChooser(store.getCurrentRepository(), 16, null, UIImageChooser.ImageTag.DOCUMENTS) {
      @Override
      protected void onConfirm() {
        // The values are read at confirm time and paired with the image URL the chooser currently
        // has selected.
        DocumentIconAction.this.setIcon(DocumentIconAction.this.getValues(), getSelectedImage());
      }
      
      @Override
      protected void onCancel() {
        
      }
      
      @Override
      protected void onHide() {
        
      }
    };
    // The chooser opens at the point's coordinates, relative to the invoking component.
    chooser.show(invoker, p.x, p.y);
  }
  
  private void setIcon(List<MTDocument> documents , URL iconUrl) {
    CompletableFuture<Void> f = new CompletableFuture<>();
    getShell().showProgress(f, Babel.getInstance().getString("DocumentIconAction.updating"));
    new SwingWorker<List<Object>, Void>() {
      @Override
      protected List<Object> doInBackground() throws Exception {
        Thread.sleep(250);
        List<Object> updated = new ArrayList<>();
        documents.stream().forEach(doc -> {
          // iconUrl must be non-null, since equals is called on it. A document with no icon
          // compares unequal, so it is updated. A document already showing the chosen icon is
          // skipped and not reported.
          if (!iconUrl.equals(doc.getIcon())) {
            // The previous icon is kept so that a failed save can put it back.
            URL oldIcon = doc.getIcon();
            try {
              doc.setIcon(iconUrl);
              doc.save();
              updated.add(doc);
            } catch (MTAccessException ex) {
              Logger.getLogger(getClass().getName()).
                      log(Level.WARNING, null, ex);
              // Undoes the in-memory change after a failed save. The document is left out of
              // updated, and the loop continues.
              doc.setIcon(oldIcon);
              getSupport().showError(Babel.getInstance().getString("MergeAction.permissionsFailed"));
            }
          }
        });
        return updated;
      }

      @Override
      protected void done() {
        // Completing f ends the progress display before get(), so a background failure still
        // clears progress and then surfaces as a RuntimeException.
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
