/*
 * Offers add-to-group and remove-from-group actions for subscriber query results. Each of the two
 * parent actions queries every group subscriber in the current workspace and builds one child
 * action per group. A group gets a child only if the change would affect at least one selected
 * subscriber. A child changes the memberships and saves the group on a SwingWorker, then reports
 * the selected subscribers as updated.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Its own performAction body is empty. The per-group children built by loadLazyActions do the
 * work.
 */
public abstract class SubscriberGroupAction<T> extends AbstractQueryAction<MTSubscriber> {
    protected final MTStore store;

    /**
     * Both actions are offered only when the query result type is SUBSCRIBER. Otherwise the list
     * is empty.
     */
    public static List<SubscriberGroupAction> getCompatible(MTStore store, Shell shell,
                                                            MTQueryActionProvider.Support support, List values) {
        List<SubscriberGroupAction> result = new ArrayList<>();
        getResultType(support.getQuery())
                .ifPresent(type -> {
                    //noinspection SwitchStatementWithTooFewBranches
                    switch (type) {
                        case SUBSCRIBER: {
                            result.add(new AddToGroup(store, shell, support, values));
                            result.add(new RemoveFromGroup(store, shell, support, values));
                            break;
                        }
                    }
                });
        return result;
    }

    /**
     * Because the constructor is private, only the nested classes can extend this class.
     */
    private SubscriberGroupAction(MTStore store, Shell shell, String name, MTQueryActionProvider.Support support,
                                  List<MTSubscriber> values) {
        super(shell, name,
                new HiDpiIcon(URLS.createURL("icon:t24/users_relation.png")), support, values);
        this.store = store;
    }

    MTStore getStore() {
        return store;
    }

    @Override
    public boolean isLazy() {
        return true;
    }

    @Override
    public boolean isToolbarAction() {
        return false;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public boolean isEnabled() {
        // Example: selecting a user and a group gives false, because allMatch fails on the group.
        // Selecting two users with a SUBSCRIBER query gives true.
        return getResultType(getSupport().getQuery())
                .map(type -> type == QueryBuilderFactory.QueryType.SUBSCRIBER &&
                        !getValues().isEmpty() &&
                        getValues().stream().allMatch(s -> !s.isGroup()))
                .orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
    }

    private static class AddToGroup extends SubscriberGroupAction<MTSubscriber> {

        public AddToGroup(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSubscriber> values) {
            super(store, shell, Babel.getInstance().getString("SubscriberGroupAction.addToGroup"), support, values);
        }

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/users_relation_add.png"));
        }

        @Override
        public Optional<String> getToolTip() {
            return Optional.of(Babel.getInstance().getString("SubscriberGroupAction.addToGroupDesc"));
        }

        @Override
        public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
            // Runs a group query in the current workspace each time it is called, on the calling
            // thread.
            return getStore().getCurrentWorkspace()
                           .createQuery()
                           .subscribers()
                           .selectAll()
                           .withSubscriberTypes(Arrays.asList(MTSubscriberQuery.SubscriberType.GROUP))
                           .execute()
                           .getIterator(MTSubscriber.class)
                           .stream()
                           .filter(this::canAddToGroup)
                           .map(s -> new AddToGroupAction(getStore(), getShell(), getSupport(), getValues(), s))
                           .collect(Collectors.toList());
        }

        /**
         * Example: if A is already in the group and B is not, the group is offered, and its child
         * still calls addMember for both A and B.
         */
        private boolean canAddToGroup(MTSubscriber group) {
            return getValues()
                           .stream()
                           .anyMatch(s -> !s.isMemberOfGroup(group));
        }

        private class AddToGroupAction extends AbstractQueryAction<MTSubscriber> {
            private final MTSubscriber group;

            public AddToGroupAction(MTStore store, Shell shell, MTQueryActionProvider.Support support,
                                    List<MTSubscriber> values, MTSubscriber group) {
                // The title is the group's full name, or an empty string when it has none.
                super(shell, group.getFullName().orElse(""),
                        new HiDpiIcon(URLS.createURL("icon:t24/users_relation.png")), support, values);
                this.group = group;
            }

            @Override
            public boolean isEnabled() {
                // Always enabled, since loadLazyActions has already filtered out groups that would
                // not change.
                return true;
            }

            @Override
            public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
                SwingWorker w = new SwingWorker<List<Object>, Void>() {
                    @Override
                    protected List<Object> doInBackground() throws Exception {
                        // Adds every selected subscriber, then saves the group once. It returns a
                        // copy of the values as the updated entities.
                        getValues().forEach(group::addMember);
                        group.save();
                        return new ArrayList<>(getValues());
                    }

                    @Override
                    protected void done() {
                        try {
                            // Runs on the event thread and forwards the selected subscribers. A
                            // background failure is rethrown as a RuntimeException.
                            getSupport().valuesUpdated(get());
                        } catch (ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                };
                getShell().showProgress(w, Babel.getInstance().getString("SubscriberGroupAction.updating"));
                w.execute();
            }
        }
    }

    private static class RemoveFromGroup extends SubscriberGroupAction<MTSubscriber> {

        public RemoveFromGroup(MTStore store, Shell shell, MTQueryActionProvider.Support support,
                               List<MTSubscriber> values) {
            super(store, shell, Babel.getInstance().getString("SubscriberGroupAction.removeFromGroup"),
                    support, values);
        }

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/users_relation_delete.png"));
        }

        @Override
        public Optional<String> getToolTip() {
            return Optional.of(Babel.getInstance().getString("SubscriberGroupAction.removeFromGroupDesc"));
        }

        @Override
        public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
            return getStore().getCurrentWorkspace()
                           .createQuery()
                           .subscribers()
                           .selectAll()
                           .withSubscriberTypes(Arrays.asList(MTSubscriberQuery.SubscriberType.GROUP))
                           .execute()
                           .getIterator(MTSubscriber.class)
                           .stream()
                           .filter(this::canRemoveFromGroup)
                           .map(s -> new RemoveFromGroupAction(getStore(), getShell(), getSupport(), getValues(), s))
                           .collect(Collectors.toList());
        }

        /**
         * A group is offered when at least one selected subscriber is a member of it.
         */
        private boolean canRemoveFromGroup(MTSubscriber group) {
            return getValues()
                           .stream()
                           .anyMatch(s -> s.isMemberOfGroup(group));
        }

        private class RemoveFromGroupAction extends AbstractQueryAction<MTSubscriber> {
            private final MTSubscriber group;

            public RemoveFromGroupAction(MTStore store, Shell shell, MTQueryActionProvider.Support support,
                                         List<MTSubscriber> values, MTSubscriber group) {
                super(shell, group.getFullName().orElse(""),
                        new HiDpiIcon(URLS.createURL("icon:t24/users_relation.png")), support, values);
                this.group = group;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
                SwingWorker w = new SwingWorker<List<Object>, Void>() {
                    @Override
                    protected List<Object> doInBackground() throws Exception {
                        // Calls removeMember for every selected subscriber, including those not in
                        // the group, then saves the group once.
                        getValues().forEach(group::removeMember);
                        group.save();
                        return new ArrayList<>(getValues());
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                            // Reports the same selected subscribers as updated, whichever of them
                            // were members.
                            getSupport().valuesUpdated(get());
                        } catch (ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                };
                getShell().showProgress(w, Babel.getInstance().getString("SubscriberGroupAction.updating"));
                w.execute();
            }
        }

    }
}
