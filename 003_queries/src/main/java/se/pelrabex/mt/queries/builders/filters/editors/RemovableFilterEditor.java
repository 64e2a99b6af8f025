/*
 * Places a delete button to the right of a filter editor and runs onRemove when the button is
 * pressed. For a DefaultFilterEditor the two share one frame: the editor draws the left, top and
 * bottom lines and the button draws the right, top and bottom. The frame is 2-pixel orange while
 * the editor is active and 1-pixel gray otherwise, and it is redrawn on each "active" change. Any
 * other editor keeps its own border, and the button gets a 1-pixel gray box.
 */
package se.pelrabex.mt.queries.builders.filters.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class RemovableFilterEditor extends JPanel {

	private final JComponent editor;

	private final JButton removeButton;

	public RemovableFilterEditor(JComponent editor, Runnable onRemove) {
		this.editor = editor;

		setLayout(new HorizontalLayout());

		add(editor);

		removeButton = new JButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/color1=505050/delete.png"))) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRemove.run();
			}
		});
		add(removeButton);

		setBorder();

		// Runs after DefaultFilterEditor.setActive has set its own border, so this replaces it,
		// drop-down icon layer included, with the joined frame.
		editor.addPropertyChangeListener("active", evt -> {
			setBorder();
		});
	}

	private void setBorder() {
		if (editor instanceof DefaultFilterEditor) {
			final var w = ((DefaultFilterEditor) editor).isActive() ? 2 : 1;
			final var color = ((DefaultFilterEditor) editor).isActive() ? UIColorScheme.PELRABEX_ORANGE_MEDIUM : UIColorScheme.PELRABEX_GRAY_MEDIUM;
			editor.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(w, w, w, 0, color), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
			removeButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(w, 0, w, w, color), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		} else {
			removeButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIColorScheme.PELRABEX_GRAY_MEDIUM), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		}
	}

}
