/*
 * Offers a context action (not a toolbar action) for queries whose results are symbols, which
 * expands into sub-actions that set two boolean symbol properties, hide.breakdown.icon and
 * hide.information.icon, on the selected symbols. getCompatible creates the outer action only for
 * SYMBOL queries. loadLazyActions reads the current property values across the selection to decide
 * which show and hide sub-actions to offer. Each sub-action is a HideAction that runs on a
 * SwingWorker: it filters out symbols it may not write, locks the rest in one batch, writes and
 * saves each one, and then tells the query support that results changed. allEditable gates both
 * the outer action and the sub-actions.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * An action to show or hide the breakdown and information icons of the given
 * symbols.
 */
public class PublishAction extends AbstractQueryAction<MTSymbol> {

    /**
     * Supplies the current user for write checks and the symbol store for batch locking, and is
     * passed on to every HideAction.
     */
    private final MTStore store;

    /**
     * Get all AbstractQueryAction instances that are applicable to the given
     * arguments
     *
     * @param store the store
     * @param shell the GUI shell
     * @param support the support
     * @param values the values
     * @return list of actions, maybe empty
     */
    public static List<PublishAction> getCompatible(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<?> values) {
        // Holds at most one action; an empty list is returned when the query has no result type or
        // a type other than SYMBOL.
        List<PublishAction> result = new ArrayList<>();
        getResultType(support.getQuery())
                .ifPresent(type -> {
                    if (type == QueryBuilderFactory.QueryType.SYMBOL) {
                        result.add(new PublishAction(store, shell, support, (List<MTSymbol>) values));
                    }
                });
        return result;
    }

    /**
     * Create a new PublishAction
     *
     * @param store the store
     * @param shell the GUI shell
     * @param support the support
     * @param values the values
     */
    public PublishAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSymbol> values) {
        super(shell,
                ResourceBundle.getBundle("Strings").getString("PublishAction.title"),
                new HiDpiIcon("icon:t24/window_earth.png"),
                support,
                values);
        this.store = store;
    }

    @Override
    public boolean isEnabled() {
        // A missing result type gives false. An empty selection passes allEditable, since
        // noneMatch on an empty stream is true.
        return getResultType(getSupport().getQuery()).map(type
                -> type == QueryBuilderFactory.QueryType.SYMBOL
                && allEditable(store, getValues())).orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
    }

    @Override
    public boolean isToolbarAction() {
        return false;
    }

    @Override
    public boolean isContextAction() {
        return true;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.empty();
    }

    @Override
    public boolean isLazy() {
        // Paired with loadLazyActions, which builds the show and hide sub-actions from the
        // selection's current state.
        return true;
    }

    /**
     * Sets one boolean property to a fixed value on the given symbols. loadLazyActions creates
     * four of these, one per property and value, and returns two to four of them.
     */
    static private class HideAction implements MTQueryActionProvider.QueryAction<MTSymbol> {

        private final String name;
        private final MTStore store;
        private final List<MTSymbol> values;
        private final String property;
        /**
         * Written as the string "true" or "false" through Boolean.toString.
         */
        private final boolean hideValue;
        private final MTQueryActionProvider.Support support;
        private final Shell shell;

        /**
         * Create a new HideAction
         *
         * @param store the store
         * @param name the name
         * @param values the values
         * @param property the property to set
         * @param hideValue the value to set the property to
         * @param support the support
         * @param shell the GUI shell
         */
        public HideAction(MTStore store,
                String name,
                List<MTSymbol> values,
                String property,
                boolean hideValue,
                MTQueryActionProvider.Support support,
                Shell shell) {
            this.store = store;
            this.name = name;
            this.values = values;
            this.property = property;
            this.hideValue = hideValue;
            this.support = support;
            this.shell = shell;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Icon getIcon() {
            return null;
        }

        @Override
        public boolean isEnabled() {
            // Same gate as the outer action over the same list; performAction applies the same two
            // tests again at the time it runs.
            return PublishAction.allEditable(store, values);
        }

        @Override
        public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
            SwingWorker<Void, Void> w = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    // Symbols that are revision-locked or not writable by the current user are
                    // dropped rather than failing the batch. If all are dropped, an empty list is
                    // locked and nothing is written.
                    final List<MTSymbol> updated = values
                            .stream()
                            .filter(s -> !s.isRevisionLocked())
                            .filter(s -> s.canUserWrite(store.getCurrentUser()))
                            .collect(Collectors.toList());
                    try {
                        // Every symbol is locked before any is written. A remote change or an
                        // access error here aborts with no property written.
                        store.getSymbolStore().batchLock(updated);
                    } catch (MTAccessException ex) {
                        // Errors are only logged or passed to the handler, and the worker still
                        // returns normally, so done() calls resultUpdated.
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        return null;
                    } catch (MTRemoteChangeException ex) {
                        errorHandler.remoteChangeException(ex);
                        return null;
                    }
                    try {
                        // Each symbol is saved right after its property is set, so an exception
                        // partway leaves earlier symbols saved and later ones unchanged.
                        for (MTSymbol symbol : updated) {
                            symbol.setProperty("18107794-3d99-40d1-b37c-f7918339410d", property, Boolean.toString(hideValue));
                            symbol.save();
                        }
                    } catch (MTAccessException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } catch (MTRemoteChangeException ex) {
                        errorHandler.remoteChangeException(ex);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    // get() rethrows any unchecked failure from doInBackground as an
                    // ExecutionException. The checked store errors were already handled there, so
                    // they arrive here as a normal null result.
                    try {
                        get();
                        support.resultUpdated();
                    } catch (ExecutionException | InterruptedException ex) {
                        // The wrapped failure is raised on the event thread, and resultUpdated is
                        // skipped.
                        throw new RuntimeException(ex);
                    }
                }
            };
            // The worker and its message are handed to the shell's progress display before execute
            // starts the worker.
            shell.showProgress(w, Babel.getInstance().getString("TypeAction.updating"));
            w.execute();
        }

    }

    @Override
    public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
        // A missing property gives null, which Boolean.parseBoolean reads as false, so unset
        // symbols count as shown. On an empty selection, both the noneMatch and the allMatch flags
        // are true.
        boolean allBreakdownsShown = getValues()
                .stream()
                .map(s -> s.getProperty("18107794-3d99-40d1-b37c-f7918339410d", "hide.breakdown.icon"))
                .noneMatch(Boolean::parseBoolean);
        boolean allBreakdownsHidden = getValues()
                .stream()
                .map(s -> s.getProperty("18107794-3d99-40d1-b37c-f7918339410d", "hide.breakdown.icon"))
                .allMatch(Boolean::parseBoolean);
        boolean allInfoShown = getValues()
                .stream()
                .map(s -> s.getProperty("18107794-3d99-40d1-b37c-f7918339410d", "hide.information.icon"))
                .noneMatch(Boolean::parseBoolean);
        boolean allInfoHidden = getValues()
                .stream()
                .map(s -> s.getProperty("18107794-3d99-40d1-b37c-f7918339410d", "hide.information.icon"))
                .allMatch(Boolean::parseBoolean);
        String hideBDName = ResourceBundle.getBundle("Strings").getString("PublishAction.hideBreakdown");
        String hideInfoName = ResourceBundle.getBundle("Strings").getString("PublishAction.hideInformation");
        String showBDName = ResourceBundle.getBundle("Strings").getString("PublishAction.showBreakdown");
        String showInfoName = ResourceBundle.getBundle("Strings").getString("PublishAction.showInformation");
        HideAction breakdownHide = new HideAction(store, hideBDName, getValues(), "hide.breakdown.icon", true, getSupport(), getShell());
        HideAction breakdownShow = new HideAction(store, showBDName, getValues(), "hide.breakdown.icon", false, getSupport(), getShell());
        HideAction informationHide = new HideAction(store, hideInfoName, getValues(), "hide.information.icon", true, getSupport(), getShell());
        HideAction informationShow = new HideAction(store, showInfoName, getValues(), "hide.information.icon", false, getSupport(), getShell());
        List<HideAction> bdActions = new ArrayList<>();
        // Hidden is tested first, so an empty selection offers only the show action. Example:
        // breakdown values "true", unset and "false" leave both flags false, so both actions are
        // offered, show first.
        if (allBreakdownsHidden) {
            bdActions.add(breakdownShow);
        } else if (allBreakdownsShown) {
            bdActions.add(breakdownHide);
        } else {
            bdActions.add(breakdownShow);
            bdActions.add(breakdownHide);
        }
        List<HideAction> infoActions = new ArrayList<>();
        if (allInfoHidden) {
            infoActions.add(informationShow);
        } else if (allInfoShown) {
            infoActions.add(informationHide);
        } else {
            infoActions.add(informationShow);
            infoActions.add(informationHide);
        }
        // Breakdown actions come before information actions, giving two to four entries.
        List<HideAction> result = new ArrayList<>();
        result.addAll(bdActions);
        result.addAll(infoActions);
        return result;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    /**
     * True when no symbol is revision-locked or denied write to the current user; an empty list
     * yields true.
     */
    static private boolean allEditable(MTStore store, List<MTSymbol> symbols) {
        return symbols
                .stream()
                .noneMatch(s -> s.isRevisionLocked()
                || !s.canUserWrite(store.getCurrentUser()));
    }

}
