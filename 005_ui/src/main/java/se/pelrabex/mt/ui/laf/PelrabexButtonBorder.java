/*
 * Paints a button's outline in a colour chosen anew on every paint from the button's current
 * state, and reserves padding inside it. Being disabled is checked first, so a disabled default
 * button is drawn light gray as well.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.border.AbstractBorder;

/**
 * Button outline whose colour follows the button: the default button's colour for the default
 * button, medium gray when enabled, light gray when disabled.
 */
public class PelrabexButtonBorder extends AbstractBorder {

    private final AbstractButton button;
    private final int thickness;

    public PelrabexButtonBorder(AbstractButton button, int thickness) {
        this.button = button;
        this.thickness = thickness;
    }

    private Color getColor() {
        if (!button.isEnabled()) {
            return UIColorScheme.PELRABEX_GRAY_LIGHT;
        }
        if (button instanceof JButton && ((JButton) button).isDefaultButton()) {
            return UIColorScheme.PELRABEX_BUTTON_DEFAULT_BUTTON_BORDER_COLOR;
        }
        return UIColorScheme.PELRABEX_GRAY_MEDIUM;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(getColor());
        // Each pass draws a one-pixel frame one pixel further in; the minus one is there because
        // drawRect covers width plus one pixels.
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, width - 2 * i - 1, height - 2 * i - 1);
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Beyond the line this leaves three pixels above and below and eight at the sides, so
        // thickness 2 gives insets of 5, 10, 5, 10.
        insets.set(thickness + 3, thickness + 8, thickness + 3, thickness + 8);
        return insets;
    }
}
