/*
 * Offers a subscriber CSV import as a query action. getCompatible builds the action only when the
 * query's result type is SUBSCRIBER and the current user holds MANAGE_WORKFLOW, and isEnabled
 * rechecks both through the subclass hook. performAction asks for a .csv file on the event thread,
 * then runs CsvImporter inside a SwingWorker while the shell shows progress tied to a
 * CompletableFuture. done() refreshes the query result, reports the imported and duplicate counts,
 * and completes the future either normally or exceptionally, so the progress display ends on both
 * paths.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Query action for importing entities from a file.
 */
public abstract class ImportAction<T> extends AbstractQueryAction<T> {

    /**
     * Get this action as singleton list, if it is applicable in current context
     *
     * @param store the current store
     * @param shell the application shell
     * @param support support object
     * @param values the query result values
     * @return compatible actions
     */
    public static List<ImportAction> getCompatible(MTStore store, Shell shell, MTQueryActionProvider.Support support, List values) {
        // The privilege is read once up front, so a user without MANAGE_WORKFLOW gets an empty
        // list even for a subscriber query.
        var hasPrivileges = store.getCurrentUser().hasPrivileges(
                new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW});
        List<ImportAction> result = new ArrayList<>();
        // An absent result type, or any type other than SUBSCRIBER, falls through the switch and
        // leaves the list empty, so at most one action is returned.
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case SUBSCRIBER -> {
                    if (hasPrivileges) {
                        result.add(new Subscriber(store, shell, support, values));
                    }
                }
            }
        });
        return result;
    }

    /**
     * Kept for the subclass, which needs the store both to recheck privileges and to hand to the
     * importer.
     */
    final protected MTStore store;

    /**
     * Private, so only the nested subclasses can extend it; the title and icon are fixed here for
     * every import action.
     */
    private ImportAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<T> ids) {
        super(shell, Babel.getInstance().getString("ImportAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/box_into.png")), support, ids);
        this.store = store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public boolean isContextAction() {
        // Not offered as a context action; performAction ignores the selected values and works on
        // a chosen file instead.
        return false;
    }

    abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

    @Override
    public boolean isEnabled() {
        // Enabled only when the query exposes a result type and the subclass accepts it; a query
        // with no result type yields false.
        return getResultType(getSupport().getQuery()).
                map(type -> isEnabled(type)).orElse(false);
    }

    private static class Subscriber extends ImportAction<MTSubscriber> {

        public Subscriber(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSubscriber> values) {
            super(store, shell, support, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            // Rechecked on every call rather than cached at construction, so a change to the
            // current user's privileges is reflected.
            return type == QueryBuilderFactory.QueryType.SUBSCRIBER
                    && store.getCurrentUser().hasPrivileges(
                            new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW});
        }

        @Override
        public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
            var w = SwingUtilities.getWindowAncestor(invoker);

            var importFile = UISwingUtils.selectFile(w,
                    JFileChooser.FILES_ONLY,
                    null,
                    Babel.getInstance().getString("ImportAction.subscriber.dialogTitle"),
                    Babel.getInstance().getString("ImportAction.subscriber.approveText"),
                    Babel.getInstance().getString("ImportAction.subscriber.fileDesc"),
                    new String[]{".csv"});
            // A null file means the chooser was cancelled, so nothing further happens and no
            // progress is shown.
            if (importFile == null) {
                return;
            }
            if (!importFile.exists()) {
                JOptionPane.showMessageDialog(w,
                        Babel.getInstance().getString("ImportAction.subscriber.fileNotFoundMessage"),
                        Babel.getInstance().getString("ImportAction.subscriber.fileNotFoundTitle"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // This future is what ends the shell's progress indicator, so every path out of done()
            // completes it.
            CompletableFuture<Void> f = new CompletableFuture<>();
            getShell().showProgress(f, Babel.getInstance().getString("ImportAction.importing"));
            new SwingWorker<CsvImporter, Void>() {

                @Override
                protected CsvImporter doInBackground() throws Exception {
                    Thread.sleep(250);
                    // Runs off the event thread, so reading the file and writing to the store do
                    // not block the UI.
                    var csvImporter = new CsvImporter(importFile, store);
                    csvImporter.runImport();
                    return csvImporter;
                }

                @Override
                protected void done() {
                    try {
                        var csvImporter = get();
                        // The refresh is triggered before the modal summary dialog blocks this
                        // thread.
                        getSupport().resultUpdated();
                        // The localized message is a format string that takes two numbers in
                        // order: imported subscribers, then duplicates, for example 40 and 3.
                        JOptionPane.showMessageDialog(w,
                                String.format(Babel.getInstance().getString("ImportAction.subscriber.importCompleteMessage"),
                                        csvImporter.getImportedSubscribers().size(),
                                        csvImporter.getDuplicateCounter()),
                                Babel.getInstance().getString("ImportAction.subscriber.importCompleteTitle"),
                                JOptionPane.INFORMATION_MESSAGE);
                        f.complete(null);
                    } catch (ExecutionException | InterruptedException ex) {
                        // get() wraps any import failure in ExecutionException. It is shown to
                        // the user and rethrown unchecked on the event dispatch thread.
                        f.completeExceptionally(ex);
                        // Prefers the message of the underlying cause over the wrapper's own;
                        // String.valueOf turns a null message into the text "null" instead of
                        // failing.
                        JOptionPane.showMessageDialog(w,
                                String.valueOf(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()),
                                Babel.getInstance().getString("Error"),
                                JOptionPane.ERROR_MESSAGE);
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }

    }
}
