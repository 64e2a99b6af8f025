/*
 * Paints a group background in three steps on an ARGB image: a vertical gradient from a grey base
 * colour to a brighter shade, a half-transparent white-to-brighter highlight clipped to the top
 * 40% of the height, and a 3x3 blur. Width and height must be positive for the BufferedImage to be
 * created.
 */
package se.pelrabex.mt.ui.internal;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * UIGradients.java
 * <BR>
 * Creates a buffered image used as gradient background
 * of the group.
 * <BR>
 * 
 */
public class UIGradients {

    /**
     * Blur weights sum to 1.1 (eight times 0.1 plus 0.3), so blurred pixels also come out slightly
     * brighter.
     */
    private float[] BLUR =
            new float[] {
                    0.1f, 0.1f, 0.1f, 0.1f, 0.3f,
                    0.1f, 0.1f, 0.1f, 0.1f };


    public BufferedImage createGroupBackground(
            int width, int height) {
        Color baseColor = new Color (0x9D9E99);
        int vButtonHeight = height;
        int vButtonWidth = width;
        BufferedImage vBuffer =
                new BufferedImage (
                        width,
                        height,
                        BufferedImage.TYPE_INT_ARGB);
        Graphics2D image
                = vBuffer.createGraphics ();
        image.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Color vGradientStartColor = baseColor;
        Color vGradientEndColor =
                baseColor.brighter();
        Paint vPaint =
                new GradientPaint(
                        0, 0,
                        vGradientStartColor,
                        0, vButtonHeight,
                        vGradientEndColor,
                        false);
        image.setPaint (vPaint);
        image.fillRect(
                0, 0,
                vButtonWidth,
                vButtonHeight);

        // With an inset of 0 the highlight spans the full width and height before clipping.
        int vHighlightInset = 0;
        int vButtonHighlightHeight =
                vButtonHeight - vHighlightInset * 2;
        int vButtonHighlightWidth =
                vButtonWidth - vHighlightInset * 2;
        vGradientStartColor = Color.WHITE;
        // The highlight gradient reaches the brighter colour at half the height; for height 100 it
        // runs from y 0 to 50 but is clipped at 40 rows.
        vPaint = new
            GradientPaint(
                    0, vHighlightInset,
                    vGradientStartColor,
                    0, vHighlightInset +
                    vButtonHighlightHeight / 2,
                    baseColor.brighter(),
                    false);
        image.setComposite(
                AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, 0.5f));
        image.setPaint (vPaint);
        image.setClip(new Rectangle(
                vHighlightInset,
                vHighlightInset,
                vButtonHighlightWidth,
                vButtonHighlightHeight * 4 / 10));

        image.fillRect(
                vHighlightInset,
                vHighlightInset,
                vButtonHighlightWidth,
                vButtonHighlightHeight);

        // The rendering hints are read before image.dispose() below. EDGE_NO_OP copies the
        // outermost one-pixel border unblurred.
        ConvolveOp vBlurOp = new ConvolveOp(
                new Kernel (3, 3, BLUR),
                ConvolveOp.EDGE_NO_OP,
                image.getRenderingHints());
        image.dispose();
        // Passing null makes the filter create a new destination image, so the returned image is
        // not vBuffer.
        return vBlurOp.filter(
                vBuffer,
                null);
    }
}
