/*
 * Lets query result cells be edited by a delayed single click on the already selected row, by a
 * double click when the model allows it, or by F2. On a qualifying single click, a mouse listener
 * starts a timer and runs the edit only if no other click arrives before the timer fires. A
 * selection listener records when the selection last changed, so the click that selects a row does
 * not also open an editor. When editing starts, the cell's rendered text and raw value pass
 * through editValue to fill one shared static text field.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.TableModel;

import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.ui.UICellEditor;

public class QueryResultEditor extends UICellEditor
{
	private static final JTextField tf = createTextField();
	private final int doubleClickDelay;
	private final JTable table;
	private final Function<TableModel,Boolean> doubleClickToEdit;
	private long selectionTime = System.currentTimeMillis();
	private long lastClickTime = System.currentTimeMillis();
	private BiFunction<String,Object,Object> editValue;

	public QueryResultEditor(JTable table,
			BiFunction<TableModel,Integer,Optional<Runnable>> editFunction,
			Function<TableModel,Boolean> doubleClickToEdit,
			BiFunction<String,Object,Object> editValue)
	{
		super(table, tf);
		this.table = table;
		this.doubleClickToEdit = doubleClickToEdit;
		this.editValue = editValue;
		// This is the multi-click interval the desktop reports in milliseconds, or 620 when the
		// property is absent. It serves both as the quiet period after a selection change and as
		// the timer delay.
		doubleClickDelay = Optional.ofNullable(
				(Integer)Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval"))
				.orElse(620);

		table.getSelectionModel().addListSelectionListener(
				evt -> selectionTime = System.currentTimeMillis());
		table.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(final MouseEvent e)
					{
						long time = System.currentTimeMillis();
						//No single clicks should be executed so soon after selection change
						if(System.currentTimeMillis() - selectionTime > doubleClickDelay
								&& e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1)
						{
							int row = table.rowAtPoint(e.getPoint());
							// only edit when the clicked row is the single selected row
							if(table.getSelectedRowCount() == 1 && row == table.getSelectedRow())
							{
								int column = table.columnAtPoint(e.getPoint());

								// editFunction may supply its own action for this model and
								// column; otherwise the default starts editing the cell and moves
								// focus into the editor.
								final Runnable edit = editFunction.apply(table.getModel(), column)
										.orElse(() ->{
												    table.editCellAt(row, column);
												    if (table.getEditorComponent() != null)
												    {
												        table.getEditorComponent().requestFocusInWindow();
												    }
												});

								// With a delay of 500, a click at t=1000 starts a timer that fires
								// at 1500, and a second click at 1200 sets lastClickTime to 1200,
								// so the edit is skipped. Stopping the timer after it fires the
								// first time makes it act only once.
								new Timer(doubleClickDelay, evt -> {
										   // Only allow the editor to open if the user didn't click again in the timeout
										    if(lastClickTime == time)
										    {
										    	edit.run();
										    }
										    ((Timer)evt.getSource()).stop();
										}).start();
							}
						}
						// This runs on every click, including ignored ones, which is how a pending
						// timer learns that a later click happened.
						lastClickTime = time;
					}
				});
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The cell is rendered first so the editor can take the label's font and displayed text;
		// this cast needs the renderer to return a JLabel.
		JLabel label = (JLabel)table.getCellRenderer(row, column).getTableCellRendererComponent(table, value, isSelected, false, row, column);
		tf.setFont(label.getFont());
		return super.getTableCellEditorComponent(table, editValue.apply(label.getText(), value), isSelected, row, column);
	}

	@Override
	public boolean isCellEditable(EventObject anEvent)
	{
		// Mouse editing needs exactly two clicks and a model that doubleClickToEdit accepts. Any
		// event that is neither a mouse event nor a key event counts as editable, which includes
		// the null event from the timer's editCellAt.
		if(anEvent instanceof MouseEvent)
			return doubleClickToEdit.apply(table.getModel()) && ((MouseEvent)anEvent).getClickCount() == 2;
		else if(anEvent instanceof KeyEvent)
			return ((KeyEvent)anEvent).getKeyCode() == KeyEvent.VK_F2;
		else
			return true;
	}

	private static JTextField createTextField()
	{
		JTextField tf = new JTextField();
		tf.setFont(QueryBuilderImpl.CONTROL_FONT);

		return tf;
	}

}
