/*
 * Asks, in a modal option pane with a question icon and localized text, whether to save, discard
 * or cancel before closing, and returns the index of the chosen button.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class CloseWindowDialog {
	
	/**
	 * Each value equals its button's position in the options array built in showDialog, so the
	 * returned index compares directly; closing the pane without choosing returns
	 * JOptionPane.CLOSED_OPTION, -1, which matches none of them.
	 */
	public static final int OPTION_CANCEL = 2;
	public static final int OPTION_SAVE = 0;
	public static final int OPTION_DONT_SAVE = 1;
	
	private static final ResourceBundle langBundle = ResourceBundle.getBundle("UIStrings");
	
	
	public static int showDialog(Component parent){

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		panel.add( new JLabel( new HiDpiIcon("icon:t48/question.png" ).getImageIcon() ) );
		panel.add( new JLabel(langBundle.getString("CloseWindowDialog.message")));

		String[] options = new String[] { langBundle.getString("CloseWindowDialog.save"), langBundle.getString("CloseWindowDialog.dontSave"), langBundle.getString("CloseWindowDialog.cancel")};

		return JOptionPane.showOptionDialog(parent, panel,
				langBundle.getString("CloseWindowDialog.title"),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options , options[0]);
	}
}
