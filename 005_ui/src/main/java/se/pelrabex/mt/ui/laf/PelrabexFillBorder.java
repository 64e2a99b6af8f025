/*
 * Paints a fixed-colour outline, thickness pixels wide, as nested one-pixel rectangles, and
 * reserves the line plus some padding as insets.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Line of one colour and thickness around the component, with room for the text inside it.
 */
public class PelrabexFillBorder extends AbstractBorder {

    private final Color color;
    private final int thickness;

    public PelrabexFillBorder(Color color, int thickness) {
        this.color = color;
        this.thickness = thickness;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(color);
        // With thickness zero nothing is drawn, but insets of 2 and 6 remain.
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, width - 2 * i - 1, height - 2 * i - 1);
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Thickness 1 gives insets of 3 above and below and 7 at the sides.
        insets.set(thickness + 2, thickness + 6, thickness + 2, thickness + 6);
        return insets;
    }
}
