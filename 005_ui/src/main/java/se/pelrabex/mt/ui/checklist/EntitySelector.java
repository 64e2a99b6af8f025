/*
 * Shows items from a UIChecklistDataSource as a three-column checklist table: a checkbox, an icon
 * with a title, and a gray description, with texts and icons supplied by a UIChecklistItemViewer.
 * The table starts on an empty model and switches to a one-row loading model when load() is
 * called. A SwingWorker then fetches all IDs and their items off the event thread and installs the
 * item model once. Checked items live in the selected list, which the model reads to draw the
 * checkboxes and updates on every edit or row click, and each such change notifies the
 * ChangeListeners. filter() swaps the item list in the background and refreshes the same model.
 */
package se.pelrabex.mt.ui.checklist;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;

public class EntitySelector<ID, T> extends JTable {

	/**
	 * Items backing the rows, replaced as a whole by each load or filter and read by EntityModel
	 * by row index.
	 */
	protected List<T> entities;
	/**
	 * Checked items in the order they were checked. The list is kept across filters, so an item
	 * hidden by a filter stays selected.
	 */
	protected List<T> selected;
	protected final UIChecklistDataSource<ID, T> dataSource;
	protected final UIChecklistItemViewer<T> viewer;
	/**
	 * Null until the first load finishes, and the methods that need rows do nothing while it is
	 * null.
	 */
	protected EntityModel dataModel;
	/**
	 * Kept so that a reload can unregister the previous row listener before adding a new one.
	 */
	private ListSelectionListener rowToggleListener;
	private UISelectAllTableHeader selectAllHeader;

	public EntitySelector(UIChecklistDataSource<ID, T> dataSource, UIChecklistItemViewer<T> viewer) {
		// An empty model gives the table no rows until load() is called.
		setModel(new EmptyModel());
		this.dataSource = dataSource;
		this.viewer = viewer;
		this.selected = new ArrayList<>();
		// Columns keep the preferred widths set by resizeColumns instead of being stretched to
		// fill the viewport.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	}

	public String getTitle(T entity) {
		return viewer.getTitle(entity);
	}

	public Icon getIcon(T entity) {
		return viewer.getIcon(entity);
	}

	public String getDescription(T entity) {
		return viewer.getDescription(entity);
	}

	/**
	 * Has no effect before the first load has finished, since dataModel is created only then.
	 */
	public synchronized void preSelectEntities(List<T> preSelected) {
		if (dataModel != null) {
			dataModel.setPreSelected(preSelected);
		}
	}

	public synchronized void removeEntities(List<T> subEntities) {
		if (dataModel != null) {
			dataModel.removeEntities(subEntities);
		}
	}

	public ID getID(T entity) {
		return dataSource.getIDFromItem(entity);
	}

	/**
	 * Loads every ID, then the items for those IDs. Any failure prints the trace and yields an
	 * empty list, so the table shows no rows instead of failing.
	 */
	public List<T> loadEntities() {
		try {
			List<ID> ids = dataSource.loadAllIDs();
			return dataSource.loadItemsFromIDs(ids);
		} catch (Exception e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * The ID set is copied to a list in the set's own iteration order, so the row order follows
	 * the data source's set.
	 */
	public List<T> filterEntities(String filter) {
		try {
			Set<ID> ids = dataSource.loadFilteredIDs(filter);
			return dataSource.loadItemsFromIDs(List.copyOf(ids));
		} catch (Exception e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	public boolean isSelectionRequired() {
		return false;
	}

	/**
	 * Checks every visible row one at a time. Each setValueAt fires a change and refreshes the
	 * table, so N rows give N change events.
	 */
	@Override
	public void selectAll() {
		for (int row = 0; row < getRowCount(); row++) {
			setValueAt(true, row, 0);
		}
	}

	public void selectNone() {
		for (int row = 0; row < getRowCount(); row++) {
			setValueAt(false, row, 0);
		}
	}

	/**
	 * Empties the selection without firing a change or refreshing the table; the checkboxes show
	 * it on the next repaint or model refresh.
	 */
	public void clearSelected() {
		selected.clear();
	}

	/**
	 * Returns the live list rather than a copy, so callers see later checks, and clearSelected
	 * empties the list they hold.
	 */
	public synchronized List<T> getSelectedEntities() {
		return selected;
	}

	/**
	 * The loading model is set first so the table shows a placeholder row while the worker runs.
	 */
	public synchronized void load() {
		setModel(new LoadingModel());
		new LoadWorker().execute();
	}

	/**
	 * Does not switch to the loading model, so the rows change only when the worker finishes.
	 */
	public synchronized void filter(String filterString) {
		new FilterWorker(filterString).execute();
	}

	protected void fireChange() {
		ChangeEvent evt = new ChangeEvent(this);
		for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
			cl.stateChanged(evt);
		}
	}

	protected class LoadWorker extends SwingWorker<List<T>, Void> {

		@Override
		protected List<T> doInBackground() throws Exception {
			return loadEntities();
		}

		@Override
		protected void done() {
			try {
				entities = get();
				// The columns are configured after setModel because they are taken from the new
				// model. The model and its select-all header are made once, so a reload adds no
				// listener to the table header.
				if (dataModel == null) {
					dataModel = new EntityModel();
				}
				setModel(dataModel);
				if (selectAllHeader == null) {
					selectAllHeader = new UISelectAllTableHeader(getTableHeader());
				}
				// Column 0 holds the checkbox, and its header renderer is the select-all header.
				getColumnModel().getColumn(0).setHeaderRenderer(selectAllHeader);
				setShowGrid(false);
				// Width limits are at most 25 for the checkbox, 150 to 250 for the title and 200
				// to 400 for the description; resizeColumns picks preferred widths within these.
				getColumnModel().getColumn(0).setMaxWidth(25);
				getColumnModel().getColumn(1).setMinWidth(150);
				getColumnModel().getColumn(1).setMaxWidth(250);
				getColumnModel().getColumn(1).setCellRenderer(new EntityRenderer());
				getColumnModel().getColumn(2).setMinWidth(200);
				getColumnModel().getColumn(2).setMaxWidth(400);
				getColumnModel().getColumn(2).setCellRenderer(new EntityRenderer());
				setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				// Removing the previous listener keeps a reload from registering two toggles,
				// which would flip a row twice and undo the click.
				getSelectionModel().removeListSelectionListener(rowToggleListener);
				rowToggleListener = new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						ListSelectionModel lsm = (ListSelectionModel) e.getSource();
						if (!lsm.isSelectionEmpty()) {
							// A click flips the row's checkbox: unchecked becomes checked and
							// checked becomes unchecked. Under single selection, the min index is
							// the clicked row.
							if (getModel().getValueAt(lsm.getMinSelectionIndex(), 0).equals(false)) {
								getModel().setValueAt(true, getSelectedRow(), 0);
							} else {
								getModel().setValueAt(false, getSelectedRow(), 0);
							}
						}
					}
				};
				getSelectionModel().addListSelectionListener(rowToggleListener);
				resizeColumns();
				fireChange();
			} catch (InterruptedException | ExecutionException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	private class FilterWorker extends SwingWorker<List<T>, Void> {

		private final String filterString;

		public FilterWorker(String filterString) {
			this.filterString = filterString;
		}

		@Override
		protected List<T> doInBackground() throws Exception {
			// A null or blank filter reloads the full list instead of querying filtered IDs, so
			// clearing the field brings back every row.
			return filterString == null || filterString.isBlank() ? loadEntities() : filterEntities(filterString);
		}

		@Override
		protected void done() {
			try {
				entities = get();
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException(e);
			}
			// Before the first load there is no model, so the new list is stored but nothing is
			// redrawn until a load sets the model.
			if (dataModel != null) {
				dataModel.fireTableDataChanged();
			}
		}
	}

	/**
	 * Placed by the constructor: one column and no rows.
	 */
	protected class EmptyModel extends AbstractTableModel {

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			return 0;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnName(int column) {
			return "";
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

	}

	/**
	 * Shown during load(): a single blank row under a blank header.
	 */
	protected class LoadingModel extends AbstractTableModel {

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return "";
		}

		@Override
		public String getColumnName(int columnIndex) {
			return "   ";
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

	}

	protected class EntityModel extends AbstractTableModel {

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public int getRowCount() {
			return entities.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			T value = entities.get(rowIndex);
			// Column 0 yields the checked state as a Boolean. Columns 1 and 2 both yield the item
			// itself, which EntityRenderer turns into the title or the description.
			return (columnIndex == 0) ? isSelected(value) : value;
		}

		@Override
		public String getColumnName(int column) {
			return "  ";
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Only column 0 is handled. The row goes through getEntityByRow, and an item that is
			// already selected is not added twice.
			if (columnIndex == 0) {
				boolean value = (boolean) aValue;
				T entity = getEntityByRow(rowIndex);
				if (value) {
					if (!selected.contains(entity)) {
						selected.add(entity);
					}
				} else {
					selected.remove(entity);
				}
				// Listeners are told first, then the whole table is refreshed so that every
				// checkbox is redrawn from selected.
				fireChange();
				fireTableDataChanged();
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Reporting Boolean makes JTable draw and edit column 0 as a checkbox.
			return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
		}

		/**
		 * Scans from the last row upward and returns the first match found, which is the last
		 * matching row, or -1 if none matches. Column 0 holds a Boolean and matches only Boolean
		 * values. For example, items [a, b, a] with value a give row 2.
		 */
		private int getRowByValue(Object value) {
			for (int i = getRowCount() - 1; i >= 0; --i) {
				for (int j = getColumnCount() - 1; j >= 0; --j) {
					if (getValueAt(i, j).equals(value)) {
						return i;
					}
				}
			}
			return -1;
		}

		public void setPreSelected(List<T> subEntities) {
			subEntities.forEach((entity) -> {
				int rowIndex = getRowByValue(entity);
				if (rowIndex != -1) {
					setValueAt(true, rowIndex, 0);
				}
			});
		}

		/**
		 * Unchecks each item found in the table, then removes every equal item from the list.
		 */
		public void removeEntities(List<T> subEntities) {
			subEntities.forEach((entity) -> {
				int rowIndex = getRowByValue(entity);
				if (rowIndex != -1) {
					setValueAt(false, getRowByValue(entity), 0);
				}
			});
			entities.removeAll(subEntities);
			fireTableDataChanged();
		}

		private boolean isSelected(T entity) {
			return selected.contains(entity);
		}

	}

	/**
	 * Maps a view row to a model row through the table's sorter before indexing entities.
	 */
	private T getEntityByRow(int row) {
		return entities.get(convertRowIndexToModel(row));
	}

	protected class EntityRenderer extends UITableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The value is the row's item, as EntityModel returns it for columns 1 and 2.
			if (column == 1) {
				lbl.setIcon(EntitySelector.this.getIcon((T) value));
				lbl.setText(getTitle((T) value));
			} else if (column == 2) {
				lbl.setText(getDescription((T) value));
				lbl.setForeground(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
			}
			return lbl;
		}

	}

	/**
	 * Column 0 is not sized here. Each other column starts at its min width and grows to its
	 * widest rendered cell plus the intercell spacing, stopping at its max. For example, a title
	 * column (min 150, max 250) with cells needing 120 and 180 and a spacing of 1 gets 181; a cell
	 * needing 300 caps it at 250 and ends the scan.
	 */
	protected void resizeColumns() {
		for (int column = 1; column < getColumnCount(); column++) {
			TableColumn tableColumn = getColumnModel().getColumn(column);
			int preferredColumnWidth = tableColumn.getMinWidth();
			int maxColumnWidth = tableColumn.getMaxWidth();
			for (int row = 0; row < getRowCount(); row++) {
				TableCellRenderer cellRenderer = getCellRenderer(row, column);
				Component component = prepareRenderer(cellRenderer, row, column);
				int preferredCellWidth = component.getPreferredSize().width + this.getIntercellSpacing().width;
				preferredColumnWidth = Math.max(preferredColumnWidth, preferredCellWidth);
				if (preferredColumnWidth >= maxColumnWidth) {
					preferredColumnWidth = maxColumnWidth;
					break;
				}
			}
			tableColumn.setPreferredWidth(preferredColumnWidth);
		}
	}

}
