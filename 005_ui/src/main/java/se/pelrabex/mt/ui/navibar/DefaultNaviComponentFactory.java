/*
 * Supplies the navi bar's Swing parts, giving the bottom panel and the top buttons a painted
 * gradient instead of the look and feel's own background. createBackgroundImage draws a vertical
 * gradient in a given color, lays a half-transparent sheen over its upper part and softens it with
 * a 3x3 blur. The bottom panel rebuilds that image on every paint, while each TopButton caches one
 * image in the button color and one in the highlight color. Button and highlight colors are read
 * when images are built, the border color only when a part is created.
 */
package se.pelrabex.mt.ui.navibar;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

import org.pushingpixels.trident.Timeline;

import se.pelrabex.mt.tools.graphics.MTRenderingHints;

/**
 * The default component factory for the navibar.
 * 
 */
class DefaultNaviComponentFactory implements UINaviComponentFactory {
    private Color buttonColor = new Color(0x7B9306);
    private Color borderColor = new Color(0x7B9306);
    private Color fontColor = Color.BLACK;
    private Color highlightColor = new Color(0xF79424);
    /**
     * Set by setColor and setHighlightColor and never cleared in this class, so after either call
     * every TopButton paint rebuilds both images.
     */
    private boolean colorChanged;
    private int inset = 0;

    /**
     * The centre pixel keeps 0.3 and each of the eight neighbours adds 0.1, so the weights sum to
     * 1.1 and a flat area comes out about ten percent brighter, clamped at full intensity.
     */
    private float[] BLUR = { 0.1f, 0.1f, 0.1f, 0.1f, 0.3f, 0.1f, 0.1f, 0.1f,
            0.1f, };

    @Override
    public void initializeDividerPainter(UINaviBar navi) {
        // No painter
    }

    @Override
    public AbstractButton createTopButton(UINaviBar bar, String title,
            Icon icon) {
        return new TopButton(title, icon);
    }

    @Override
    public AbstractButton createBottomButton(UINaviBar bar, String title,
            Icon icon) {
        return new JButton(icon);
    }

    @Override
    public JMenuItem createMenuItem(UINaviBar bar, String title, Icon icon) {
        return new JMenuItem(title, icon);
    }

    @Override
    public JPanel createBottomPanel(UINaviBar bar) {
        JPanel p = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(
                        createBackgroundImage(buttonColor, this),
                        0, 0, null);
            }
        };
        // Only a 2-pixel line along the top edge, in the border color current at creation.
        p.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0,borderColor));
        return p;
    }

    @Override
    public JPanel createTopPanel(UINaviBar bar) {
        return new JPanel();
    }

    @Override
    public AbstractButton createOptionsMenuButton(UINaviBar bar) {
        return new JButton();
    }

    @Override
    public JPopupMenu createOptionMenu(UINaviBar bar) {
        return new JPopupMenu();
    }

    @Override
    public JSplitPane createSplitPane(UINaviBar bar) {
        JSplitPane sp = new JSplitPane();
        sp.setBorder(BorderFactory.createLineBorder(borderColor, 2));
        return sp;
    }

    public void setColor(Color c) {
        buttonColor = c;
        colorChanged = true;
    }

    public void setHighlightColor(Color c) {
        highlightColor = c;
        colorChanged = true;
    }

    /**
     * Sets no colorChanged flag and existing borders keep their color, so only parts created
     * afterwards use it.
     */
    public void setBorderColor(Color c) {
        borderColor = c;
    }

    /**
     * The component must already have positive width and height, since BufferedImage rejects a
     * zero or negative size.
     */
    private BufferedImage createBackgroundImage(Color baseColor,
            JComponent component) {

        final int vWidth = component.getWidth();
        final int vHeight = component.getHeight();

        final int vButtonHeight = vHeight - (inset * 2);
        final int vButtonWidth = vWidth - (inset * 2);

        BufferedImage vBuffer = new BufferedImage(vWidth, vHeight,
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D image = vBuffer.createGraphics();
        image.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        Color vGradientStartColor = baseColor;
        Color vGradientEndColor = baseColor.brighter();

        // Base gradient runs from baseColor at the top inset to baseColor.brighter() at the
        // bottom.
        Paint vPaint = new GradientPaint(0, inset, vGradientStartColor, 0,
                vButtonHeight, vGradientEndColor, false);

        image.setPaint(vPaint);
        image.fillRect(inset, inset, vButtonWidth, vButtonHeight);

        int vHighlightInset = 0;

        int vButtonHighlightHeight = vButtonHeight - (vHighlightInset * 2);
        int vButtonHighlightWidth = vButtonWidth - (vHighlightInset * 2);

        vGradientStartColor = Color.WHITE;
        vGradientEndColor = baseColor;

        // Sheen goes from white at the top to baseColor.brighter() at half height; for a
        // 32-pixel-high component with inset 0 it ends at y=16.
        vPaint = new GradientPaint(0, inset + vHighlightInset,
                vGradientStartColor, 0, inset + vHighlightInset
                        + (vButtonHighlightHeight / 2), baseColor.brighter(),
                false);

        image.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                0.5f));
        image.setPaint(vPaint);
        // Clips the sheen to the top 40 percent: for height 32, (32*4)/10 = 12, so the fillRect
        // below paints only rows 0 to 11, at half opacity.
        image.setClip(new Rectangle(inset + vHighlightInset, inset
                + vHighlightInset, vButtonHighlightWidth,
                (vButtonHighlightHeight * 4) / 10));
        image.fillRect(inset + vHighlightInset, inset + vHighlightInset,
                vButtonHighlightWidth, vButtonHighlightHeight);

        // EDGE_NO_OP copies the outermost pixel rows and columns without blurring.
        ConvolveOp vBlurOp = new ConvolveOp(new Kernel(3, 3, BLUR), ConvolveOp.EDGE_NO_OP,
                image.getRenderingHints());
        image.dispose();
        // With a null destination, filter allocates and returns a new blurred image.
        return vBlurOp.filter(vBuffer, null);
    }

    @Override
    public JMenu createHideMenu(UINaviBar bar) {
        return new JMenu("Add/Remove buttons");
    }

    /**
     * Button that paints its own cached background, crossfades to the highlight image over 300 ms
     * while hovered, and tints itself when selected.
     */
    public class TopButton extends JButton {
        private BufferedImage bg;
        private BufferedImage highlight;
        private boolean rollover;
        private float rolloverAlpha;
        private Dimension dim;
        /**
         * Trident animates rolloverAlpha from 0 to 1 by calling the public setRolloverAlpha, which
         * repaints on each step.
         */
        private Timeline timeline = new Timeline(this);

        public TopButton(String text, Icon icon) {
            super(text, icon);

            timeline.addPropertyToInterpolate("rolloverAlpha", 0F, 1F);
            timeline.setDuration(300L);

            if (dim == null) {
                dim = new Dimension(40, 32);
            }

            setPreferredSize(dim);
            setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor));

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Rebuilds both images at the new size so later paints match the button's
                    // dimensions.
                    highlight = createBackgroundImage(highlightColor,
                            TopButton.this);
                    bg = createBackgroundImage(buttonColor, TopButton.this);
                }
            });

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    rollover = true;
                    rolloverAlpha = 0f;
                    timeline.play();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // Cancelling stops further setter calls; with rollover false the paint shows
                    // only bg.
                    rollover = false;
                    rolloverAlpha = 0f;
                    timeline.cancel();
                }
            });
        }

        public void setRolloverAlpha(float newValue) {
            rolloverAlpha = newValue;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Images are built lazily on the first paint if no resize event has made them yet.
            if (bg == null || highlight == null) {
                bg = createBackgroundImage(buttonColor, this);
                highlight = createBackgroundImage(highlightColor, this);
            } else {
                // If colors have changed
                if (colorChanged) {
                    bg = createBackgroundImage(buttonColor, this);
                    highlight = createBackgroundImage(highlightColor, this);
                }
            }
            // No super.paintComponent call, so only the images, tint and text drawn below appear.
            final Graphics2D g2 = (Graphics2D) g;
            // getBounds is in parent coordinates; zeroing x and y turns it into the button's own
            // area for the fill below.
            final Rectangle rect = getBounds();
            rect.x = 0;
            rect.y = 0;
            final Insets i = getInsets();

            // Crossfade: bg at 1 - alpha, highlight at alpha; at alpha 0.25 the background shows
            // at 75 percent with the highlight at 25 percent over it.
            if (rollover) {
                Composite old = g2.getComposite();
                g2.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, 1F - rolloverAlpha));
                g2.drawImage(bg, 0, 0, null);
                g2.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, rolloverAlpha));
                g2.drawImage(highlight, 0, 0, null);
                g2.setComposite(old);
            } else {
                g2.drawImage(bg, 0, 0, null);
            }
            // Selected adds the full highlight image plus a 20 percent wash of highlightColor over
            // the whole button.
            if (isSelected()) {
                g2.drawImage(highlight, 0, 0, null);
                final Composite old = g2.getComposite();
                g2.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, 0.2f));
                g2.setColor(highlightColor);
                g2.fill(rect);
                g2.setComposite(old);
            }
            g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
            g2.setColor(fontColor);
            // Text starts at the left inset, on the baseline the look and feel reports for the
            // current size.
            g2.drawString(getText(), i.left,
                    getBaseline(getWidth(), getHeight()));
        }
    }
}
