/*
 * Lets the user add or remove approvers on several selected models at once from a query result.
 * getCompatible creates the action only for a remote store and a query whose result type is MODEL,
 * and the constructor keeps only the models the current user can write. performAction loads
 * enabled user headers off the event thread, then opens a MultiUpdateUI popup driven by the
 * adapter from createModel. The adapter edits each model's approver set in memory, and persist
 * writes the approver sets of the targets it is given to the model store in the background, then
 * hands those targets back to the support.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ApproverAction
    extends AbstractQueryAction<MTModel>{

    private final MTStore store;

    /**
     * Returns an empty list unless the store is remote and the query's result type is known and
     * equal to MODEL; in that case the list holds exactly one action. The raw values list is
     * expected to hold MTModel elements, because the constructor treats it as List<MTModel>.
     */
    public static List<ApproverAction> getCompatible(MTStore store, Shell shell,
                                                     WidgetFactory widgetFactory,
                                                     MTQueryActionProvider.Support support,
                                                     List values){
        List<ApproverAction> result = new ArrayList<>();
        if(store.isRemote()){
            getResultType(support.getQuery()).ifPresent(type -> {
                // Only MODEL is handled, so any other result type leaves the list empty.
                switch(type){
                    case MODEL:
                        result.add(new ApproverAction(store, shell, support, values));
                        break;
                }
            });
        }

        return result;
    }


    private ApproverAction(MTStore store,
                           Shell shell,
                           MTQueryActionProvider.Support support,
                           List<MTModel> values) {

        // The last argument narrows the selection to models the current user may write, so
        // getValues, the tooltip and the popup only see writable models. For example, three
        // selected models with one writable give an action that works on that one model.
        super(shell,
              Babel.getInstance().getString("ApproverAction.title"),
              new HiDpiIcon(URLS.createURL("icon:t24/hand_thumb_up.png")),
              support,
              values.stream().filter(m -> m.canUserWrite(store.getCurrentUser())).collect(Collectors.toList()));

        this.store = store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getToolTip() {
        // An empty list here means that none of the selected models is writable, so the tooltip
        // explains why nothing can be done.
        if(getValues().isEmpty()){
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        }
        else{
            return Optional.of(Babel.getInstance().getString("ApproverAction.description"));
        }
    }

    @Override
    public boolean isEnabled() {
        // The query type is checked again at call time; an unknown type or an empty writable
        // selection gives false.
        return getResultType(getSupport().getQuery())
                .map(type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.MODEL)
                .orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point location, MTRemoteChangeHandler errorHandler) {
        // The user lookup runs in doInBackground on a worker thread, and done runs on the event
        // thread, where building the popup is allowed.
        new SwingWorker<List<MTUserHeader>,Void>() {
            @Override
            protected List<MTUserHeader> doInBackground() throws Exception {
                // Disabled users are dropped, and the rest are sorted by full name using
                // String.compareTo, which is case sensitive, so "Zed" sorts before "anna".
                return store.getCurrentRepository().findUserHeaders().stream()
                        .filter(MTUserHeader::isEnabled)
                        .sorted((a,b) -> a.getFullName().compareTo(b.getFullName()))
                        .collect(Collectors.toList());
            }

            @Override
            protected void done() {
                try {
                    // get() returns the sorted users or throws if the lookup failed; any failure
                    // is rethrown as a RuntimeException on the event thread, and then no popup is
                    // shown.
                    MultiUpdateUI<MTModel,MTUserHeader> ui = new MultiUpdateUI<>(getValues(), get(), createModel(), Optional.empty());
                    // Saving is delegated to ui.save, cancelling runs nothing, and ui.isInputValid
                    // decides whether input is accepted; the popup is placed relative to the
                    // invoker at the given location.
                    getSupport().showPopup(ui, Optional.of(Babel.getInstance().getString("ApproverAction.description")),
                            ui::save, //on save
                            () -> { //on cancel

                            },
                            ui::isInputValid,
                            invoker,
                            location);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.execute();
    }

    /**
     * Adapter that tells MultiUpdateUI how to label users and how to read and change approver
     * membership on a model.
     */
    private MultiUpdateUI.MultiUpdateModel<MTModel,MTUserHeader> createModel(){
        return new MultiUpdateUI.MultiUpdateModel<>() {
            @Override
            public String getValueTitle(MTUserHeader value) {
                return value.getFullName();
            }

            @Override
            public Icon getValueIcon(MTUserHeader value) {
                // Every user gets the same icon, and a new HiDpiIcon is built on each call.
                return new HiDpiIcon(URLS.createURL("icon:t24/user.png"));
            }

            @Override
            public boolean isSet(MTModel target, MTUserHeader value) {
                // Membership depends on how MTUserHeader defines equality.
                return target.getApprovers().contains(value);
            }

            @Override
            public boolean set(MTModel target, MTUserHeader value) {
                // Returns false and leaves the model untouched when the user is already an
                // approver; true tells the caller that the model changed.
                if(target.getApprovers().contains(value)){
                    return false;
                }
                else{
                    // A new HashSet copy is built and passed to setApprovers, so the collection
                    // that getApprovers returned is never modified in place.
                    Set<MTUserHeader> approvers = new HashSet<>(target.getApprovers());
                    approvers.add(value);

                    target.setApprovers(approvers);
                    return true;
                }
            }

            @Override
            public boolean unset(MTModel target, MTUserHeader value) {
                // Mirrors set: false when the user is not an approver, otherwise a copy without
                // the user replaces the set and true is returned.
                if(!target.getApprovers().contains(value)){
                    return false;
                }
                else{
                    Set<MTUserHeader> approvers = new HashSet<>(target.getApprovers());
                    approvers.remove(value);

                    target.setApprovers(approvers);
                    return true;
                }
            }

            @Override
            public void persist(Collection<MTModel> updatedTargets) {

                // This future drives the shell's progress display and is completed in done.
                CompletableFuture<Void> future = new CompletableFuture<>();
                getShell().showProgress(future, Babel.getInstance().getString("ApproverAction.updating"));

                new SwingWorker<List<Object>,Void>() {
                    @Override
                    protected List<Object> doInBackground() throws Exception {
                        //Short pause before storing the changes
                        Thread.sleep(250);

                        // Each model maps to a snapshot copy of its approvers. Collectors.toMap
                        // throws IllegalStateException if the same model appears twice in
                        // updatedTargets, which fails the background task.
                        Map<MTModel, Set<? extends MTUserHeader>> approverMap = updatedTargets.stream()
                                .collect(Collectors.toMap(model -> model, model -> new HashSet<>(model.getApprovers())));

                        // All changed approver sets go to the model store in a single call.
                        store.getModelStore().setApprovers(approverMap);

                        // Returns a copy of the targets so that done can report them through
                        // valuesUpdated.
                        return new ArrayList<>(updatedTargets);
                    }

                    @Override
                    protected void done() {
                        try {
                            // The future is completed before get(), so progress ends even when
                            // storing failed; in that case get() throws, the error is rethrown as
                            // a RuntimeException, and valuesUpdated is skipped.
                            future.complete(null);
                            getSupport().valuesUpdated(get());
                        } catch (ExecutionException | InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }.execute();

            }
        };

    }
}
