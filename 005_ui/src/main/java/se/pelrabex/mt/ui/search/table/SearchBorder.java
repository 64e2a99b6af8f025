/*
 * A border with zero insets that takes no space and paints a gray hint string over its component
 * at x 4, on the component's baseline. clearIconContains tells whether a point falls in the square
 * at the right end of the component, whose side equals the component height.
 */
package se.pelrabex.mt.ui.search.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.border.Border;

import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class SearchBorder implements Border {

    private final Insets insets = new Insets( 0, 0, 0, 0);

    private final String hintText;


    public SearchBorder(String hintText) {
        this.hintText = hintText;
    }


    public boolean clearIconContains( Component c, Point p) {
        // The area starts at width minus height, e.g. a 200 by 24 component gives x from 176, so a
        // click at x 180 hits.
        return new Rectangle( c.getBounds().width - c.getBounds().height, 0, c.getBounds().width, c.getBounds().height).contains( p);
    }

    
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

        final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,          RenderingHints.VALUE_ANTIALIAS_ON);
        g2.addRenderingHints( MTRenderingHints.getDesktopRenderingHints());
        // The component's baseline for the painted size, added to y so the hint lines up with
        // where the text would sit.
        final int baseline = c.getBaseline( width, height);

        g2.setColor( UIColorScheme.PELRABEX_GRAY_MEDIUM);
        g2.drawString(hintText, 4, y + baseline);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }
}
