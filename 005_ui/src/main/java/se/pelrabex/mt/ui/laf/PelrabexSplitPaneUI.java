/*
 * Installed per split pane through createUI, this UI replaces the basic divider with one that
 * paints itself flat and then lets the basic divider paint its children.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane with a flat divider: the background colour with a thin gray line along its middle.
 */
public class PelrabexSplitPaneUI extends BasicSplitPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexSplitPaneUI();
    }

    @Override
    public BasicSplitPaneDivider createDefaultDivider() {
        return new BasicSplitPaneDivider(this) {
            @Override
            public void paint(Graphics g) {
                g.setColor(UIColorScheme.PELRABEX_BACKGROUND);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
                // A horizontal split lays the panes side by side, so the divider stands upright
                // and the line runs top to bottom through its centre; a divider 8 wide gets its
                // line at x 4.
                if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
                    g.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight());
                } else {
                    g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
                }
                // one-touch buttons, when there are any
                super.paint(g);
            }
        };
    }
}
