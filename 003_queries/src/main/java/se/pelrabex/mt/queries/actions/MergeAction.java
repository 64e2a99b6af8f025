/*
 * Offers a high-priority merge action for query results that are symbols or document types,
 * folding every other listed value into one value the user picks. getCompatible builds the
 * subclass that matches the query's result type, and isEnabled requires that type plus more than
 * one value. performAction shows a MergeUI popup; on save, the chosen value and the rest go to
 * doMerge. doMerge shows progress and, on a SwingWorker background thread, runs
 * resolveLockedValues and then the subclass's merger, refreshing the query result when the merger
 * returns true. Symbols may first ask the user how to treat revision-locked symbols, while
 * document types pass straight through.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/** The action to perform symbol/document type merge
 * @param <T> the type of the merged values
 */
public abstract class MergeAction<T> extends AbstractQueryAction<T> {

    /**
     * Shared with the nested subclasses through getStore, since the field is private to this
     * class.
     */
    private final MTStore store;

    /**
     * Returns a list with at most one action: empty when the query has no result type or a type
     * other than SYMBOL or DOCUMENT_TYPE. The raw values list is handed on unchecked, so its
     * elements must already be of the matching type.
     */
    public static List<MergeAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values, boolean canEditApproved) {
        List<MergeAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case SYMBOL:
                    result.add(new Symbols(store, shell, support, values, canEditApproved));
                    break;
                case DOCUMENT_TYPE:
                    result.add(new DocumentTypes(store, shell, support, values));
                    break;
            }
        });
        return result;
    }

    /**
     * Private, so only the nested subclasses can extend this class; every merge action gets the
     * same merge icon.
     */
    private MergeAction(MTStore store, Shell shell, String name, MTQueryActionProvider.Support support, List<T> values) {
        super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/arrow_merge.png")), support, values);
        this.store = store;
    }

    abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

    abstract MergeUI<T> createMergeUI(MTQueryActionProvider.Support support, List<T> values);

    abstract BiFunction<T, List<T>, Boolean> createMerger(MTRemoteChangeHandler errorHandler);

    abstract Optional<String> getDescription();

    /**
     * Called on the background thread in doMerge, so implementations may block while waiting for
     * the event thread. Whatever pair it returns goes straight to the merger, with no check for an
     * empty list.
     */
    abstract ValuePair<T> resolveLockedValues(T selected, List<T> values, Component invoker, Point location) throws InterruptedException, InvocationTargetException;

    /**
     * The merge target and the values to fold into it, after any lock handling has replaced or
     * removed entries.
     */
    private record ValuePair<T>(T selected, List<T> values) {

    }

    MTStore getStore() {
        return store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.HIGH;
    }

    @Override
    public boolean isEnabled() {
        // True only when the subclass accepts the query type and at least two values are listed.
        // For example, two symbols in a symbol query give true, one symbol gives false, and a
        // query with no result type gives false.
        return (boolean) getResultType(getSupport().getQuery()).map(type -> isEnabled(type) && getValues().size() > 1).orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point location, MTRemoteChangeHandler errorHandler) {
        // Copies the untyped values into a fresh typed list, so the popup works on its own list.
        List<T> typedValues = new ArrayList<>();
        getValues().stream().forEach(value -> typedValues.add(value));
        MergeUI<T> mergeUI = createMergeUI(getSupport(), typedValues);

        // The save callback runs the merge, the cancel callback does nothing, and isInputValid
        // reports whether a value is selected.
        getSupport().showPopup(
                mergeUI,
                getDescription(),
                () -> mergeUI.save((selected, others) -> {
                    // save removes the selected value from the copy, so others is empty when the
                    // selection was the only entry; nothing is merged then.
                    if (!others.isEmpty()) {
                        doMerge(selected, others, errorHandler, invoker, location);
                    }
                }),
                () -> {},
                mergeUI::isInputValid,
                invoker,
                location,
                true,
                true
        );
    }

    private void doMerge(T selectedValue, List<T> otherValues, MTRemoteChangeHandler errorHandler, Component invoker, Point location) {
        // Completed in done before the result is read, so the progress display closes even when
        // the background work failed.
        CompletableFuture<Void> progress = new CompletableFuture<>();
        getShell().showProgress(progress, Babel.getInstance().getString("MergeAction.merging"));
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws InterruptedException, InvocationTargetException {
                // Runs off the event thread, which lets Symbols block on invokeAndWait while its
                // lock popup is open.
                ValuePair<T> newValues = resolveLockedValues(selectedValue, otherValues, invoker, location);
                T selected = newValues.selected;
                List<T> resolvedValues = newValues.values;
                return createMerger(errorHandler).apply(selected, resolvedValues);
            }

            @Override
            protected void done() {
                try {
                    progress.complete(null);
                    // get rethrows a background failure as ExecutionException; its cause is
                    // rethrown on the event thread wrapped in a RuntimeException.
                    if (get()) {
                        getSupport().resultUpdated();
                    }
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex.getCause());
                }
            }
        }.execute();
    }

    private static class Symbols extends MergeAction<MTSymbol> {

        /**
         * Kept alongside the parent's private store, because resolveLockedValues needs both store
         * and shell for the revision popup.
         */
        private final MTStore store;
        private final Shell shell;

        /**
         * Mutable: once resolveLockedValues clears it for an older or unknown server version, it
         * stays false for later merges by this instance.
         */
        private boolean canEditApproved;

        public Symbols(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSymbol> values, boolean _canEditApproved) {
            super(store, shell, Babel.getInstance().getString("MergeAction.title"), support, values);
            this.store = store;
            this.shell = shell;
            canEditApproved = _canEditApproved;
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            return type == QueryBuilderFactory.QueryType.SYMBOL;
        }

        @Override
        public Optional<String> getToolTip() {
            // The text depends on whether fewer than two values are listed, the same count that
            // isEnabled checks.
            if (getValues().size() < 2) {
                return Optional.of(Babel.getInstance().getString("MergeAction.tooltip"));
            } else {
                return Optional.of(Babel.getInstance().getString("MergeAction.shortDescription"));
            }
        }

        @Override
        MergeUI<MTSymbol> createMergeUI(MTQueryActionProvider.Support support, List<MTSymbol> values) {
            return new MergeUI<MTSymbol>(values) {

                @Override
                String getTitle(MTSymbol value) {
                    return value.getTitle();
                }

                @Override
                Icon getIcon(MTSymbol value) {
                    // The icon is looked up by the symbol variant's ID.
                    return new HiDpiIcon(URLS.createURL("type-icon:symbol/16/" + value.getVariant().getID()));
                }

                @Override
                void showInfo(MTSymbol value) {
                    getShell().edit(value, null);
                }
            };
        }

        @Override
        ValuePair<MTSymbol> resolveLockedValues(MTSymbol selected, List<MTSymbol> values, Component invoker, Point location) throws InterruptedException, InvocationTargetException {
            // Works on a copy, so removals and additions leave the caller's list untouched.
            List<MTSymbol> newValues = new ArrayList<>(values);
            Set<MTSymbol> lockedSymbols = values
                    .stream()
                    .filter(MTDataObject::isRevisionLocked)
                    .collect(Collectors.toSet());
            if (!lockedSymbols.isEmpty()) {
                // When no operation map is returned, the locked symbols stay in the list
                // unchanged.
                Optional<Map<MTRevisionOperation, MTSymbol>> opMap = DefaultQueryActions.getRevisionOperationMap(lockedSymbols);
                if (opMap.isPresent()) {
                    ServerVersion serverVersion = store.getServer().getVersion();
                    ServerVersion minServerVersion = new ServerVersion(5, 4, 18);
                    // An unknown server version, or one below 5.4.18 such as 5.4.17, disables
                    // editing of approved symbols in the popup.
                    if (serverVersion == null || serverVersion.compareTo(minServerVersion) < 0) {
                        canEditApproved = false;
                    }
                    UIRevisionTransitionPopup.Symbols lockedItems = new UIRevisionTransitionPopup.Symbols(opMap.get(), lockedSymbols, shell, store, false);
                    AtomicReference<UIRevisionTransitionPopup.Option> pickedOption = new AtomicReference<>();
                    // invokeAndWait blocks this background thread until the popup code on the
                    // event thread has stored the user's choice; the AtomicReference carries it
                    // back across threads.
                    SwingUtilities.invokeAndWait(() -> {
                        // Let the user choose how to handle the revision locked symbols.
                        UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(shell.getShellFrame(), lockedItems, canEditApproved, false, false);
                        ui.show(invoker, location.x, location.y);
                        pickedOption.set(ui.getUserOption());
                    });
                    switch (pickedOption.get()) {
                        case SKIP_APPROVED -> {
                            // Drops every locked symbol from the values to merge; the target is
                            // not in this list, so it is kept even if it is locked.
                            newValues.removeAll(lockedSymbols);
                        }
                        case CREATE_NEW_VERSIONS -> {
                            // The locked symbols are replaced by the new symbols from the popup,
                            // and the unlocked values stay. For example, picking B as target with
                            // A and C as the others, where only C is locked, leaves A and what
                            // getNewSymbols returns.
                            newValues.removeAll(lockedSymbols);
                            newValues.addAll(lockedItems.getNewSymbols().stream().toList());
                            // If a cascaded new version has the same UUID as the target, that new
                            // version becomes the target.
                            for (MTSymbol newSelected : lockedItems.getCascadingNewSymbols()) {
                                if (newSelected.getUUID().equals(selected.getUUID())) {
                                    selected = newSelected;
                                    break;
                                }
                            }
                        }
                        case CANCEL -> {
                            // Cancelling leaves nothing to merge, yet the empty list still reaches
                            // the merger.
                            newValues = Collections.emptyList();
                        }
                    }
                }
            }
            return new ValuePair<>(selected, newValues);
        }

        @Override
        BiFunction<MTSymbol, List<MTSymbol>, Boolean> createMerger(MTRemoteChangeHandler errorHandler) {
            return (selectedValue, otherValues) -> {
                // Each symbol is added as a header, because replaceSymbols takes headers for the
                // values being replaced.
                Collection<MTSymbolHeader> asHeaders = new ArrayList<>();
                otherValues.forEach(asHeaders::add);
                try {
                    // Folds the other symbols into the selected one in the current workspace.
                    getStore().getCurrentWorkspace().replaceSymbols(asHeaders, selectedValue);
                    return true;
                } catch (MTRemoteChangeException ex) {
                    // The handler is notified, and control then reaches the final return true, so
                    // the query result is still refreshed.
                    errorHandler.remoteChangeException(ex);
                } catch (MTRevisionException ex) {
                    // The merger runs on the background thread, so the error message is posted to
                    // the event thread; returning false skips the refresh.
                    SwingUtilities.invokeLater(() -> {
                        getSupport().showError(Babel.getInstance().getString("MergeAction.lockedRevisions"));
                    });
                    return false;
                } catch (MTAccessException ex) {
                    SwingUtilities.invokeLater(() -> {
                        getSupport().showError(Babel.getInstance().getString("MergeAction.permissionsFailed"));
                    });
                    return false;
                } catch (Throwable t) {
                    // Reported, then rethrown, so done sees it as an ExecutionException.
                    errorHandler.unknownError(t);
                    throw t;
                }
                return true;
            };
        }

        @Override
        Optional<String> getDescription() {
            return Optional.of(Babel.getInstance().getString("MergeAction.description"));
        }
    }

    /**
     * Merges document types without any revision-lock handling.
     */
    private static class DocumentTypes extends MergeAction<MTDocumentType> {

        public DocumentTypes(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTDocumentType> values) {
            super(store, shell, Babel.getInstance().getString("MergeAction.docTypes.title"), support, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            return type == QueryBuilderFactory.QueryType.DOCUMENT_TYPE;
        }

        @Override
        public Optional<String> getToolTip() {
            if (getValues().size() < 2) {
                return Optional.of(Babel.getInstance().getString("MergeAction.docTypes.tooltip"));
            } else {
                return Optional.of(Babel.getInstance().getString("MergeAction.docTypes.shortDescription"));
            }
        }

        @Override
        MergeUI<MTDocumentType> createMergeUI(MTQueryActionProvider.Support support, List<MTDocumentType> values) {
            return new MergeUI<MTDocumentType>(values) {

                @Override
                String getTitle(MTDocumentType value) {
                    return value.getTitle();
                }

                @Override
                Icon getIcon(MTDocumentType value) {
                    // Every document type shows the same tag icon.
                    return new HiDpiIcon(URLS.createURL("icon:t16/tag.png"));
                }

                @Override
                void showInfo(MTDocumentType value) {
                    getShell().edit(value, null);
                }
            };
        }

        @Override
        BiFunction<MTDocumentType, List<MTDocumentType>, Boolean> createMerger(MTRemoteChangeHandler errorHandler) {
            return (selectedValue, otherValues) -> {
                Collection<MTDocumentTypeHeader> asHeaders = new ArrayList<>();
                otherValues.forEach(asHeaders::add);
                try {
                    // Same flow as the symbol merger: success and remote-change errors give true,
                    // revision and access errors show a message and give false, and anything else
                    // is reported and rethrown.
                    getStore().getCurrentWorkspace().replaceDocumentTypes(asHeaders, selectedValue);
                    return true;
                } catch (MTRemoteChangeException ex) {
                    errorHandler.remoteChangeException(ex);
                } catch (MTRevisionException ex) {
                    SwingUtilities.invokeLater(() -> {
                        getSupport().showError(Babel.getInstance().getString("MergeAction.lockedRevisions"));
                    });
                    return false;
                } catch (MTAccessException ex) {
                    SwingUtilities.invokeLater(() -> {
                        getSupport().showError(Babel.getInstance().getString("MergeAction.permissionsFailed"));
                    });
                    return false;
                } catch (Throwable t) {
                    errorHandler.unknownError(t);
                    throw t;
                }
                return true;
            };
        }

        @Override
        Optional<String> getDescription() {
            return Optional.of(Babel.getInstance().getString("MergeAction.docTypes.description"));
        }

        @Override
        ValuePair<MTDocumentType> resolveLockedValues(MTDocumentType selected, List<MTDocumentType> values, Component invoker, Point location) {
            // Document types are not checked for locks, so the target and values pass through
            // unchanged.
            return new ValuePair<>(selected, values);
        }

    }
}
