/*
 * Offers a popup action, on remote stores only, that edits the read and write permission flags of
 * the selected models or symbols. getCompatible picks the concrete subclass from the query's
 * result type. The base class turns each MTPermissions into a six-bit int mask and exposes each
 * bit as a toggle to MultiUpdateUI through an anonymous model. set and unset change only the
 * in-memory permissions of each target. persist then saves the changed targets on a SwingWorker
 * thread, and afterwards completes the progress indicator, reports the saved values and shows any
 * revision-locked targets.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The permissions action.
 * 
 */
public abstract class PermissionsAction<T> extends AbstractQueryAction<T> {
    /**
     * Each flag is a distinct power of two, so any set of them fits in one int: OWNER_READ=1,
     * OWNER_WRITE=2, GROUP_READ=4, GROUP_WRITE=8, ALL_READ=16, ALL_WRITE=32, and all six together
     * make 63.
     */
    private static final int OWNER_READ = 1 << 0;
    private static final int OWNER_WRITE = 1 << 1;
    private static final int GROUP_READ = 1 << 2;
    private static final int GROUP_WRITE = 1 << 3;
    private static final int ALL_READ = 1 << 4;
    private static final int ALL_WRITE = 1 << 5;
    /**
     * Used for the current-user checks in isEditable and getToolTip, and handed to subclasses
     * through getStore for their owner comparison.
     */
    private final MTStore store;
    
    /**
     * Create the permission action.
     *
     * @param store the store
     * @param shell the shell
     * @param widgetFactory the widget factory
     * @param classification the classification
     * @param values the values
     *
     * @return the matching actions.
     */
    public static List<PermissionsAction> getCompatible(
        MTStore store,
        Shell shell,
        WidgetFactory widgetFactory,
        MTQueryActionProvider.Support classification,
        List values) {
        // The list stays empty when the store is not remote, when no result type can be found, or
        // when the type is neither MODEL nor SYMBOL.
        final List<PermissionsAction> result = new ArrayList<>();
        if (store.isRemote()) {
            getResultType(classification.getQuery()).ifPresent(type -> {
                switch (type) {
                    case MODEL:
                        result.add(new Models(store, shell, classification, values));
                        break;
                    case SYMBOL:
                        result.add(new Symbols(store, shell, classification, values));
                        break;
                }
            });
        }
        return result;
    }

    /**
     * Lets each subclass accept only the result type it was built for; it is checked again on
     * every isEnabled call.
     */
    abstract boolean isEnabled(
        QueryBuilderFactory.QueryType resultType);

    abstract String getDescription();

    abstract String getPermissionsMessage();

    /**
     * Permissions are read as MTPermissions but written back as the int mask that toIntValue
     * builds.
     */
    abstract MTPermissions getPermissions(T value);

    abstract void setPermissions(T value, int permissions);

    abstract void save(T value) throws MTRemoteChangeException;

    abstract boolean isOwner(T value);

    /**
     * A revision-locked target is left unchanged and is passed to the revision handler instead.
     */
    abstract boolean isRevisionLocked(T value);

    /**
     * Private, so the nested Models and Symbols classes are the only possible subclasses.
     */
    private PermissionsAction(MTStore store, Shell shell, MTQueryActionProvider.Support classification, List<T> values) {
        super(shell, Babel.getInstance().getString("PermissionsAction.title"), new HiDpiIcon(URLS.createURL("icon:t24/lock_options.png")), classification, values);
        this.store = store;
    }
    
    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    MTStore getStore() {
        return store;
    }

    @Override
    public Optional<String> getToolTip() {
        // The checks run in order: an empty selection wins over the admin check, and only an admin
        // sees the type-specific description.
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        } else if (!store.getCurrentUser().isAdmin()) {
            return Optional.of(Babel.getInstance().getString("PermissionsAction.ownersOnly"));
        } else {
            return Optional.of(getDescription());
        }
    }
    
    @Override
    public boolean isEnabled() {
        // Enabled only if the query has a result type, the selection is not empty, the subclass
        // accepts the type, and the current user may edit at least one selected value.
        return getResultType(getSupport().getQuery())
            .map(type -> !getValues().isEmpty() && isEnabled(type) && isAnyEditable())
            .orElse(false);
    }    
    
    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // A fresh revision handler is created for each invocation, tied to the invoker and point,
        // so locked revisions are collected per popup; the UI gets the selected values and the six
        // flag values as its choices.
        final MultiUpdateUI<T, Integer> ui = new MultiUpdateUI<>(getValues(), getPermissionsValues(), createModel(getSupport().createRevisionHandler(invoker, p), errorHandler), Optional.empty());
        // The popup shows the plain description only when every value is editable, and the
        // permissions message otherwise; confirming calls ui::save, ui::isInputValid gates it, and
        // cancel does nothing.
        getSupport().showPopup(ui, Optional.of(isAllEditable() ? getDescription() : getPermissionsMessage()), ui::save, () -> {}, ui::isInputValid, invoker, p, true);
    }

    private List<Integer> getPermissionsValues() {
        // The order of this list is the order in which the flags are handed to MultiUpdateUI.
        return Arrays.asList(OWNER_READ, OWNER_WRITE, GROUP_READ, GROUP_WRITE, ALL_READ, ALL_WRITE);
    }
    
    /**
     * Sums the flags that are set; since each flag is a distinct bit, adding gives the same result
     * as OR, e.g. owner read, owner write and all read give 1+2+16=19.
     */
    private int toIntValue(MTPermissions permissions) {
        int value = 0;
        if (permissions.isAllRead()) {
            value += ALL_READ;
        }
        if (permissions.isAllWrite()) {
            value += ALL_WRITE;
        }
        if (permissions.isGroupRead()) {
            value += GROUP_READ;
        }
        if (permissions.isGroupWrite()) {
            value += GROUP_WRITE;
        }
        if (permissions.isOwnerRead()) {
            value += OWNER_READ;
        }
        if (permissions.isOwnerWrite()) {
            value += OWNER_WRITE;
        }
        return value;
    }

    private MultiUpdateUI.MultiUpdateModel<T, Integer> createModel(MTQueryActionProvider.RevisionHandler revisionHandler, MTRemoteChangeHandler errorHandler) {
        return new MultiUpdateUI.MultiUpdateModel<>() {
            @Override
            public Icon getValueIcon(Integer value) {
                // The Integer is unboxed for the switch, so it matches the constant case labels.
                switch (value) {
                    case OWNER_READ:
                        return new HiDpiIcon(URLS.createURL("icon:t24/user_view.png"));
                    case OWNER_WRITE:
                        return new HiDpiIcon(URLS.createURL("icon:t24/user_edit.png"));
                    case GROUP_READ:
                        return new HiDpiIcon(URLS.createURL("icon:t24/users_view.png"));
                    case GROUP_WRITE:
                        return new HiDpiIcon(URLS.createURL("icon:t24/users_edit.png"));
                    case ALL_READ:
                        return new HiDpiIcon(URLS.createURL("icon:t24/magnifying_glass.png"));
                    case ALL_WRITE:
                        return new HiDpiIcon(URLS.createURL("icon:t24/pencil.png"));
                    default:
                        // Reached by any value other than the six flags from getPermissionsValues.
                        throw new IllegalArgumentException("Unknown permission value: " + value);
                }
            }

            @Override
            public String getValueTitle(Integer value) {
                switch (value) {
                    case OWNER_READ:
                        return Babel.getInstance().getString("PermissionsAction.ownerRead");
                    case OWNER_WRITE:
                        return Babel.getInstance().getString("PermissionsAction.ownerWrite");
                    case GROUP_READ:
                        return Babel.getInstance().getString("PermissionsAction.groupRead");
                    case GROUP_WRITE:
                        return Babel.getInstance().getString("PermissionsAction.groupWrite");
                    case ALL_READ:
                        return Babel.getInstance().getString("PermissionsAction.allRead");
                    case ALL_WRITE:
                        return Babel.getInstance().getString("PermissionsAction.allWrite");
                    default:
                        throw new IllegalArgumentException("Unknown permission value: " + value);
                }
            }

            @Override
            public boolean isSet(T target, Integer value) {
                // Tests one bit of the current mask, e.g. mask 19 & GROUP_READ 4 is 0, so false,
                // while 19 & ALL_READ 16 is 16, so true.
                return (toIntValue(getPermissions(target)) & value) > 0;
            }

            @Override
            public boolean set(T target, Integer value) {
                // Returns false, meaning no change, when the user may not edit the target or the
                // bit is already set; the lock check comes after this, so such targets are never
                // recorded as locked.
                if (!isEditable(target) || isSet(target, value)) {
                    return false;
                }
                else if (isRevisionLocked(target)) {
                    revisionHandler.addLockedRevision(target);
                    return false;
                }
                else {
                    // OR adds the bit to the mask, e.g. 19 | GROUP_READ 4 gives 23.
                    setPermissions(target, toIntValue(getPermissions(target)) | value);
                    return true;
                }
            }

            @Override
            public boolean unset(T target, Integer value) {
                if (!isEditable(target) || !isSet(target, value)) {
                    return false;
                }
                else if (isRevisionLocked(target)) {
                    revisionHandler.addLockedRevision(target);
                    return false;
                }
                else {
                    // AND with the complement clears the bit, e.g. 19 & ~OWNER_WRITE 2 gives 17.
                    setPermissions(target, toIntValue(getPermissions(target)) & ~value);
                    return true;
                }
            }

            @Override
            public void persist(Collection<T> updatedTargets) {
                // The shell shows this future as progress until done() completes it.
                final CompletableFuture<Void> progress = new CompletableFuture<>();
                getShell().showProgress(progress, Babel.getInstance().getString("PermissionsAction.updating"));
                new SwingWorker<List<Object>,Void>() {
                    @Override
                    protected List<Object> doInBackground () throws Exception {
                        // Waits a fixed 250 ms before saving begins.
                        Thread.sleep(250);
                        final List<Object> updated = new ArrayList<>();
                        // Each target is saved on its own, and a remote-change or revision failure
                        // on one target does not stop the rest; only targets that saved without
                        // error go into the returned list.
                        updatedTargets.stream().forEach(target -> {
                            try {
                                save(target);
                                updated.add(target);
                            }
                            catch (MTRemoteChangeException ex) {
                                errorHandler.remoteChangeException(ex);
                            }
                            catch (MTRevisionException ex) {
                                revisionHandler.addLockedRevision(target);
                            }
                            catch (Throwable t) {
                                errorHandler.unknownError(t);
                                // Any other failure is reported and then rethrown, which ends the
                                // loop; get() in done() then throws ExecutionException.
                                throw t;
                            }
                        });
                        return updated;
                    }
                    @Override
                    protected void done () {
                        try {
                            // Completed before get() so the progress indicator is closed even if
                            // the background work failed.
                            progress.complete(null);
                            // done() runs on the Swing event thread; get() returns the list of
                            // targets that were saved.
                            getSupport().valuesUpdated(get());
                            revisionHandler.showLockedRevisions();
                        }
                        catch (ExecutionException | InterruptedException ex) {
                            // Both checked exceptions from get() are wrapped and rethrown
                            // unchecked.
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            }
        };
    }
    
    private boolean isAllEditable() {
        // allMatch is true for an empty selection.
        return getValues().stream().allMatch(this::isEditable);
    }
    
    private boolean isAnyEditable() {
        // anyMatch is false for an empty selection, which keeps isEnabled false in that case as
        // well.
        return getValues().stream().anyMatch(this::isEditable);
    }
    
    private boolean isEditable(T value) {
        // An admin may edit any value; any other user may edit only values they own, as decided by
        // the subclass.
        return store.getCurrentUser().isAdmin() || isOwner(value);
    }
    
    /**
     * Binds the generic operations to MTModel, which offers its own permissions, save and
     * revision-lock methods.
     */
    private static class Models extends PermissionsAction<MTModel> {
        private Models(MTStore store, Shell shell, MTQueryActionProvider.Support classification, List<MTModel> values) {
            super(store, shell, classification, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType resultType) {
            return resultType == QueryBuilderFactory.QueryType.MODEL;
        }

        @Override
        boolean isOwner(MTModel value) {
            // Ownership holds when the current user equals the model's owner.
            return getStore().getCurrentUser().equals(value.getOwner());
        }

        @Override
        String getDescription() {
            return Babel.getInstance().getString("PermissionsAction.modelDescription");
        }

        @Override
        String getPermissionsMessage() {
            return Babel.getInstance().getString("PermissionsAction.modelPermissions");
        }
        
        @Override
        MTPermissions getPermissions(MTModel value) {
            return value.getPermissions();
        }
        
        @Override
        void setPermissions(MTModel value, int permissions) {
            value.setPermissions(permissions);
        }
        
        @Override
        void save(MTModel value) throws MTRemoteChangeException {
            value.save();
        }
        
        @Override
        boolean isRevisionLocked(MTModel target) {
            return target.isRevisionLocked();
        }
    }
    
    /**
     * The same binding as Models, applied to MTSymbol.
     */
    private static class Symbols extends PermissionsAction<MTSymbol> {
        private Symbols(MTStore store, Shell shell, MTQueryActionProvider.Support classification, List<MTSymbol> values) {
            super(store, shell, classification, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType resultType) {
            return resultType == QueryBuilderFactory.QueryType.SYMBOL;
        }

        @Override
        boolean isOwner(MTSymbol value) {
            return getStore().getCurrentUser().equals(value.getOwner());
        }

        @Override
        String getDescription() {
            return Babel.getInstance().getString("PermissionsAction.symbolDescription");
        }

        @Override
        String getPermissionsMessage() {
            return Babel.getInstance().getString("PermissionsAction.symbolPermissions");
        }
        
        @Override
        MTPermissions getPermissions(MTSymbol value) {
            return value.getPermissions();
        }
        
        @Override
        void setPermissions(MTSymbol value, int permissions) {
            value.setPermissions(permissions);
        }
        
        @Override
        void save(MTSymbol value) throws MTRemoteChangeException {
            value.save();
        }
        
        @Override
        boolean isRevisionLocked(MTSymbol target) {
            return target.isRevisionLocked();
        }
    }
}
