/*
 * Offers a reorder-attributes action for queries whose result type is ATTRIBUTE_TYPE, only to
 * users holding MANAGE_FIELDS. Performing it loads every attribute type of the current repository
 * on a background thread and then shows AttributeOrderUI in a popup through Support. On
 * confirmation, only the attribute types whose order changed are saved on another worker, with a
 * progress indicator shown meanwhile, and the saved values are then reported back through
 * Support.valuesUpdated.
 */
package se.pelrabex.mt.queries.actions;

import static se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.Priority;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.Support;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AttributeOrderAction extends AbstractQueryAction<MTAttributeType> {
    private final MTStore store;
    private final List<Type> types;

    /**
     * Returns an empty list when the privilege is missing, when the query has no result type or
     * when the type is anything other than ATTRIBUTE_TYPE; otherwise it returns one action. The
     * raw values list is passed on unchecked.
     */
    public static List<AttributeOrderAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, Support support, List<Type> types, List values){
        List<AttributeOrderAction> result = new ArrayList<>();

        if(!store.getCurrentUser().hasPrivileges(MANAGE_FIELDS)) return result;

        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case ATTRIBUTE_TYPE -> result.add(new AttributeOrderAction(
                    store,
                    shell,
                    support,
                    types,
                    values
                ));
            }
        });

        return result;
    }

    private AttributeOrderAction(MTStore store, Shell shell, Support support, List<Type> types, List<MTAttributeType> values) {
        super(shell, Babel.getInstance().getString("AttributeOrderAction.title"), new HiDpiIcon(URLS.createURL("icon:t24/sort_ascending.png")), support, values);
        this.store = store;
        this.types = types;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString("AttributeOrderAction.description"));
    }

    @Override
    public boolean isContextAction() {
        // ActionPopup's filters all require a context action, so they never list this one.
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The attribute types are fetched off the event thread, and the UI is built in done() on
        // the event thread because it creates Swing components.
        new SwingWorker<List<MTAttributeType>, Void>(){
            @Override
            protected List<MTAttributeType> doInBackground() throws Exception {
                return store.getCurrentRepository().findAttributeTypes();
            }

            @Override
            protected void done() {
                try {
                    AttributeOrderUI ui = new AttributeOrderUI(types, get(), invoker);
                    // The first runnable persists whatever the UI reports as changed, and the
                    // second does nothing.
                    JDialog popup = getSupport().showPopup(ui, getToolTip(), () -> persist(ui.getUpdatedTypes()), () -> {}, () -> true, invoker, p, true);
                    // Repacks the dialog whenever the UI swaps in another attribute list, so its
                    // size follows the content.
                    ui.setResizeListener(popup::pack);
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
        }.execute();
    }

    private void persist(Set<MTAttributeType> updatedTargets){
        // When no connection changed, nothing is saved and no progress is shown.
        if(!updatedTargets.isEmpty()){
            CompletableFuture<Void> f = new CompletableFuture<>();
            getShell().showProgress(f, Babel.getInstance().getString("AttributeOrderAction.updating"));

            new SwingWorker<List<Object>, Void>(){
                @Override
                protected List<Object> doInBackground() throws Exception {
                    Thread.sleep(250);
                    List<Object> updated = new ArrayList<>();
                    updatedTargets.forEach(value -> {
                        value.save();
                        updated.add(value);
                    });
                    return updated;
                }

                @Override
                protected void done() {
                    try {
                        // The progress future is completed before get(), so the indicator ends
                        // even when a save failed; that failure then surfaces as a
                        // RuntimeException.
                        f.complete(null);
                        getSupport().valuesUpdated(get());
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e);
                    }
                }
            }.execute();
        }
    }
}
