/*
 * Builds a popup menu of filters. Picking an item passes its filter to onChoose, and the filter's
 * description, if present, becomes the item's tooltip. Filters that are not LOW priority come
 * first in input order; LOW ones are appended only when showAllFilters is set, and otherwise a
 * final entry runs showAll.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.ui.dialog.UIPopupMenu;

public class FilterChooser extends UIPopupMenu {

    public FilterChooser(List<QueryFilter> filters, Consumer<QueryFilter> onChoose,
            boolean showAllFilters, Runnable showAll) {
        super(15);

        // Keeps the input order of the filters that are not LOW priority.
        List<QueryFilter> availableFilters = filters.stream()
                .filter(filter -> filter.getPriority() != MTQueryActionProvider.Priority.LOW)
                .collect(Collectors.toList());

        // LOW priority filters are offered only when showAllFilters is set, and always after all
        // the others; otherwise a last entry runs showAll.
        if (showAllFilters) {
            availableFilters.addAll(filters.stream()
                    .filter(filter -> filter.getPriority() == MTQueryActionProvider.Priority.LOW)
                    .collect(Collectors.toList()));
        }

        availableFilters.forEach(filter -> {
            Action a = new AbstractAction(filter.getName(), filter.getIcon()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onChoose.accept(filter);
                }
            };
            // The item gets a tooltip only when the filter provides a description.
            filter.getDescription().ifPresent(desc -> a.putValue(Action.SHORT_DESCRIPTION,
                    desc));
            add(a).setFont(QueryBuilderImpl.CONTROL_FONT);
        });
        // Shown only when some LOW filter was left out. Example: five filters, two of them LOW,
        // give three items plus this one.
        if (!showAllFilters && availableFilters.size() < filters.size()) {
            add(new AbstractAction(Babel.getInstance().getString("QueryBuilder.moreFilters")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showAll.run();
                }
            }).setFont(QueryBuilderImpl.CONTROL_FONT);
        }
    }
}
