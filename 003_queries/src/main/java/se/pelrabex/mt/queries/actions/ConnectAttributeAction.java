/*
 * Offers a query-result action that connects the selected attribute types to symbol types or to
 * models, or disconnects them. getCompatible creates the action only for users with the
 * MANAGE_FIELDS privilege and only when the query yields ATTRIBUTE_TYPE results. performAction
 * opens a MultiUpdateUI popup over the selected attribute types and the candidate types, backed by
 * a model built in createModel. On confirm, save asks for confirmation when anything was
 * deselected. The model's persist stores the changed attribute types on a SwingWorker, then ends
 * the progress display and reports the saved values back to the support.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ConnectAttributeAction<T>
    extends AbstractQueryAction<MTAttributeType> {

  /**
   * Candidate types shown in the popup: a SymbolType means that symbol type, and any other Type
   * stands for the single "models" connection.
   */
  private final List<Type> types;

  public static List<ConnectAttributeAction> getCompatible(final MTStore store,
      final Shell shell,
      final WidgetFactory widgetFactory,
      final MTQueryActionProvider.Support support,
      final List<Type> types,
      final List values) {
    List<ConnectAttributeAction> result = new ArrayList<>();
    // Without MANAGE_FIELDS the list stays empty, so no action is offered.
    if (store.getCurrentUser().hasPrivileges(
        new MTUserHeader.RepositoryPrivilege[]{
            MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS})) {
      // An empty Optional or any result type other than ATTRIBUTE_TYPE also leaves the list empty.
      getResultType(support.getQuery()).ifPresent(type -> {
        switch (type) {
          case ATTRIBUTE_TYPE:
            result.add(new ConnectAttributeAction(shell, support, types,
                values));
            break;
          default:
            break;
        }
      });
    }
    return result;
  }

  private ConnectAttributeAction(final Shell shell,
      final MTQueryActionProvider.Support support,
      final List<Type> types,
      final List<MTAttributeType> values) {
    super(shell,
        Babel.getInstance().getString("ConnectAttributeAction.title"),
        new HiDpiIcon(URLS.createURL("icon:t24/plug.png")), support, values);
    this.types = types;

  }

  @Override
  public Optional<String> getToolTip() {
    // The tooltip and isEnabled both depend only on whether anything is selected.
    if (getValues().isEmpty()) {
      return Optional.of(
          Babel.getInstance().getString("AbstractQueryAction.noSelection"));
    } else {
      return Optional.of(
          Babel.getInstance()
              .getString("ConnectAttributeAction.description"));
    }
  }

  @Override
  public boolean isEnabled() {
    return !getValues().isEmpty();
  }

  @Override
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.HIGH;
  }

  @Override
  public void performAction(final Component invoker, final Point p,
      final MTRemoteChangeHandler errorHandler) {

    MultiUpdateUI<MTAttributeType, Type> ui = new MultiUpdateUI<>(getValues(),
        types, createModel(errorHandler), Optional.empty());

    // The first callback saves on confirm, the second does nothing, and ui::isInputValid is passed
    // as the validity check.
    getSupport().showPopup(ui, getToolTip(), () -> save(ui), () -> {
    }, ui::isInputValid, invoker, p, false);

  }

  private void save(final MultiUpdateUI<MTAttributeType, Type> ui) {
    // Deselecting removes existing connections, so the user must confirm. Any answer other than
    // OPTION_REMOVE discards every change, additions included.
    if (ui.hasDeselected()) {
      int result = RemoveDialog.showDialog(null,
              Babel.getInstance()
                      .getString("ConnectAttributeAction.removeConnectionTypeTitle"),
              Babel.getInstance()
                      .getString("ConnectAttributeAction.removeConnectionType"),
              false);
      if (result == RemoveDialog.OPTION_REMOVE) {
        ui.save();
      }
    } else {
      ui.save();
    }
  }

  private MultiUpdateUI.MultiUpdateModel<MTAttributeType, Type> createModel(
      final MTRemoteChangeHandler errorHandler) {
    return new MultiUpdateUI.MultiUpdateModel<MTAttributeType, Type>() {
      @Override
      public String getValueTitle(final Type value) {
        // Every non-symbol type shares the one "models" title, matching how isSet, set and unset
        // treat it.
        if (value instanceof ModelType) {
          return Babel.getInstance().getString("ConnectAttributeAction.models");
        } else {
          return value.getName();
        }
      }

      @Override
      public Icon getValueIcon(final Type value) {
        // The icon path uses the ID of the first variant, so a symbol type with no variants makes
        // get(0) throw.
        if (value instanceof SymbolType symbolType) {
          return new HiDpiIcon(URLS.createURL(
              "icon:symbol/24/" + ((SymbolVariant) symbolType.getVariants()
                  .get(0))
                  .getID()));
        } else {
          return new HiDpiIcon(
              URLS.createURL("icon:t24/document_empty_landscape.png"));
        }
      }

      @Override
      public boolean isSet(final MTAttributeType target, final Type value) {
        // For non-symbol values only the models connection is checked, whichever Type instance was
        // passed.
        if (value instanceof SymbolType symbolType) {
          return target.getConnectedSymbolTypes().containsKey(symbolType);
        } else {
          return target.isConnectedToModels();
        }
      }

      @Override
      public boolean set(final MTAttributeType target, final Type value) {
        // Returns true only when the connection actually changed. For example, setting an already
        // connected symbol type returns false and calls nothing.
        if (!isSet(target, value)) {
          if (value instanceof SymbolType symbolType) {
            target.connectToSymbolType(symbolType);
          } else {
            target.connectToModels();
          }
          return true;
        }
        return false;
      }

      @Override
      public boolean unset(final MTAttributeType target, final Type value) {
        // Mirrors set: it removes only an existing connection and reports whether it did.
        if (isSet(target, value)) {
          if (value instanceof SymbolType symbolType) {
            target.removeFromSymbolType(symbolType);
          } else {
            target.removeFromModels();
          }
          return true;
        }
        return false;
      }

      @Override
      public void persist(final Collection<MTAttributeType> updatedTargets) {
        // This future drives the progress display and is completed in done().
        final CompletableFuture<Void> f = new CompletableFuture<>();
        getShell().showProgress(f,
                Babel.getInstance().getString("ConnectAttributeAction.updating")
        );
        new SwingWorker<List<Object>, Void>() {

          @Override
          protected List<Object> doInBackground() throws Exception {
            Thread.sleep(250);
            List<Object> updated = new ArrayList<>();
            // Targets are saved one at a time. An exception from save stops the loop, and get() in
            // done rethrows it wrapped in an ExecutionException.
            updatedTargets.stream().forEach(value -> {
              value.save();
              updated.add(value);
            });
            return updated;
          }

          @Override
          protected void done() {
            try {
              // The future is completed before get(), so the progress display ends even when
              // saving failed. A failure is then rethrown unchecked, and valuesUpdated is skipped.
              f.complete(null);
              getSupport().valuesUpdated((List) get());
            } catch (ExecutionException | InterruptedException ex) {
              throw new RuntimeException(ex);
            }
          }

        }.execute();
      }
    };
  }

}
