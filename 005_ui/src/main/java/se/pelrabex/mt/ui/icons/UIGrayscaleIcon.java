/*
 * Renders the wrapped icon once into an ARGB buffer and turns each pixel into its weighted
 * luminance, keeping the pixel's alpha. The result is cached and drawn on later paints, while size
 * queries go straight to the wrapped icon.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Draws a grayscale copy of the wrapped icon at the same size, keeping its transparency.
 */
public class UIGrayscaleIcon implements Icon {
	private final Icon icon;
	/**
	 * Once built, it is never rebuilt, so later changes to the wrapped icon do not show.
	 */
	private BufferedImage image;

	public UIGrayscaleIcon(Icon icon) {
		this.icon = icon;
	}

	@Override
	public int getIconHeight() {
		return icon.getIconHeight();
	}

	@Override
	public int getIconWidth() {
		return icon.getIconWidth();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Built once, on the first paint, like MTDisabledIcon.
		if (image == null) {
			image = createGrayImage(c);
		}
		g.drawImage(image, x, y, null);
	}

	private BufferedImage createGrayImage(Component c) {
		// At least 1 pixel on each side, since BufferedImage rejects a zero width or height.
		BufferedImage img = new BufferedImage(Math.max(1, getIconWidth()), Math.max(1, getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		icon.paintIcon(c, g2, 0, 0);
		g2.dispose();

		for (int py = 0; py < img.getHeight(); py++) {
			for (int px = 0; px < img.getWidth(); px++) {
				int argb = img.getRGB(px, py);
				// Weighted sum of red, green and blue; pure red (255, 0, 0) gives 0.299 * 255 =
				// 76.2, truncated to 76.
				int lum = (int) (0.299 * (argb >> 16 & 0xff) + 0.587 * (argb >> 8 & 0xff) + 0.114 * (argb & 0xff));
				// The original alpha byte is kept, and the gray value is written into all three
				// colour channels.
				img.setRGB(px, py, argb & 0xff000000 | lum << 16 | lum << 8 | lum);
			}
		}
		return img;
	}
}
