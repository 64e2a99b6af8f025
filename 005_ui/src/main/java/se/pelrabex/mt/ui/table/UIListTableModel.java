package se.pelrabex.mt.ui.table;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.swing.table.AbstractTableModel;

/**
 * Implementation of a List based table model which allows the column values to be extracted using a 
 * expression language (EL).
 *
 * @param <T> the type of objects to present in the table model.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class UIListTableModel<T> extends AbstractTableModel
{
	private final List<Column> columns;
	private List<T> rows;

	public UIListTableModel()
	{
		this.columns = new ArrayList<Column>();
		this.rows = new ArrayList<T>();
	}

	public UIListTableModel(List<T> rows)
	{
		this.columns = new ArrayList<Column>();
		// The list is copied, so later changes to the caller's list do not show in the table.
		this.rows = new ArrayList<T>(rows);
	}

	/**
	 * Returns an unmodifyable list of the presented objects.
	 * 
	 * @return list of objects.
	 */
	public List<T> getRows()
	{
		return Collections.unmodifiableList(this.rows);
	}

	public void setRows(List<T> rows)
	{
		this.rows = new ArrayList<T>(rows);
		this.fireTableDataChanged();
	}

	public T getRow(int rowIndex)
	{
		return this.rows.get(rowIndex);
	}

	public void setRow(int rowIndex, T row)
	{
		this.rows.set(rowIndex, row);
		this.fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public void addRow(int rowIndex, T row)
	{
		this.rows.add(rowIndex, row);
		this.fireTableRowsInserted(rowIndex, rowIndex);
	}

	public void addRow(T row)
	{
		this.rows.add(row);
		// The new row is last, so its index is the new size minus one; with 4 rows that is index
		// 3.
		this.fireTableRowsInserted(this.rows.size() - 1, this.rows.size() - 1);
	}

	/**
	 * Moves a row up one position in the table model.
	 * @param row the row.
	 * @return if the row was moved.
	 */
	public boolean moveUp(int row)
	{
		if (row == 0) {
			return false; // At top position.
		}

		// Removing and re-inserting swaps the row with the one above; moveUp(3) swaps rows 2 and 3
		// and updates both. An index past the end throws from the list.
		T object = this.rows.remove(row);
		this.rows.add(row - 1, object);
		this.fireTableRowsUpdated(row - 1, row);
		return true;
	}

	/**
	 * Moves a row down one position in the table model.
	 * @param row the row.
	 * @return if the row was moved.
	 */
	public boolean moveDown(int row)
	{
		if (row == this.rows.size() - 1) {
			return false; // At bottom position.
		}

		// moveDown(2) swaps rows 2 and 3 and updates both.
		T object = this.rows.remove(row);
		this.rows.add(row + 1, object);
		this.fireTableRowsUpdated(row, row + 1);
		return true;
	}

	/**
	 * Implements the interface method.
	 *
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount()
	{
		return this.rows.size();
	}

	/**
	 * Implements the interface method.
	 *
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return this.columns.size();
	}

	/**
	 * Add a new column to the table.
	 * 
	 * @param columnName name of the column.
	 * @param columnType class of the column. 
	 * @param editable if the column values are editable or not.
	 * @param el the expression to extract the value from the object.
	 */
	public void addColumn(String columnName, Class<?> columnType, boolean editable, String el)
	{
		this.columns.add(new Column(columnName, columnType, editable, el));
		// A structure change lets JTable rebuild its columns from the model.
		this.fireTableStructureChanged();
	}

	/**
	 * Implements the interface method.
	 *
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int columnIndex)
	{
		return this.columns.get(columnIndex).getName();
	}

	/**
	 * Implements the interface method.
	 *
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int columnIndex)
	{
		return this.columns.get(columnIndex).getColumnClass();
	}

	/**
	 * Returns whether the cells of the given column are editable.
	 * 
	 * @param columnIndex the column index.
	 * @return if the column is editable.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// Editability is per column; rowIndex is ignored.
		return this.columns.get(columnIndex).isEditable();
	}

	/**
	 * Implements the interface method.
	 *
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		T object = this.rows.get(rowIndex);
		return this.columns.get(columnIndex).getPropertyValue(object);
	}

	/**
	 * Implements the interface method.
	 *
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		T object = this.rows.get(rowIndex);
		// Only editable columns write; other columns ignore the value.
		this.columns.get(columnIndex).setPropertyValue(object, aValue);
		this.fireTableCellUpdated(rowIndex, columnIndex);
	}

	// One column whose values are read from and written to each row through an EL expression that
	// names the row as row, e.g. ${row.name}.
	private static class Column
	{
		private final ExpressionFactory factory = new ExpressionFactoryImpl();
		private final String name;
		private final Class<?> presentationClass;
		private final boolean editable;
		private final String elExpression;

		/**
		 * Creates a new column model.
		 * @param name name of the column.
		 * @param presentationClass class of the column's presentaion elements.
		 * @param editable if the column is editable or not.
		 * @param expr EL expression to extract values from the row objects.
		 */
		public Column(String name, Class<?> presentationClass, boolean editable, String expr)
		{
			this.name = name;
			this.presentationClass = presentationClass;
			this.editable = editable;
			this.elExpression = expr;
		}
		
		public String getName()
		{
			return this.name;
		}

		public Class<?> getColumnClass()
		{
			return this.presentationClass;
		}

		public boolean isEditable()
		{
			return this.editable;
		}

		public Object getPropertyValue(Object row)
		{
			if (row == null) {
				return null;
			}

			try {
				// The row object is exposed to the expression as "row".
				SimpleContext context = new SimpleContext();
				context.setVariable("row", factory.createValueExpression(row, row.getClass()));
				// The expression is parsed again on every call with a fresh context, so each call
				// sees only the current row.
				ValueExpression e = factory.createValueExpression(context, elExpression, Object.class);
				return e.getValue(context);
			}
			catch (Exception ex) {
				// Failures are logged and read as null, so one bad row or expression does not stop
				// painting.
				Logger.getLogger(Column.class.getName()).log(Level.SEVERE,
						"Failed to get data from row", ex);
				return null;
			}
		}

		public void setPropertyValue(Object row, Object newValue)
		{
			if (row == null) {
				return;
			}

			if (!this.editable) {
				return; // Cell not editable.
			}

			try {
				SimpleContext context = new SimpleContext();
				context.setVariable("row", factory.createValueExpression(row, row.getClass()));
				ValueExpression e = factory.createValueExpression(context, elExpression, Object.class);
				// Writing needs an expression that names a writable property; anything else fails
				// and is only logged.
				e.setValue(context, newValue);
			}
			catch (Exception ex) {
				Logger.getLogger(Column.class.getName()).log(Level.SEVERE,
						"Failed to set data in row", ex);
			}
		}
	}
}
