/*
 * A JLabel whose UI delegate paints disabled text in a colour set through setDisabledForeground,
 * falling back to the label's own foreground when none is set, with desktop rendering hints and
 * the mnemonic underline kept.
 */
package se.pelrabex.mt.ui.list;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

import se.pelrabex.mt.tools.graphics.MTRenderingHints;

public class UIDashboardLabel extends JLabel {
    private Color disabledColor;

    public UIDashboardLabel() {
    }

    @Override
    public void updateUI() {
        // JLabel's constructor and look-and-feel changes both call updateUI, so installing the
        // delegate here keeps the custom disabled painting after a theme switch. The colour field
        // is only read at paint time.
        setUI(new BasicLabelUI() {
            @Override
            protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY) {
                g.setColor(disabledColor == null ? UIDashboardLabel.this.getForeground() : disabledColor);
                ((Graphics2D) g).addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
                int mnemIndex = l.getDisplayedMnemonicIndex();
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, s, mnemIndex, textX, textY);
            }
        });
    }

    public void setDisabledForeground(Color c) {
        disabledColor = c;
    }

    public UIDashboardLabel(String text) {
        super(text);
    }
}
