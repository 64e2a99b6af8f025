/*
 * Header renderer that draws a three-state checkbox over the header label and lets a click on
 * model column 0 set every editable cell of that column to the new Boolean. A mouse listener on
 * the header toggles the box on click and marks it pressed between press and release. A model
 * listener recounts the TRUE values in column 0 after every change and picks selected, indefinite
 * or unselected, so the box follows edits made anywhere. The header must already belong to a
 * table, since the constructor reads its model.
 */
package se.pelrabex.mt.ui.table;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;

public class UISelectAllTableHeader implements TableCellRenderer
{
	private final JTableHeader header;
	private final UIMultiValueCheckBox check;
	private final JPanel content;

	public UISelectAllTableHeader(JTableHeader header)
	{
		this.check = new UIMultiValueCheckBox();
		this.header = header;
		this.check.setOpaque(false);
		this.check.setFont(header.getFont());

		// Sets the starting state from the current model values.
		this.checkStateChange();

		header.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Compares the model index, so a moved column still acts on model column 0; a
				// disabled table or a click past the last column gives -1 and is ignored.
				if (enabledColumn(e) == 0) {
					check.setSelected(!check.isSelected());
					Boolean selected = check.isSelected() ? true : false;
					for (int i = 0; i < model().getRowCount(); i++) {
						// Each setValueAt fires a model event that reruns checkStateChange, so the
						// final state follows the cells actually changed; e.g. with 3 rows where
						// row 1 is not editable and false, selecting leaves 2 of 3 TRUE and the
						// box indefinite.
						if (UISelectAllTableHeader.this.model().isCellEditable(i, 0)) {
							UISelectAllTableHeader.this.model().setValueAt(selected, i, 0);							
						}
					}

					header.repaint();
				}
			}

			public void mousePressed(MouseEvent e)
			{
				if (enabledColumn(e) == 0) {
					check.putClientProperty("renderArmed", true);
					header.repaint();
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				if (enabledColumn(e) == 0) {
					check.putClientProperty("renderArmed", null);
					header.repaint();
				}
			}

			private int enabledColumn(MouseEvent e)
			{
				JTable table = ((JTableHeader) e.getSource()).getTable();
				if (table.isEnabled()) {
					TableColumnModel columnModel = table.getColumnModel();
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					return table.convertColumnIndexToModel(viewColumn);
				} else {
					return -1;
				}
			}
		});

		this.content = new JPanel(new BorderLayout())
		{
			public void paint(Graphics g)
			{
				super.paint(g);
				Icon icon = new CheckBoxIcon(check);
				// Moves the icon one pixel left except when indefinite; e.g. a 60 px wide header
				// and a 20 px icon give x = 19, or 20 when indefinite.
				int offest = check.getState() == UIMultiValueCheckBox.State.INDEFINITE ? 0 : -1;
				icon.paintIcon(content, g, offest + (content.getWidth() - icon.getIconWidth()) / 2, (content.getHeight() - icon.getIconHeight()) / 2);
			}
		};

		this.model().addTableModelListener(new TableModelListener()
		{
			@Override
      public void tableChanged(TableModelEvent e)
      {
	      checkStateChange();
      }
		});
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		TableCellRenderer r = table.getTableHeader().getDefaultRenderer();
		JLabel label = (JLabel) r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// One panel serves every header cell, so it is emptied before the default renderer's label
		// goes in.
		this.content.removeAll();
		this.content.add(label);
		return this.content;
	}

	private TableModel model()
	{
		return this.header.getTable().getModel();
	}

	private void checkStateChange()
	{
		int selectedCount = this.selectedCount(this.model());
		// isAllSelected needs at least one row, so an empty table shows unselected rather than
		// selected.
		if (this.isAllSelected(selectedCount, this.model())) {
			this.check.setState(UIMultiValueCheckBox.State.SELECTED);
		} else if (selectedCount > 0) {
			this.check.setState(UIMultiValueCheckBox.State.INDEFINITE);
		} else {
			this.check.setState(UIMultiValueCheckBox.State.UNSELECTED);
		}

		this.header.repaint();
  }

	private boolean isAllSelected(int selectedCount, TableModel model)
  {
		// All rows selected and at least one row.
	  return model.getRowCount() == selectedCount && this.model().getRowCount() > 0;
  }

	private int selectedCount(TableModel model)
  {
		int count = 0;
		for (int i = 0; i < model.getRowCount(); i++) {
			// Only Boolean.TRUE counts; null or any other value counts as unselected.
			if (Boolean.TRUE.equals(model.getValueAt(i, 0))) {
				count++;
			}
		}

		return count;
  }

	private static class CheckBoxIcon implements Icon
	{
		private final JCheckBox check;

		public CheckBoxIcon(JCheckBox check)
		{
			this.check = check;
		}

		public int getIconWidth()
		{
			return this.check.getPreferredSize().width;
		}

		public int getIconHeight()
		{
			return this.check.getPreferredSize().height;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// Paints the checkbox into the given container at its preferred size without adding it
			// to the component tree.
			SwingUtilities.paintComponent(g, this.check, (Container) c, x, y, this.getIconWidth(), this.getIconHeight());
		}
	}
}
