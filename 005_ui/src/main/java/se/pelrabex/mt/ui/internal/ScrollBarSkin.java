package se.pelrabex.mt.ui.internal;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseListener;

import javax.swing.JScrollBar;

/**
 * The components that make up a scroll bar's look: a skinned scroll bar UI installs them, lays
 * them out and moves the thumb, while the skin decides how they look.
 */
public interface ScrollBarSkin {

    Dimension getMinimumThumbSize();

    Dimension getPreferredSize();

    Rectangle getScrollThumbBounds();

    Rectangle getTrackBounds();

    void installComponents(JScrollBar scrollBar);

    void installMouseListenersOnButtons(MouseListener decrementListener, MouseListener incrementListener);

    /**
     * Lays out the scroll bar when everything is visible and there is nothing to scroll.
     */
    void layoutTrackOnly(JScrollBar scrollBar, ScrollBarOrientation orientation);

    void layoutEverything(JScrollBar scrollBar, ScrollBarOrientation orientation);

    /**
     * @param bounds the thumb's bounds relative to the track
     */
    void setScrollThumbBounds(Rectangle bounds);
}
