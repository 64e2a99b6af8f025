/*
 * Opens the revisions view of a single selected item in the shell editor. getCompatible creates a
 * Models action for queries whose result type is MODEL. isEnabled requires exactly one selected
 * value that the subclass accepts, and performAction then opens that value's revisions. The
 * tooltip tells the user when the selection is not exactly one item.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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

/**
 * An action that shows the revisions of a model.
 */
public abstract class RevisionsAction<T>
        extends AbstractQueryAction<T> {

    /**
     * An empty list means no revisions action fits, as when the query has no result type.
     */
    public static List<RevisionsAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<RevisionsAction> result = new ArrayList<>();

        getResultType(support.getQuery()).ifPresent(t -> {
            switch (t) {
                case MODEL:
                    result.add(new Models(shell, support, values));
                    break;

                case SYMBOL:
                    break;
            }
        });

        return result;
    }

    /**
     * Every revisions action shares the clock-back icon.
     */
    private RevisionsAction(Shell shell, String name, MTQueryActionProvider.Support support, List<T> values) {
        super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/clock_back.png")), support,
                values);
    }

    abstract void showRevisions(T value);

    abstract boolean isEnabled(QueryBuilderFactory.QueryType type, T value);

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // Relies on isEnabled having required exactly one value; on an empty selection get(0)
        // would throw IndexOutOfBoundsException.
        showRevisions(getValues().get(0));
    }

    @Override
    public Optional<String> getToolTip() {
        // With zero or two selected values, for example, the tooltip shows the no-single-selection
        // text instead of the action description.
        if (getValues().size() != 1) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSingleSelection"));
        }
        else {
            return Optional.of(Babel.getInstance().getString("RevisionsAction.description"));
        }
    }

    @Override
    public boolean isEnabled() {
        // Must be one model selected and it must not be the first revision.
        return getResultType(getSupport().getQuery())
                .map(t -> getValues().size() == 1 && isEnabled(t, getValues().get(0)))
                .orElse(false);
    }

    private static class Models
            extends RevisionsAction<MTModel> {

        public Models(Shell shell, MTQueryActionProvider.Support support, List<MTModel> values) {
            super(shell, Babel.getInstance().getString("RevisionsAction.title"), support, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type, MTModel value) {
            // A model whose revision reports isFirst leaves the action disabled even when it is
            // the only selected value.
            return type == QueryBuilderFactory.QueryType.MODEL && !value.getRevision().isFirst();
        }

        @Override
        void showRevisions(MTModel value) {
            // Opens the model in the shell editor with "revisions" as the second argument.
            getShell().edit(value, "revisions");
        }

    }
}
