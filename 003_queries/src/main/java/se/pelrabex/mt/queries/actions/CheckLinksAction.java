/*
 * Offers a low-priority query action that checks the links of documents in a query's result.
 * getCompatible creates the action only when the query's result type is DOCUMENT, and the action
 * then works on the documents the current user may write. Both the tooltip and the enabled state
 * depend on whether getValues is empty. performAction passes that same list to a CheckLinksPanel
 * shown in a popup, with the panel's save, cancel and isInputValid as the popup's callbacks.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class CheckLinksAction extends AbstractQueryAction<MTDocument> {

    private final MTStore store;

    /**
     * Returns a list with at most one action: one for a DOCUMENT result type, and an empty list
     * for any other type or when the query has no result type.
     */
    public static List<CheckLinksAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values) {
        List<CheckLinksAction> result = new ArrayList();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case DOCUMENT:
                    result.add(new CheckLinksAction(store, shell, support, values));
                    break;
            }
        });
        return result;
    }

    private CheckLinksAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTDocument> values) {
        // The values are narrowed to documents the current user can write before they reach the
        // superclass, so read-only documents are left out of the action's list.
        super(shell, Babel.getInstance().getString("CheckLinksAction.title"), new HiDpiIcon(URLS.createURL("icon:t24/link_view.png")), support, values.stream().filter(m -> m.canUserWrite(store.getCurrentUser())).collect(Collectors.toList()));
        this.store = store;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getToolTip() {
        // An empty list, meaning nothing writable, shows the no-results text instead of the
        // description.
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noResults"));
        } else {
            return Optional.of(Babel.getInstance().getString("CheckLinksAction.description"));
        }
    }

    @Override
    protected List<MTDocument> getValues() {
        // With nothing selected, the action covers every value the query returned, cast to
        // MTDocument and kept only if the current user may write it, instead of the list built
        // in the constructor.
        if (getSupport().isEmptySelection()) {
            return (List) getSupport().getAllValues().stream().map(MTDocument.class::cast).filter(m -> m.canUserWrite(store.getCurrentUser())).collect(Collectors.toList());
        } else {
            return super.getValues();
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when at least one writable document is in scope, using the same getValues
        // that performAction passes on.
        return !getValues().isEmpty();
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // getValues is computed again here, so with an empty selection the panel gets the query's
        // full result, filtered to writable documents as it is at this moment.
        CheckLinksPanel ui = new CheckLinksPanel(store, getValues());
        getSupport().showPopup(ui, Optional.empty(), ui::save, ui::cancel, ui::isInputValid, invoker, p, true);
    }

}
