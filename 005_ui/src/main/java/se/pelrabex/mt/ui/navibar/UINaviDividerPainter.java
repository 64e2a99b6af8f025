package se.pelrabex.mt.ui.navibar;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * An interface for painting in the navi bar divider.
 * 
 */
public interface UINaviDividerPainter {
    /**
     * Called when the divider needs to be painted.
     * 
     * @param g
     *            a <code>Graphics2D</code> to draw on
     * @param div
     *            the area to draw on
     */
    void paintDivider(Graphics2D g, Rectangle div);

}
