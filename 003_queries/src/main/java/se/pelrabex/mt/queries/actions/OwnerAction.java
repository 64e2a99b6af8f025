/*
 * Query action that lets an administrator assign one owner to every selected model or symbol.
 * getCompatible offers it only for remote stores and picks the nested subclass that matches the
 * query result type; each subclass supplies how to read, write, save and lock-check an owner on
 * its value type. performAction loads the enabled users with access in a background worker, then
 * shows a single-choice popup preset to the shared owner. Confirming the popup runs a second
 * worker that updates and saves each value, collects locked values for the revision handler, and
 * reports the updated values through the support object.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class OwnerAction<T> extends AbstractQueryAction<T> {

    private final MTStore store;

    /**
     * Returns an empty list for local stores and for result types other than MODEL and SYMBOL.
     */
    public static List<OwnerAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values) {
        List<OwnerAction> result = new ArrayList<>();
        if (store.isRemote()) {
            getResultType(support.getQuery()).ifPresent(type -> {
                switch (type) {
                    case MODEL:
                        result.add(new Models(store, shell, support, values));
                        break;
                    case SYMBOL:
                        result.add(new Symbols(store, shell, support, values));
                        break;
                }
            });
        }
        return result;
    }

    /**
     * Each subclass accepts only its own query type.
     */
    abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

    abstract String getDescription();

    abstract MTUserHeader getOwner(T value);

    abstract void setOwner(T value, MTUserHeader owner);

    abstract void save(T value) throws MTRemoteChangeException;

    abstract boolean isRevisionLocked(T value);

    private OwnerAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<T> values) {
        super(shell, Babel.getInstance().getString("OwnerAction.title"), new HiDpiIcon(URLS.createURL("icon:t24/user.png")), support, values);
        this.store = store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getToolTip() {
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        }
        if (!store.getCurrentUser().isAdmin()) {
            return Optional.of(Babel.getInstance().getString("OwnerAction.adminOnly"));
        }
        return Optional.of(getDescription());
    }

    @Override
    public boolean isEnabled() {
        // False when the query has no result type; otherwise it requires an admin user, at least
        // one selected value and a matching type.
        return getResultType(getSupport().getQuery())
                 .map(type -> store.getCurrentUser().isAdmin() && !getValues().isEmpty() && isEnabled(type))
                .orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        new SwingWorker<List<MTUserHeader>, Void>() {
            @Override
            protected List<MTUserHeader> doInBackground() throws Exception {
                // Only enabled users are offered, sorted by full name.
                return store.getCurrentRepository().findAllUsersWithAccess().stream()
                       .filter(MTUserHeader::isEnabled)
                        .sorted(Comparator.comparing(MTUserHeader::getFullName))
                        .collect(Collectors.toList());
            }

            @Override
            protected void done() {
                try {
                    // done() runs after the background result is ready, so each get() returns the
                    // same list without blocking.
                    SingleUpdateUI<MTUserHeader> ui = new SingleUpdateUI<MTUserHeader>(get(),
                            getInitialValue(get()),
                            false, Optional.empty()) {

                        @Override
                        String getNoSelectionText() {
                            return " ";
                        }

                        @Override
                        String getValueText(MTUserHeader value) {
                            return value.getFullName();
                        }

                        @Override
                        Icon getValueIcon(MTUserHeader value) {
                            return value.getAvatar24();
                        }
                    };
                    // Created once here and shared with the update worker, which fills it with
                    // locked values and then shows them.
                    MTQueryActionProvider.RevisionHandler revisionHandler = getSupport().createRevisionHandler(invoker, p);
                    getSupport().showPopup(ui, Optional.of(getDescription()), () -> {
                                // On confirm, the chosen user, possibly empty, is passed to
                                // setOwner for all selected values; cancelling does nothing.
                                ui.save(user -> setOwner(getValues(), user, revisionHandler, errorHandler));
                            },
                            () -> {
                            },
                            ui::isInputValid,
                            invoker, p, true);
                } catch (Exception ex) {
                    // A failure to load users is rethrown as RuntimeException on the event
                    // dispatch thread.
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Returns the owner shared by all selected values, or empty when they differ or the shared
     * owner is null; Objects.equals lets null owners match. With owners X, X, Y it returns empty.
     * It reads the first value, so at least one must be selected, which isEnabled requires.
     */
    private Optional<MTUserHeader> getInitialValue(Collection<MTUserHeader> users) {
        MTUserHeader firstOwner = getOwner(getValues().get(0));
        if (getValues().stream().allMatch(value -> Objects.equals(firstOwner, getOwner(value)))) {
            return Optional.ofNullable(firstOwner);
        }
        return Optional.empty();
    }

    private void setOwner(List<T> values, Optional<MTUserHeader> ownerMaybe,
            MTQueryActionProvider.RevisionHandler revisionHandler, MTRemoteChangeHandler errorHandler) {
        // An empty choice changes nothing and starts no worker.
        if (ownerMaybe.isPresent()) {
            MTUserHeader owner = ownerMaybe.get();
            CompletableFuture<Void> f = new CompletableFuture<>();
            // The progress indicator stays up until f is completed in done().
            getShell().showProgress(f, Babel.getInstance().getString("OwnerAction.updating"));
            new SwingWorker<List<Object>, Void>() {
                @Override
                protected List<Object> doInBackground() throws Exception {
                    Thread.sleep(250);
                    List<Object> updated = new ArrayList<>();
                    // Values are handled one at a time. A remote change error is reported and the
                    // loop moves on to the next value; a revision error adds the value to the
                    // locked list instead.
                    values.stream().forEach(value -> {
                        try {
                            if (isRevisionLocked(value)) {
                                revisionHandler.addLockedRevision(value);
                            } else {
                                setOwner(value, owner);
                                save(value);
                                updated.add(value);
                            }
                        } catch (MTRemoteChangeException ex) {
                            errorHandler.remoteChangeException(ex);
                        } catch (MTRevisionException ex) {
                            revisionHandler.addLockedRevision(value);
                        } catch (Throwable t) {
                            errorHandler.unknownError(t);
                            // Any other error is reported and rethrown, ending the loop; done()
                            // then receives it from get() as ExecutionException and throws it as
                            // RuntimeException.
                            throw t;
                        }
                    });
                    return updated;
                }

                @Override
                protected void done() {
                    try {
                        // Completed first, so the progress indicator closes even when get()
                        // throws.
                        f.complete(null);
                        // Only values that were actually saved are reported as updated.
                        getSupport().valuesUpdated(get());
                        revisionHandler.showLockedRevisions();
                    } catch (ExecutionException | InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Owner access for models, enabled only for MODEL queries.
     */
    private static class Models extends OwnerAction<MTModel> {

        private Models(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values) {
            super(store, shell, support, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            return type == QueryBuilderFactory.QueryType.MODEL;
        }

        @Override
        String getDescription() {
            return Babel.getInstance().getString("OwnerAction.modelDescription");
        }

        @Override
        MTUserHeader getOwner(MTModel value) {
            return value.getOwner();
        }

        @Override
        void setOwner(MTModel value, MTUserHeader owner) {
            value.setOwner(owner);
        }

        @Override
        void save(MTModel value) throws MTRemoteChangeException {
            value.save();
        }

        @Override
        boolean isRevisionLocked(MTModel value) {
            return value.isRevisionLocked();
        }
    }

    /**
     * Owner access for symbols, enabled only for SYMBOL queries.
     */
    private static class Symbols extends OwnerAction<MTSymbol> {

        private Symbols(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSymbol> values) {
            super(store, shell, support, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {
            return type == QueryBuilderFactory.QueryType.SYMBOL;
        }

        @Override
        String getDescription() {
            return Babel.getInstance().getString("OwnerAction.symbolDescription");
        }

        @Override
        MTUserHeader getOwner(MTSymbol value) {
            return value.getOwner();
        }

        @Override
        void setOwner(MTSymbol value, MTUserHeader owner) {
            value.setOwner(owner);
        }

        @Override
        void save(MTSymbol value) throws MTRemoteChangeException {
            value.save();
        }

        @Override
        boolean isRevisionLocked(MTSymbol value) {
            return value.isRevisionLocked();
        }
    }
}
