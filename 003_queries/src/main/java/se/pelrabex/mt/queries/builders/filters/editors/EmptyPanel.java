package se.pelrabex.mt.queries.builders.filters.editors;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.queries.builders.QueryBuilderImpl;

/**
 * Popup content for a filter that has nothing to choose from: one line of text.
 */
public class EmptyPanel extends JPanel {

	public EmptyPanel(String text) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		final var label = new JLabel(text);
		label.setFont(QueryBuilderImpl.CONTROL_FONT);
		add(label, BorderLayout.CENTER);
	}

}
