/*
 * Lists values as rows of an icon and a check box, in columns of up to 15. Subclasses supply each
 * value's name and icon and receive the selection through setSelected. The panel keeps its own set
 * of selected values. Each toggle updates the set and passes a new list of it to setSelected. In
 * single-selection mode only the first preselected value is kept, and checking a box unchecks the
 * rest.
 */
package se.pelrabex.mt.queries.builders.filters.editors;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.queries.builders.QueryBuilderImpl;

public abstract class MultipleSelectionPanel<T> extends JPanel {

	/**
	 * A copy of the caller's list. Lists returned from it follow HashSet iteration order, not the
	 * order of the available values.
	 */
	private final Set<T> selected;

	private final Set<JCheckBox> controls = new HashSet<>();

	protected abstract String getName(T value);

	protected abstract Icon getIcon(T value);

	protected abstract void setSelected(List<T> selected);

	public MultipleSelectionPanel(List<T> available, List<T> selected, boolean multipleSelectionEnabled) {
		// Given the selection [B, C] in single mode, only B starts checked. An empty selection
		// leaves every box clear.
		if (!multipleSelectionEnabled && selected.size() > 0) {
			this.selected = new HashSet<>(List.of(selected.get(0)));
		} else {
			this.selected = new HashSet<>(selected);
		}
		setLayout(new BorderLayout());

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		var rows = new JPanel(new HorizontalLayout());

		var column = new JPanel(new VerticalLayout());

		add(rows, BorderLayout.CENTER);

		int count = 0;
		for (var value : available) {

			// At indexes 0, 15, 30 and so on, the column built so far is attached and a new one
			// begun. The last column is attached after the loop.
			if (count++ % 15 == 0) {
				rows.add(column);
				column = new JPanel(new VerticalLayout());
			}

			JPanel innerRow = new JPanel(new HorizontalLayout());

			var iconLabel = new JLabel(getIcon(value));

			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
			
			innerRow.add(iconLabel);

			var cb = new JCheckBox(getName(value), this.selected.contains(value));
			controls.add(cb);
			cb.setFont(QueryBuilderImpl.CONTROL_FONT);
			cb.addItemListener(evt -> {
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					if (!multipleSelectionEnabled) {
						// Unchecking the other boxes fires their own listeners, which remove their
						// values and call selectionChanged, so setSelected can run once per
						// cleared box before this one's call.
						clearOtherSelection(value, cb);
					}
					this.selected.add(value);
				} else {
					this.selected.remove(value);
				}
				selectionChanged();
			});

			innerRow.add(cb);

			column.add(innerRow);
		}

		rows.add(column);
	}

	public MultipleSelectionPanel(List<T> available, List<T> selected) {
		this(available, selected, true);
	}

	private void selectionChanged() {
		// A new list each time, so the receiver can keep it while this set keeps changing.
		setSelected(new ArrayList<>(this.selected));
	}

	private void clearOtherSelection(T newValue, JCheckBox selectedCb) {
		// Only newValue stays in the set.
		this.selected.removeIf(v -> !v.equals(newValue));
		this.controls.forEach(cb -> {
			if (cb != selectedCb) {
				cb.setSelected(false);
			}
		});
	}

}
