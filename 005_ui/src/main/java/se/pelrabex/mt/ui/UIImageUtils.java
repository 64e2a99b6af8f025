package se.pelrabex.mt.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image helpers for the UI components.
 */
class UIImageUtils {

    private UIImageUtils() {
    }

    /**
     * Scales the image to the given size.
     *
     * @param hint          a RenderingHints.VALUE_INTERPOLATION_* value
     * @param higherQuality when shrinking, halve the size step by step down to the target, which
     *                      keeps detail that a single step would drop
     */
    static BufferedImage getScaledInstance(BufferedImage image, int width, int height, Object hint,
            boolean higherQuality) {
        int w = higherQuality && image.getWidth() > width ? image.getWidth() : width;
        int h = higherQuality && image.getHeight() > height ? image.getHeight() : height;
        BufferedImage result = image;
        do {
            if (w > width) {
                w = Math.max(width, w / 2);
            }
            if (h > height) {
                h = Math.max(height, h / 2);
            }
            BufferedImage step = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = step.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
            g2.drawImage(result, 0, 0, w, h, null);
            g2.dispose();
            result = step;
        } while (w != width || h != height);
        return result;
    }
}
