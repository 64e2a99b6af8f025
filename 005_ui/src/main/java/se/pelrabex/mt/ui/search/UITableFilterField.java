/*
 * A single-line text field for filtering a table. While it is empty and unfocused, it shows a
 * localized gray placeholder. While its text holds anything other than whitespace, it switches to
 * a 2 pixel orange border. A focus listener repaints on each focus change so the placeholder
 * appears or disappears, and a document listener reruns the border check on every edit.
 */
package se.pelrabex.mt.ui.search;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * A TextField that is used to have an input for a search in a table.<br><br>
 * This class uses the font of a JLabel with font size 16.
 */
public class UITableFilterField extends JTextField {

    public UITableFilterField() {
        super();
        // paintComponent draws the placeholder only when the field lacks focus, so each focus
        // change needs a repaint.
        addFocusListener( new FocusListener() {
            @Override
            public void focusGained(final FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(final FocusEvent e) {
                repaint();
            }
        });

        setColumns( 1);
        setFont( new JLabel().getFont().deriveFont( 16f));

        // The look-and-feel border in place at construction is kept so it can be restored once the
        // filter text is cleared.
        final Border defaultFilterBorder = getBorder();
        final Border activeFilterBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder( UIColorScheme.PELRABEX_ORANGE_MEDIUM, 2),
                BorderFactory.createEmptyBorder( 1, 1, 1, 1));
        final Runnable updateFilterState = () -> {
            // Text of only whitespace counts as no filter and restores the default border.
            if ( getText().trim().isEmpty()) {
                setBorder( defaultFilterBorder);
            }
            else {
                setBorder( activeFilterBorder);
            }
        };

        getDocument().addDocumentListener( new UIDocumentAdapter() {
            @Override
            protected void onChange(final DocumentEvent e) {
                updateFilterState.run();
            }
        });
        
    }


    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent( g);
        // The placeholder is drawn over the empty field at x 5 and centred vertically with the
        // same metrics rule as a text line.
        if ( getText().length() <= 0 && hasFocus() == false) {
            final Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor( UIColorScheme.PELRABEX_GRAY_MEDIUM);

            final FontMetrics fm = g2.getFontMetrics();
            g.drawString( UIBabel.getInstance().getString( "UITableFilter.filter"), 5, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        }
    }
}
