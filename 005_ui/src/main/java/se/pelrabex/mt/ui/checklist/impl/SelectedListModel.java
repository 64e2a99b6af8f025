/*
 * Mirrors the selected rows of a ChecklistModel as a list, optionally narrowed by a filter string
 * that is tested against each loaded value. Every table-model event triggers a full rebuild. The
 * rebuild is announced to list listeners as the removal of all old entries followed by the
 * addition of all new ones.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;

/**
 * List model for the selected items of the checklist
 *
 * @param <ID> id type
 * @param <T> item type
 */
class SelectedListModel<ID, T> implements ListModel<T> {

    private final EventListenerList listeners = new EventListenerList();
    private final List<ChecklistItem<ID, T>> rows = new ArrayList<>();
    private final ChecklistModel<ID, T> tableModel;
    /**
     * Tests a loaded value against the current filter text; it is only called while the filter is
     * non-blank.
     */
    private final BiPredicate<T, String> filterFn;
    /**
     * Null or blank means unfiltered.
     */
    private String filter;

    public SelectedListModel(ChecklistModel<ID, T> tableModel, BiPredicate<T, String> filterFn) {
        this.filterFn = filterFn;
        this.tableModel = tableModel;
        this.tableModel.addTableModelListener((TableModelEvent e) -> {
            refresh();
        });
    }

    public boolean isFiltered() {
        return this.filter != null && !this.filter.isBlank();
    }

    public int getUnfilteredSize() {
        // Counts every selected row, including rows the filter hides and rows still loading.
        return this.tableModel.getSelectedRows().size();
    }

    @Override
    public int getSize() {
        return this.rows.size();
    }

    @Override
    public T getElementAt(int index) {
        // Null for a row whose value has not loaded; this only happens unfiltered, since filtering
        // skips such rows.
        return this.rows.get(index).getValue().orElse(null);
    }

    @Override
    public void addListDataListener(ListDataListener l) {
        this.listeners.add(ListDataListener.class, l);
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
        this.listeners.remove(ListDataListener.class, l);
    }

    public Stream<ChecklistItem<ID, T>> rows() {
        return this.rows.stream();
    }

    public void setFilter(String filter) {
        this.filter = filter;
        refresh();
    }

    /**
     * Deselects instead of removing directly: the table update fired by setSelected triggers
     * refresh, which drops the row. Out-of-range indexes are ignored.
     */
    public void removeRow(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < this.rows.size()) {
            final ChecklistItem<ID, T> selectedItem = this.rows.get(rowIndex);
            selectedItem.setSelected(false);
        }
    }

    /**
     * Rebuilds from scratch; for example 3 entries before and 2 after fires removed 0..2 and then
     * added 0..1.
     */
    private void refresh() {
        int oldSize = rows.size();
        this.rows.clear();
        if (oldSize > 0) {
            fireRemoved(0, oldSize - 1);
        }
        if (isFiltered()) {
            for (ChecklistItem<ID, T> item : this.tableModel.getSelectedRows()) {
                // With a filter, rows whose value has not loaded yet stay out until a later table
                // event brings them in.
                item.getValue().ifPresent(value -> {
                    if (this.filterFn.test(value, this.filter)) {
                        this.rows.add(item);
                    }
                });
            }
        } else {
            for (ChecklistItem<ID, T> item : this.tableModel.getSelectedRows()) {
                this.rows.add(item);
            }
        }
        if (!rows.isEmpty()) {
            fireAdded(0, rows.size() - 1);
        } else if (oldSize == 0) {
            // Nothing shown before or after, yet the unfiltered selection may have changed.
            fireChanged();
        }
    }

    private void fireAdded(int index1, int index2) {
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index1, index2);
        for (ListDataListener l : this.listeners.getListeners(ListDataListener.class)) {
            l.intervalAdded(evt);
        }
    }

    private void fireChanged() {
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
        for (ListDataListener l : this.listeners.getListeners(ListDataListener.class)) {
            l.contentsChanged(evt);
        }
    }

    private void fireRemoved(int index1, int index2) {
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index1, index2);
        for (ListDataListener l : this.listeners.getListeners(ListDataListener.class)) {
            l.intervalRemoved(evt);
        }
    }

}
