/*
 * Shows a modal remove confirmation, with an extra checkbox for models, and maps the pressed
 * button plus the checkbox to one of three result codes.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RemoveDialog {
	public static final int OPTION_CANCEL = 0;
	public static final int OPTION_REMOVE = 1;
	public static final int OPTION_REMOVE_WITH_OBJECTS = 2;
	
	private static final ResourceBundle langBundle = ResourceBundle.getBundle("UIStrings");
	
	public static int showDialog(Component parent, String title, String message, boolean isModel){
		
		JPanel panel = new JPanel( new MigLayout("","",""));
		
		panel.add( new JLabel( message, new HiDpiIcon("icon:t48/question.png" ).getImageIcon(), SwingConstants.LEFT ),  "cell 0 0");

		// The checkbox is created even when it is not added, so the result logic below can read
		// it; when it is not added it stays unselected and the with-objects result cannot occur.
		JCheckBox removeObjects = new JCheckBox(langBundle.getString("RemoveDialog.remove_objects_that_are_not_used_in_any_other_models"));
		if( isModel )
			panel.add( removeObjects, "cell 0 1, gapx 15 15");


		String[] options = new String[] { langBundle.getString("RemoveDialog.remove"), langBundle.getString("RemoveDialog.cancel")};

		int retCode = JOptionPane.showOptionDialog(parent, panel,
				title,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options , options[0]);

		// Remove is option index 0, which equals YES_OPTION; Cancel (index 1) and closing the pane
		// (-1) both fall through to OPTION_CANCEL.
		int ret = OPTION_CANCEL;
		if( retCode == JOptionPane.YES_OPTION ){
			ret = OPTION_REMOVE;
			if( removeObjects.isSelected() )
				ret = OPTION_REMOVE_WITH_OBJECTS;
		}
		return ret;		
	}
}
