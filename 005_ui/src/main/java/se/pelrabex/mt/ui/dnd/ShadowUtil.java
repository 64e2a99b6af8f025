package se.pelrabex.mt.ui.dnd;

import java.awt.image.BufferedImage;

/**
 * Soft shadows for images with transparency.
 */
class ShadowUtil {

    private ShadowUtil() {
    }

    /**
     * The black silhouette of the image's opaque pixels, blurred over size pixels. The result is
     * size pixels larger than the image on every side, with the silhouette centred.
     */
    static BufferedImage createDropShadow(BufferedImage image, int size) {
        int w = image.getWidth() + 2 * size;
        int h = image.getHeight() + 2 * size;
        int[] alpha = new int[w * h];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                alpha[(y + size) * w + x + size] = image.getRGB(x, y) >>> 24;
            }
        }
        // a horizontal and a vertical box blur of width 2 * size + 1
        alpha = blur(alpha, w, h, size, 1, w);
        alpha = blur(alpha, w, h, size, w, 1);
        BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < alpha.length; i++) {
            shadow.setRGB(i % w, i / w, alpha[i] << 24);
        }
        return shadow;
    }

    /**
     * Box blur along lines: step is the distance of neighbours along a line, lineStep the
     * distance between lines.
     */
    private static int[] blur(int[] src, int w, int h, int radius, int step, int lineStep) {
        int[] dst = new int[src.length];
        int lines = step == 1 ? h : w;
        int length = step == 1 ? w : h;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int sum = 0;
            for (int i = -radius; i <= radius; i++) {
                sum += i >= 0 && i < length ? src[base + i * step] : 0;
            }
            for (int i = 0; i < length; i++) {
                dst[base + i * step] = sum / window;
                int out = i - radius;
                int in = i + radius + 1;
                sum -= out >= 0 ? src[base + out * step] : 0;
                sum += in < length ? src[base + in * step] : 0;
            }
        }
        return dst;
    }
}
