/*
 * Scrollbar skin made of three transparent panels drawn by supplied Painters: a track, and a thumb
 * placed inside a container with no layout manager. installComponents adds the container and the
 * track to the scrollbar, and the layout methods size them along the orientation. The thumb is
 * then positioned through setScrollThumbBounds, relative to that container. A track-only layout
 * collapses the container so that only the track shows.
 */
package se.pelrabex.mt.ui.internal;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Painter;

/**
 * DashboardScrollBarSkin.java
 * <BR>
 * The skin for a custom scrollbar.
 * <BR>
 * 
 */
public class DashboardScrollBarSkin implements
        ScrollBarSkin {


    /**
     * Transparent panel whose whole look comes from its painter; with no painter it draws nothing.
     */
    private static class PainterPanel
            extends JPanel {

        private Painter<JPanel> painter;


        public PainterPanel() {
            setOpaque(false);
        }


        public void setBackgroundPainter(Painter<JPanel> painter) {
            this.painter = painter;
        }


        @Override
        protected void paintComponent
                (Graphics g) {
            if (painter != null) {
                // The painter works on a copy of the Graphics, so changes it makes to paint,
                // transform or clip do not reach the rest of the painting.
                Graphics2D g2 = (Graphics2D) g.create();
                painter.paint(g2, this, getWidth(), getHeight());
                g2.dispose();
            }
        }

    }


    private final PainterPanel thumb = new PainterPanel();
    private final PainterPanel track = new PainterPanel();
    /**
     * The same instance is returned on every call, so callers must not modify it.
     */
    private final Dimension minThumb = new Dimension(10, 10);
    private final PainterPanel thumbContainer = new PainterPanel();

    private final Rectangle
            EMPTY = new Rectangle(
                    0, 0, 0, 0);


    public DashboardScrollBarSkin(
            Painter<JPanel> thumbPainter,
            Painter<JPanel> trackPainter) {
        this.thumb.setBackgroundPainter(thumbPainter);
        this.track.setBackgroundPainter(trackPainter);
        // Without a layout manager the bounds set on the thumb in setScrollThumbBounds are kept as
        // given, not recomputed by a layout.
        this.thumbContainer.setLayout(null);
    }


    @Override
    public Dimension getMinimumThumbSize() {
        return minThumb;
    }


    @Override
    public Dimension getPreferredSize() {
        return new Dimension(10, 10);
    }


    @Override
    public Rectangle getScrollThumbBounds() {
        return thumb.getBounds();
    }


    @Override
    public Rectangle getTrackBounds() {
        return thumbContainer.getBounds();
    }


    @Override
    public void installComponents(
            JScrollBar scrollBar) {
        // The container is added before the track, so it has the lower index; Swing paints
        // lower-index children last, which puts the thumb above the track.
        scrollBar.add(thumbContainer);
        scrollBar.add(track);
        thumbContainer.add(thumb);
    }


    @Override
    public void installMouseListenersOnButtons(
            MouseListener decrementListener,
            MouseListener incrementListener) {
    }


    @Override
    public void layoutTrackOnly(
            JScrollBar scrollBar,
            ScrollBarOrientation orientation) {
        // An empty container also hides the thumb inside it, while the track fills the whole
        // scrollbar.
        thumbContainer.setBounds(EMPTY);
        Rectangle r = scrollBar.getBounds();
        track.setBounds(0, 0, r.width, r.height);
    }


    @Override
    public void layoutEverything(
            JScrollBar scrollBar,
            ScrollBarOrientation orientation) {
        int trackLength = orientation.getLength(
                scrollBar.getSize());
        // Track and thumb container get the same bounds, so thumb coordinates line up with the
        // track.
        Rectangle trackAndThumbBounds = orientation.createBounds(
                scrollBar, 0, trackLength);
        track.setBounds(trackAndThumbBounds);
        thumbContainer.setBounds(trackAndThumbBounds);
    }


    @Override
    public void setScrollThumbBounds(Rectangle bounds) {
        thumb.setBounds(bounds);
    }

}
