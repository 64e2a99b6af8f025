/*
 * Table cell editor whose formatted text field accepts at most twenty allowed prefix characters.
 */
package se.pelrabex.mt.queries.ui;

import javax.swing.JFormattedTextField;
import javax.swing.JTable;

import se.pelrabex.mt.ui.UICellEditor;

public class PrefixCellEditor extends UICellEditor {

	public PrefixCellEditor(JTable table) {
		super(table, new JFormattedTextField(new PrefixFormatter(20)));
	}
}
