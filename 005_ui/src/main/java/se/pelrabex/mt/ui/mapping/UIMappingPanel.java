/*
 * Swing panel that edits a UIMappingModel one key at a time. A combo box picks the key from the
 * key space, and a two-column table lists every value with a checkbox showing whether it is mapped
 * to that key. Ticking a box calls map or unmap on the model, and the checkbox state is always
 * read back through isMapped rather than stored in the table. Model events reach modelListener,
 * which refreshes the table or swaps in a new table model. setModel must run after initComponents
 * because it fills the components created there.
 */
package se.pelrabex.mt.ui.mapping;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Panel for selection based mappings in which the value to map of are known.
 * The mapping relationship for a given key can be one to many. The component
 * requires a key space and a value space, for which mappings are represented, as
 * well as the capability to determine mapping status for whatever subset of the
 * key space and value space.
 * 
 */
public class UIMappingPanel<K, V> extends JPanel
{

	/**
	 * The model being edited; setModel moves modelListener from the old model to the new one.
	 */
	private UIMappingModel<K, V> mappingModel;
	/**
	 * A DefaultTableModel while the value space is empty, otherwise a MappingTableModel; the
	 * listeners test with instanceof before calling setKeyIndex.
	 */
	private AbstractTableModel tableModel;
	/**
	 * Null until setValueRenderer first runs, which replaces null with a ValueRenderer.
	 */
	private TableCellRenderer valueRenderer;
	/**
	 * Optional; when null the combo box shows keyToString for each key.
	 */
	private ListCellRenderer keyRenderer;

	/**
	 * initComponents runs first since setModel writes to the table, combo box and label. The
	 * action listener is attached after setModel, and the initial key index 0 matches the first
	 * item that DefaultComboBoxModel selects.
	 */
	public UIMappingPanel(UIMappingModel<K, V> model)
	{
		initComponents();
		setModel(model);
		// The renderer is consulted on every paint, so a later setKeyRenderer call takes effect
		// without re-registering. The single label is reused for every cell.
		comboBox.setRenderer(new ListCellRenderer()
		{

			private JLabel label = new JLabel();

			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus)
			{
				// Null gets the shared label with empty text.
				if (value == null)
				{
					label.setText("");
					label.setIcon(null);
					return label;
				}
				else if (keyRenderer != null)
				{
					return keyRenderer.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);
				}
				else
				{
					label.setText(mappingModel.keyToString((K) value));
					label.setIcon(null);
					return label;
				}
			}
		});
		// A new selection points the table at that key index; with a DefaultTableModel there are
		// no value rows, so nothing is updated.
		comboBox.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				if (tableModel instanceof MappingTableModel)
				{
					((MappingTableModel) tableModel).setKeyIndex(comboBox.getSelectedIndex());
				}
			}
		});

		// Fixes the checkbox column at 30 pixels. The guard skips this when the constructor's
		// setModel installed an empty DefaultTableModel, which has no columns.
		if (table.getColumnModel().getColumnCount() > 0)
		{
			TableColumn col = table.getColumnModel().getColumn(0);
			int width = 30;
			col.setPreferredWidth(width);
			col.setMaxWidth(width);
			col.setMinWidth(width);
		}

	}

	/**
	 * Relabels the button that runs mapAll on the selected key.
	 */
	public void setSelectAllText(String text)
	{
		mapAllButton.setText(text);
	}

	public void setSelectNoneText(String text)
	{
		unmapAllButton.setText(text);
	}

	public void setResetText(String text)
	{
		resetButton.setText(text);
	}

	/**
	 * setAction takes text, enabled state and handler from the Action; the panel has no other
	 * behaviour for OK or Cancel.
	 */
	public void setOkAction(Action okAction)
	{
		okButton.setAction(okAction);
	}

	public void setCancelAction(Action cancelAction)
	{
		cancelButton.setAction(cancelAction);
	}

	public void setKeyRenderer(ListCellRenderer keyRenderer)
	{
		this.keyRenderer = keyRenderer;
	}

	/**
	 * JTable looks up default renderers by column class, and MappingTableModel reports the runtime
	 * class of value 0 for the value column, so registering under that class makes the lookup
	 * match.
	 */
	public void setValueRenderer(TableCellRenderer valueRenderer)
	{
		// The renderer is registered for the class of the first value
		// object only. Classes for other values are not supported. If you
		// have more than one value type you'll need to add another renderer
		// manually.
		// A null argument installs a new ValueRenderer on every call. This includes the still-null
		// field that setModel passes back in.
		if (valueRenderer == null)
		{
			this.valueRenderer = new ValueRenderer();
		}
		else if (valueRenderer != this.valueRenderer)
		{
			this.valueRenderer = valueRenderer;
		}
		// Without a value space the renderer can only be registered later
		if (mappingModel != null && !mappingModel.getValueSpace().isEmpty())
		{
			// Value 0 stands for the whole value space here, the same choice getColumnClass makes.
			V exampleValue = mappingModel.getValueSpace().get(0);
			table.setDefaultRenderer(exampleValue.getClass(), this.valueRenderer);
		}

	}

	public void setModel(UIMappingModel<K, V> model)
	{
		if (mappingModel != null)
		{
			// Detaching first keeps events from the previous model from refreshing this panel.
			mappingModel.removeMappingListener(modelListener);
		}
		mappingModel = model;

		// The model listener is registered whatever the value space holds at this point.
		mappingModel.addMappingListener(modelListener);
		// An empty value space gets a DefaultTableModel with no rows or columns. mappingAdded and
		// valueSpaceChanged replace it once values appear.
		if (mappingModel.getValueSpace().isEmpty())
		{
			// No values to present
			tableModel = new DefaultTableModel();
		}
		else
		{
			// Select a key as default (if possible)
			tableModel = new MappingTableModel<K, V>(mappingModel,
					mappingModel.getKeySpace().isEmpty() ? -1 : 0);
			// Registration needs a value from the value space, so it is done only in this branch;
			// an empty key space gives index -1, which leaves every checkbox false and read-only.
			setValueRenderer(valueRenderer);
			setKeyRenderer(keyRenderer);
		}
		// JTable rebuilds its columns from the new table model.
		table.setModel(tableModel);

		// An empty key space leaves the combo box with no selection, so getSelectedItem returns
		// null and the three mapping buttons do nothing.
		if (model.getKeySpace().isEmpty())
		{
			comboBox.setModel(new DefaultComboBoxModel());
		}
		else
		{
			comboBox.setModel(new DefaultComboBoxModel(model.getKeySpace().toArray()));
		}

		keySpaceLabel.setText(mappingModel.getKeySpaceTitle() + ":");
	}

	public UIMappingModel<K, V> getModel()
	{
		return mappingModel;
	}

	/**
	 * Every refresh after a model change goes through this listener; it keeps tableModel, the
	 * table and the combo box in step with the model.
	 */
	private UIMappingListener<K, V> modelListener = new UIMappingListener<K, V>()
	{

		public void mappingAdded(K key, V value)
		{
			// The replacement model takes its key index from the combo box so the table shows the
			// key the user already has selected.
			if (tableModel instanceof DefaultTableModel)
			{
				// The table had no values, so it is not prepared to fire
				// events. Replace it with a model that is prepared
				int keyIndex = comboBox.getSelectedIndex();
				tableModel = new MappingTableModel<K, V>(mappingModel, keyIndex);
				table.setModel(tableModel);
			}
			else
			{
				// A single flag changed, but all rows are refreshed.
				tableModel.fireTableDataChanged();
			}
		}

		public void mappingRemoved(K key, V value)
		{
			tableModel.fireTableDataChanged();
		}

		// Rebuilds the combo box from the model's current key space rather than the argument. The
		// new combo model selects its first item, or none when empty (index -1), and that index is
		// pushed to the table.
		public void keySpaceChanged(List<K> newKeySpace)
		{
			comboBox.setModel(new DefaultComboBoxModel(mappingModel.getKeySpace().toArray()));
			if (tableModel instanceof MappingTableModel)
			{
				((MappingTableModel) tableModel).setKeyIndex(comboBox.getSelectedIndex());
			}
		}

		// The value space may have gone from empty to filled, or its first value may now be of
		// another class, so the renderer is registered again before the refresh.
		public void valueSpaceChanged(List<V> newValueSpace)
		{
			if (tableModel instanceof DefaultTableModel && !mappingModel.getValueSpace().isEmpty())
			{
				// The table had no values, as in mappingAdded
				tableModel = new MappingTableModel<K, V>(mappingModel, comboBox.getSelectedIndex());
				table.setModel(tableModel);
			}
			setValueRenderer(valueRenderer);
			tableModel.fireTableDataChanged();
		}

		public void valueSpaceTitleChanged(String newTitle)
		{
			// The value column's header comes from getColumnName, and a structure change makes
			// JTable rebuild its columns and read the new title.
			tableModel.fireTableStructureChanged();
		}

		public void keySpaceTitleChanged(String newTitle)
		{
			keySpaceLabel.setText(newTitle + ":");
		}

		// Cell text comes from keyToString and valueToString, so a data change forces it to be
		// rendered again.
		public void stringRepresentationChanged()
		{
			tableModel.fireTableDataChanged();
		}
	};

	/**
	 * Table model with one row per value: column 0 is the Boolean mapped flag for the current key
	 * and column 1 is the value itself. currentKeyIndex indexes the key space, and -1 means no key
	 * is chosen.
	 */
	private class MappingTableModel<K, V> extends AbstractTableModel
	{

		private UIMappingModel<K, V> model;
		private int currentKeyIndex;

		public MappingTableModel(UIMappingModel<K, V> model, int keyIndex)
		{
			this.model = model;
			this.currentKeyIndex = keyIndex;
		}

		/**
		 * Switching models resets the index to the first key and refreshes every row.
		 */
		public void setModel(UIMappingModel<K, V> model)
		{
			this.model = model;
			currentKeyIndex = 0;
			fireTableDataChanged();
		}

		public void setKeyIndex(int keyIndex)
		{
			this.currentKeyIndex = keyIndex;
			fireTableDataChanged();
		}

		public int getRowCount()
		{
			if (model == null) return 0;

			return model.getValueSpace().size();
		}

		public int getColumnCount()
		{
			return 2;
		}

		public String getColumnName(int columnIndex)
		{
			// The checkbox column has a blank header.
			if (columnIndex == 0 || model == null) return "";

			return model.getValueSpaceTitle();
		}

		/**
		 * Boolean gives column 0 JTable's checkbox renderer and editor.
		 */
		public Class<?> getColumnClass(int columnIndex)
		{
			if (columnIndex == 0) return Boolean.class;
			if (!model.getValueSpace().isEmpty())
			{
				return model.getValueSpace().get(0).getClass();
			}
			else
			{
				return Object.class;
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Only checkboxes are editable, and only while a key is selected.
			return columnIndex == 0 && currentKeyIndex != -1;
		}

		/**
		 * Example: key space [a, b], currentKeyIndex 1 and row 2 give isMapped(b, value 2) in
		 * column 0 and value 2 in column 1.
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			if (model == null) return null;

			if (columnIndex == 0)
			{
				if (currentKeyIndex == -1) return false;
				K key = model.getKeySpace().get(currentKeyIndex);
				V value = model.getValueSpace().get(rowIndex);
				return model.isMapped(key, value);
			}
			else
			{
				return model.getValueSpace().get(rowIndex);
			}
		}

		/**
		 * The table keeps no state of its own; the change shows once the model fires mappingAdded
		 * or mappingRemoved to modelListener, which refreshes the table.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			if (currentKeyIndex == -1) return;

			if (columnIndex == 0)
			{
				// Values that are not Boolean are ignored.
				if (aValue instanceof Boolean)
				{
					Boolean val = (Boolean) aValue;
					V value = model.getValueSpace().get(rowIndex);
					K key = model.getKeySpace().get(currentKeyIndex);
					if (val)
					{
						model.map(key, value);
					}
					else
					{
						model.unmap(key, value);
					}
				}
			}
		}

	}

	/**
	 * Keeps DefaultTableCellRenderer's selection colours and focus border but replaces the text
	 * with valueToString and clears any icon.
	 */
	private class ValueRenderer extends DefaultTableCellRenderer
	{

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The superclass call sets the colours and border first; the text is replaced
			// afterwards.
			Component c =
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
							column);
			if (c instanceof JLabel)
			{
				((JLabel) c).setText(mappingModel.valueToString((V) value));
				((JLabel) c).setIcon(null);
			}
			return c;
		}

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {
        // The placeholder combo items and the 4 by 4 table set below are replaced by the
        // constructor's setModel call.
        keySpaceLabel = new JLabel();
        comboBox = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        table = new JTable();
        cancelButton = new JButton();
        okButton = new JButton();
        mapAllButton = new JButton();
        unmapAllButton = new JButton();
        resetButton = new JButton();

        keySpaceLabel.setText("keySpaceLabel:");

        comboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        table.setModel(new DefaultTableModel(new Object [][] { { null, null, null, null }, { null, null, null, null }, { null, null, null, null }, { null, null, null, null } }, new String [] { "Title 1", "Title 2", "Title 3", "Title 4" }));
        jScrollPane1.setViewportView(table);

        cancelButton.setText("Cancel");

        okButton.setText("OK");

        mapAllButton.setText("Select all");
        mapAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                mapAllButtonActionPerformed(evt);
            }
        });

        unmapAllButton.setText("Select none");
        unmapAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                unmapAllButtonActionPerformed(evt);
            }
        });

        resetButton.setText("Reset");
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                resetButtonActionPerformed(evt);
            }
        });

        // Three rows: key label and combo box on top, the table filling the middle, then the
        // buttons, with a stretchable gap pushing OK and Cancel to the right.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 550, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(keySpaceLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(comboBox, 0, 443, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(mapAllButton, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(unmapAllButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(resetButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 116, Short.MAX_VALUE)
                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );

        // The three mapping buttons share one width, and OK and Cancel share another.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {mapAllButton, resetButton, unmapAllButton});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(keySpaceLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton)
                    .addComponent(mapAllButton)
                    .addComponent(unmapAllButton)
                    .addComponent(resetButton))
                .addContainerGap())
        );
    }// </editor-fold>

    /**
     * A null selection means the key space is empty.
     */
    private void mapAllButtonActionPerformed(ActionEvent evt)
    {
        K selected = (K) comboBox.getSelectedItem();
        if (selected != null)
        {
            mappingModel.mapAll(selected);
        }
    }

    private void unmapAllButtonActionPerformed(ActionEvent evt)
    {
        K selected = (K) comboBox.getSelectedItem();
        if (selected != null)
        {
            mappingModel.unmapAll(selected);
        }
    }

    /**
     * The model decides what reset does; UIAbstractMappingModel's version unmaps every value in
     * the value space.
     */
    private void resetButtonActionPerformed(ActionEvent evt)
    {
        K key = (K) comboBox.getSelectedItem();
        if (key != null)
        {
            mappingModel.reset(key);
        }
    }

    // Variables declaration - do not modify
    private JButton cancelButton;
    /**
     * The combo box is raw, so the selected items are cast to K where they are used.
     */
    private JComboBox comboBox;
    private JScrollPane jScrollPane1;
    private JLabel keySpaceLabel;
    private JButton mapAllButton;
    private JButton okButton;
    private JButton resetButton;
    private JTable table;
    private JButton unmapAllButton;
    // End of variables declaration
}
