/*
 * Shows one checkbox for each result column of a query result model, in a vertically scrolling
 * list. A box starts ticked when the model's column filter gives its column a position. Each
 * toggle calls the supplied callback with this panel and then works out again which boxes may be
 * changed. The callback can read the new selection through getFilter, which orders columns against
 * the filter captured at construction.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;

public class QueryColumnFilter extends JScrollPane {

    private final QueryResultModel<?,?> model;

    private final Map<String,JCheckBox> columnControls;

    /**
     * The column filter as it was when the panel was built; getFilter sorts against it, so columns
     * already shown keep their relative order however many toggles follow.
     */
    private final Function<String,Optional<Integer>> oldFilter;

    private final JPanel content;

    public QueryColumnFilter(QueryResultModel<?,?> model,
            Consumer<QueryColumnFilter> onChange) {
        super(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.model = model;
        this.columnControls = new HashMap<>();
        this.oldFilter = model.getColumnFilter();

        // Checkboxes are added here in the model's column order, and position() uses a box's index
        // in this panel as the order for newly ticked columns.
        content = new JPanel(new VerticalLayout());
        setViewportView(content);
        setBorder(null);
        getVerticalScrollBar().setUnitIncrement(20);

        Function<String,Optional<Integer>> currentFilter = model.getColumnFilter();
        List<String> columns = model.getResultColumns();
        for (String col : columns) {
            // A column starts ticked exactly when the model's current filter returns a position
            // for it.
            JCheckBox control = new JCheckBox(model.getResultColumnName(col),
                    currentFilter.apply(col).isPresent());
            control.setFont(QueryBuilderImpl.CONTROL_FONT);
            // The column id is stored on the box so that updateControls can ask the model whether
            // that column is mandatory.
            control.putClientProperty("columnId", col);
            columnControls.put(col, control);
            control.addActionListener(evt -> {
                // The callback runs before updateControls, so it sees the new selection but still
                // the enabled states from before the toggle.
                onChange.accept(this);
                updateControls();
            });
            content.add(control);
        }

        // Applies the mandatory and last-ticked rules to the initial selection before the panel is
        // shown.
        updateControls();
    }

    /**
     * Builds a function that maps each ticked column id to its display index and every unticked
     * column to empty. For example, take an old filter of A→0 and C→1, and a user who also ticks B
     * (panel index 1) and D (panel index 3). The sort gives A, C, B, D, so B maps to 2 and D maps
     * to 3.
     */
    public Function<String,Optional<Integer>> getFilter() {
        // Columns keep their previous order; newly selected ones follow in panel order
        List<String> orderedColumns = columnControls.entrySet().stream()
            .filter(e -> e.getValue().isSelected())
            .sorted((a, b) -> {
                Optional<Integer> aPos = oldFilter.apply(a.getKey());
                Optional<Integer> bPos = oldFilter.apply(b.getKey());
                if (aPos.isPresent() && bPos.isPresent()) {
                    return Integer.compare(aPos.get(), bPos.get());
                } else if (aPos.isPresent ()) {
                    return -1;
                } else if (bPos.isPresent()) {
                    return 1;
                } else {
                    // Only ticked entries reach the comparator, so position finds each box and
                    // neither get call can be empty.
                    return Integer.compare(position(a.getValue()).get(), position(b.getValue()).get());
                }
            })
            .map(e -> e.getKey())
            .collect(Collectors.toList());

        // Each lookup searches the list linearly, and the list is fixed when getFilter returns;
        // later toggles need a new call.
        return column -> orderedColumns.contains(column) ?
                Optional.of(orderedColumns.indexOf(column)) : Optional.empty();
    }

    /**
     * Returns the box's index among the panel's children, or empty if the box is unticked or not
     * in the panel.
     */
    private Optional<Integer> position(JCheckBox cb) {
        for (int i=0; i<content.getComponentCount(); i++) {
            Component c = content.getComponent(i);
            if (c == cb) {
                return cb.isSelected() ? Optional.of(i) : Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Disables the boxes of mandatory columns. When exactly one column is ticked, it also disables
     * that box, so the user can never clear the last column. For example, with A ticked alone, A
     * is greyed out while the unticked boxes stay enabled.
     */
    private void updateControls() {
        int columnCount = columnControls.values().stream()
            .map(c -> c.isSelected() ? 1 : 0)
            .reduce(0,Integer::sum);
        columnControls.values().forEach(c -> {
            // A box without a column id is looked up as the empty string.
            boolean mandatory = model.isColumnMandatory(Objects.toString(c.getClientProperty("columnId"), ""));
            c.setEnabled(!mandatory &&
                    (!c.isSelected() || columnCount != 1));
        });
    }
}
