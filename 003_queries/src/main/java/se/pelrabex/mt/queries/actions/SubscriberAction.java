/*
 * Query action that opens a subscriber editor for the models in a query result. It is offered only
 * for a remote store whose query returns models. The constructor keeps only the models the user
 * may write. The action is enabled while any of them remain, and on confirm the editor saves and
 * reports the updated values back to the support.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscriberAction extends AbstractQueryAction<MTModel> {
    private final MTStore store;

    /**
     * Returns an empty list unless the store is remote and the query result type is MODEL. The raw
     * values list is passed to the constructor unchecked.
     */
    public static List<SubscriberAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
                                                       MTQueryActionProvider.Support support, List values) {
        List<SubscriberAction> result = new ArrayList<>();
        if (store.isRemote()) {
            getResultType(support.getQuery())
                    .ifPresent(type -> {
                        switch (type) {
                            case MODEL: {
                                result.add(new SubscriberAction(store, shell, support, values));
                                break;
                            }
                        }
                    });
        }
        return result;
    }

    private SubscriberAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values) {
        // Models the user cannot write are dropped here. If none remain, isEnabled returns false
        // and the tooltip shows the no-selection text.
        super(shell, Babel.getInstance().getString("SubscriberAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/user_earth.png")), support,
                values.stream().filter(m -> m.canUserWrite()).collect(Collectors.toList()));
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
        return Optional.of(Babel.getInstance().getString("SubscriberAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Requires a MODEL result type and a non-empty list of writable values. It is false when
        // the type cannot be determined.
        return getResultType(getSupport().getQuery())
                .map(type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.MODEL)
                .orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        ModelSubscribersPanel editor = new ModelSubscribersPanel(store, getValues());
        // The confirm callback saves and forwards the updated entities to valuesUpdated. The
        // cancel callback does nothing, and isInputValid decides whether the confirm can proceed.
        getSupport().showPopup(editor, Optional.empty(),
                () -> {
                    editor.saveChanges(getShell(), models -> getSupport().valuesUpdated(models));
                },
                () -> {
                }, () -> editor.isInputValid(), invoker, p, false, false);
    }
}
