/*
 * Provides paired lock and unlock actions for the prefix lock on models, symbols and document
 * sources in a query result. getCompatible requires the LOCK_PREFIX privilege, picks the subclass
 * by result type, and adds a lock and an unlock instance unless the matching applicationprofile
 * system property holds something other than "true". Each instance keeps only the values the user
 * can write, and both isEnabled and performAction act only on values whose lock state differs from
 * the action's target. performAction saves those values in a SwingWorker, sends each kind of
 * failure to the error handler, the revision handler or the log, and reports the saved values back
 * to the support object.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class LockPrefixAction<T> extends AbstractQueryAction<T> {

    public static List<LockPrefixAction> getCompatible(MTStore store, Shell shell,
            WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<LockPrefixAction> result = new ArrayList<>();
        if (store.getCurrentUser().hasPrivileges(
                new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.LOCK_PREFIX})) {
            getResultType(support.getQuery()).ifPresent(type -> {
                switch (type) {
                    case MODEL -> {
                        // The property defaults to "true", so these actions appear unless it is
                        // explicitly set to another value such as "false".
                        if ("true".equals(System.getProperty("applicationprofile.modelidentity", "true"))) {
                            // Both variants are added; isEnabled later disables whichever one
                            // would change nothing.
                            result.add(new Models(store, shell, support, values, true));
                            result.add(new Models(store, shell, support, values, false));
                        }
                    }
                    case SYMBOL -> {
                        if ("true".equals(System.getProperty("applicationprofile.objectidentity", "true"))) {
                            result.add(new Symbols(store, shell, support, values, true));
                            result.add(new Symbols(store, shell, support, values, false));
                        }
                    }
                    case DOCUMENT_SOURCES -> {
                        if ("true".equals(System.getProperty("applicationprofile.documentidentity", "true"))) {
                            result.add(new DocumentSources(store, shell, support, values, true));
                            result.add(new DocumentSources(store, shell, support, values, false));
                        }
                    }
                }
            });
        }
        return result;
    }

    /**
     * True for the lock variant, false for unlock; it selects the name, icon and progress text and
     * is the state written by updateLock.
     */
    private final boolean lock;
    final MTStore store;
    /**
     * Filtered once at construction, so write permission is not re-evaluated while the action
     * exists.
     */
    final private List<T> writableValues;

    private LockPrefixAction(MTStore store, Shell shell, MTQueryActionProvider.Support support,
            List<T> values, boolean lock) {
        // Name and icon are passed empty because getName and getIcon are overridden to depend on
        // the lock flag.
        super(shell, "", null, support, values);
        this.lock = lock;
        this.store = store;
        // canWrite is called from this constructor, before subclass fields are set;
        // Symbols.canWrite reads store, so store must be assigned on the line above.
        this.writableValues = values.stream().filter(m -> canWrite(m)).collect(Collectors.toList());
    }

    abstract boolean canWrite(T value);

    abstract boolean isLocked(T value);

    abstract void updateLock(T value) throws MTRemoteChangeException;

    public boolean isLock() {
        return lock;
    }

    @Override
    protected List<T> getValues() {
        // Replaces the base values, so the tooltip, enabling and the update all see only writable
        // values.
        return writableValues;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString(isLock()
                ? "LockPrefixAction.lockTitle" : "LockPrefixAction.unlockTitle");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL(isLock()
                ? "icon:t24/lock.png" : "icon:t24/lock_open.png"));
    }

    @Override
    public Optional<String> getToolTip() {
        // Also empty when values were selected but none of them is writable.
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        } else {
            return Optional.of(Babel.getInstance().getString(isLock()
                    ? "LockPrefixAction.lockDescription" : "LockPrefixAction.unlockDescription"));
        }
    }

    @Override
    public boolean isEnabled() {
        // Example: locking three models of which two are already locked enables the action because
        // one differs; with all three locked it is disabled, and an empty list gives false.
        return getValues().stream().anyMatch(value -> isLocked(value) != isLock());
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Created before the worker so that revision conflicts caught on the background thread can
        // be collected into it.
        var revisionHandler = getSupport().createRevisionHandler(invoker, p);
        CompletableFuture<Void> f = new CompletableFuture<>();
        getShell().showProgress(f, Babel.getInstance().getString(isLock()
                ? "LockPrefixAction.lockUpdate" : "LockPrefixAction.unlockUpdate"));
        new SwingWorker<List<Object>, Void>() {

            @Override
            protected List<Object> doInBackground() throws Exception {
                Thread.sleep(250);
                List<Object> updated = new ArrayList<>();
                // Each value is handled on its own; a remote-change, revision or access failure
                // skips that value and the loop continues with the rest.
                getValues().stream().forEach(value -> {
                    // Values already in the target state are neither saved again nor reported as
                    // updated.
                    if (isLocked(value) != isLock()) {
                        try {
                            updateLock(value);
                            updated.add(value);
                        } catch (MTRemoteChangeException ex) {
                            errorHandler.remoteChangeException(ex);
                        } catch (MTRevisionException ex) {
                            // Revision conflicts are handed to the revision handler instead of
                            // being reported as errors.
                            revisionHandler.addLockedRevision(value);
                        } catch (MTAccessException ex) {
                            // Access failures are only logged; the user sees no message for them.
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                        } catch (Throwable t) {
                            // Any other failure is reported and then rethrown, ending the loop;
                            // the worker then fails and get() in done() throws.
                            errorHandler.unknownError(t);
                            throw t;
                        }
                    }
                });
                return updated;
            }

            @Override
            protected void done() {
                try {
                    // Completed before get(), so the progress indicator ends even when the
                    // background work failed.
                    f.complete(null);
                    // Only the values that were actually saved are passed on.
                    getSupport().valuesUpdated((List) get());
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }.execute();
    }

    private static class Models extends LockPrefixAction<MTModel> {

        public Models(MTStore store, Shell shell,
                MTQueryActionProvider.Support support, List<MTModel> values,
                boolean lock) {
            super(store, shell, support, values, lock);
        }

        @Override
        boolean canWrite(MTModel entity) {
            return entity.canUserWrite();
        }

        @Override
        boolean isLocked(MTModel entity) {
            return entity.isPrefixLocked();
        }

        @Override
        void updateLock(MTModel entity) throws MTRemoteChangeException {
            // Writes the action's target state, then persists it; save may throw the exceptions
            // that performAction sorts by kind.
            entity.setPrefixLocked(isLock());
            entity.save();
        }

    }

    private static class Symbols extends LockPrefixAction<MTSymbol> {

        public Symbols(MTStore store, Shell shell,
                MTQueryActionProvider.Support support, List<MTSymbol> values,
                boolean lock) {
            super(store, shell, support, values, lock);
        }

        @Override
        boolean canWrite(MTSymbol entity) {
            // Unlike models, symbols check write access explicitly against the store's current
            // user.
            return entity.canUserWrite(store.getCurrentUser());
        }

        @Override
        boolean isLocked(MTSymbol entity) {
            return entity.isPrefixLocked();
        }

        @Override
        void updateLock(MTSymbol entity) throws MTRemoteChangeException {
            entity.setPrefixLocked(isLock());
            entity.save();
        }

    }

    private static class DocumentSources extends LockPrefixAction<Document> {

        public DocumentSources(MTStore store, Shell shell,
                MTQueryActionProvider.Support support, List<Document> values,
                boolean lock) {
            super(store, shell, support, values, lock);
        }

        @Override
        boolean canWrite(Document entity) {
            // Documents from any other source count as unwritable, so the constructor filters them
            // out and they never reach isLocked or updateLock through getValues.
            if (isMTDocument(entity)) {
                return source(entity).canUserWrite();
            } else {
                return false;
            }
        }

        @Override
        boolean isLocked(Document entity) {
            if (isMTDocument(entity)) {
                return source(entity).isPrefixLocked();
            } else {
                return false;
            }
        }

        @Override
        void updateLock(Document entity) throws MTRemoteChangeException {
            if (isMTDocument(entity)) {
                source(entity).setPrefixLocked(isLock());
                source(entity).save();
            }
        }

        private boolean isMTDocument(Document document) {
            // A document is backed by the store when its source ID is "mt.documents".
            return document.getSource().getID().equals("mt.documents");
        }

        private MTDocument source(Document document) {
            // Only called after isMTDocument has matched; reads the store document out of the
            // "mt.source" metadata.
            return (MTDocument) ((MetaData) document.getMetaData("mt.source").get()).getData();
        }

    }

}
