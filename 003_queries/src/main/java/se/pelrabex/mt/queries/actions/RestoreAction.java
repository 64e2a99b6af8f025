/*
 * Lets the user pick removed items from the store's current workspace and restores the ones
 * chosen. performAction looks up the removed items on a SwingWorker background thread. It then
 * builds a RestoreUI on the event thread and shows it in a popup whose OK callback hands the
 * selection to doRestore. doRestore shows a progress indicator tied to a future, runs the restorer
 * on a second worker, completes the future and tells the query support that its result changed.
 * Each nested subclass supplies, for its item type, the lookup, the list panel, the restore call
 * and the test for which query result type it serves.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * An action that lets the user pick removed models or symbols to restore. The removed items are
 * fetched from the current workspace of the store.
 * <p>
 * It opens a RestoreUI to let the user pick items. If the user presses OK the selected items are
 * restored.
 * </p>
 */
public abstract class RestoreAction<T>
        extends AbstractQueryAction<T> {

    /**
     * Store whose current workspace is asked for removed items each time findRestorable runs;
     * subclasses reach it through getStore.
     */
    private final MTStore store;

    /**
     * getResultType returns an Optional, so a query without a result type yields an empty list; a
     * MODEL result adds one Models action over the given values.
     */
    public static List<RestoreAction> getCompatible(MTStore store, Shell shell,
            WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values) {
        List<RestoreAction> result = new ArrayList<>();

        getResultType(support.getQuery()).ifPresent(t -> {
            switch (t) {
                case MODEL:
                    result.add(new Models(store, shell, support, values));
                    break;

                case SYMBOL:
                    break;
            }
        });

        return result;
    }

    /**
     * Private, so only the nested subclasses can extend it; every restore action gets the same
     * trash-clock icon.
     */
    private RestoreAction(MTStore store, Shell shell, String name, MTQueryActionProvider.Support support,
            List<T> values) {
        super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/trash_clock.png")), support,
                values);
        this.store = store;
    }

    /**
     * Per-subclass test of the query result type, used by the public isEnabled.
     */
    abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

    /**
     * Called from doInBackground, off the event thread, so implementations must not touch Swing
     * components.
     */
    abstract List<T> findRestorable();

    abstract RestoreUI<T> createRestoreUI(MTQueryActionProvider.Support support, List<T> values);

    /**
     * The returned consumer also runs on a background thread, inside doRestore's worker.
     */
    abstract Consumer<List<T>> createRestorer(MTRemoteChangeHandler errorHandler);

    abstract Optional<String> getDescription();

    MTStore getStore() {
        return store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    /**
     * Only the query's result type decides this, not the selected values; a query with no result
     * type leaves the action disabled.
     */
    @Override
    public boolean isEnabled() {
        return getResultType(getSupport().getQuery())
                .map(t -> isEnabled(t))
                .orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Lookup and display are split so the store query does not block the event thread while
        // the popup is built.
        new SwingWorker<List<T>, Void>() {
            @Override
            protected List<T> doInBackground() throws Exception {
                return findRestorable();
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread after doInBackground, so get does not block;
                    // if findRestorable threw, get raises ExecutionException and it is rethrown
                    // unchecked.
                    RestoreUI<T> restoreUI = createRestoreUI(getSupport(), get());

                    // The OK callback passes the current selection to doRestore, cancel does
                    // nothing, and restoreUI::isInputValid is the validity check, so OK needs at
                    // least one selected row.
                    getSupport().showPopup(restoreUI, getDescription(),
                            () -> restoreUI.save(selected -> doRestore(selected, errorHandler)),
                            () -> {

                            },
                            restoreUI::isInputValid,
                            invoker, p, true, true);
                }
                catch (
                        ExecutionException
                                | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }
                .execute();

    }

    /**
     * The future f is what ends the progress indicator, so it must be completed on every path
     * through done.
     */
    private void doRestore(List<T> selectedValues, MTRemoteChangeHandler errorHandler) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        getShell().showProgress(f, Babel.getInstance().getString("RestoreAction.restoring"));

        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
                // Wait a little bit before restoring.
                Thread.sleep(250);

                // A fresh restorer is created for each restore and applied to the whole selection
                // in one background run.
                createRestorer(errorHandler).accept(selectedValues);

                return null;
            }

            protected void done() {
                try {
                    // Completing f before get means the progress indicator closes even when the
                    // restore threw and get raises ExecutionException.
                    f.complete(null);
                    get();
                    // Reached only when the restore finished without an exception, so the query
                    // result is refreshed and the restored items can show up again.
                    getSupport().resultUpdated();
                }
                catch (
                        ExecutionException
                                | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
                .execute();
    }

    private static class Symbols
            extends RestoreAction<MTSymbol> {

        public Symbols(MTStore store, Shell shell, MTQueryActionProvider.Support support,
                List<MTSymbol> values) {
            super(store, shell, Babel.getInstance().getString("RestoreAction.symbol.title"), support,
                    values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            return type == QueryBuilderFactory.QueryType.SYMBOL;
        }

        @Override
        public Optional<String> getToolTip() {
            return Optional
                    .of(Babel.getInstance().getString("RestoreAction.symbol.shortDescription"));
        }

        @Override
        List<MTSymbol> findRestorable() {
            List<MTSymbol> symbols = new ArrayList<>();

            getStore().getCurrentWorkspace().findRemovedSymbols()
                    .forEach(symbols::add);

            return symbols;
        }

        @Override
        RestoreUI<MTSymbol> createRestoreUI(MTQueryActionProvider.Support support, List<MTSymbol> values) {
            return new RestoreUI<>(values) {
                @Override
                String getTitle(MTSymbol value) {
                    return value.getTitle();
                }

                @Override
                Icon getIcon(MTSymbol value) {
                    return new HiDpiIcon(URLS.createURL("type-icon:symbol/16/"
                            + value.getVariant().getID()));
                }

                @Override
                void showInfo(MTSymbol value) {
                    getShell().edit(value, null);
                }
            };
        }

        @Override
        Consumer<List<MTSymbol>> createRestorer(MTRemoteChangeHandler errorHandler) {
            return selectedValues -> selectedValues.stream().forEach(MTSymbolHeader::restore);
        }

        @Override
        Optional<String> getDescription() {
            return Optional
                    .of(Babel.getInstance().getString("RestoreAction.symbol.description"));
        }
    }

    /**
     * Restore action for removed models; it serves queries whose result type is MODEL.
     */
    private static class Models
            extends RestoreAction<MTModel> {

        public Models(MTStore store, Shell shell, MTQueryActionProvider.Support support,
                List<MTModel> values) {
            super(store, shell, Babel.getInstance().getString("RestoreAction.model.title"), support,
                    values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            return type == QueryBuilderFactory.QueryType.MODEL;
        }

        @Override
        public Optional<String> getToolTip() {
            return Optional
                    .of(Babel.getInstance().getString("RestoreAction.model.shortDescription"));
        }

        @Override
        List<MTModel> findRestorable() {
            List<MTModel> models = new ArrayList<>();

            // Whatever findRemovedModels yields is copied into a new list, which the worker passes
            // on to createRestoreUI.
            getStore().getCurrentWorkspace().findRemovedModels()
                    .forEach(models::add);

            return models;
        }

        @Override
        RestoreUI<MTModel> createRestoreUI(MTQueryActionProvider.Support support, List<MTModel> values) {
            return new RestoreUI<>(values) {
                @Override
                String getTitle(MTModel value) {
                    return value.getTitle();
                }

                @Override
                Icon getIcon(MTModel value) {
                    // The icon URL ends in the model's type ID, so a model with type ID "x" gets
                    // "type-icon:model/16/x".
                    return new HiDpiIcon(URLS.createURL("type-icon:model/16/"
                            + value.getTypeID()));
                }

                @Override
                void showInfo(MTModel value) {
                    // Runs on a double-click in the list and opens the model in the shell editor
                    // with a null second argument.
                    getShell().edit(value, null);
                }
            };
        }

        @Override
        Consumer<List<MTModel>> createRestorer(MTRemoteChangeHandler errorHandler) {
            // Restores each selected model one by one, in list order; an empty selection restores
            // nothing.
            return selectedValues -> selectedValues.stream().forEach(MTModelHeader::restore);
        }

        @Override
        Optional<String> getDescription() {
            return Optional.of(Babel.getInstance().getString("RestoreAction.model.description"));
        }

    }
}
