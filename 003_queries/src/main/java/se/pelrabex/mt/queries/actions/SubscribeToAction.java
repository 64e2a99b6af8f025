/*
 * Offers a query action on subscriber results from a remote store, opening a
 * SubscribeToModelsPanel for the selected subscribers. getCompatible creates the action only when
 * the store is remote and the query returns subscribers. The panel saves its changes through the
 * shell, and the subscribers it reports are passed back to the query support.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscribeToAction extends AbstractQueryAction<MTSubscriber> {

    private final MTStore store;

    public static List<SubscribeToAction> getCompatible(MTStore store, Shell shell,
            MTQueryActionProvider.Support support, List values) {
        List<SubscribeToAction> result = new ArrayList<>();
        // Returns an empty list for a store that is not remote, or for a result type other than
        // SUBSCRIBER, or when no type is found.
        if (store.isRemote()) {
            getResultType(support.getQuery()).ifPresent(type -> {
                switch (type) {
                    case SUBSCRIBER:
                        result.add(new SubscribeToAction(store, shell, support, values));
                        break;
                    default:
                }
            });
        }
        return result;
    }

    private SubscribeToAction(MTStore store, Shell shell,
            MTQueryActionProvider.Support support,
            List<MTSubscriber> values) {
        // Every given subscriber becomes a value, copied into a new list with no filtering.
        super(shell,
                Babel.getInstance().getString("SubscribeToAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape_star.png")),
                support,
                values.stream().collect(Collectors.toList()));
        this.store = store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public Optional<String> getToolTip() {
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        }
        return Optional.of(Babel.getInstance().getString("SubscribeToAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Enabled only for a SUBSCRIBER result type with at least one value; when no type is
        // found, it is disabled.
        return getResultType(getSupport().getQuery())
                .map(type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.SUBSCRIBER)
                .orElse(false);
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The panel receives the store and the current values. The first callback passed to
        // showPopup asks it to save through the shell and forwards the subscribers it reports to
        // valuesUpdated; the second does nothing.
        SubscribeToModelsPanel editor = new SubscribeToModelsPanel(store, getValues());
        getSupport().showPopup(editor, Optional.empty(), () -> {
            editor.saveChanges(getShell(), subscribers -> {
                getSupport().valuesUpdated(subscribers);
            });
        }, () -> {
        }, () -> editor.isInputValid(), invoker, p, false, false);

    }

}
