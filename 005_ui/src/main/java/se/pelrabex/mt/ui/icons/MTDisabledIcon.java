/*
 * Greyed-out form of another icon, the same size as it. On first paint the wrapped icon is drawn
 * once into an ARGB image, passed through GrayFilter, and cached for every later paint.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.Icon;

public class MTDisabledIcon implements Icon {
	private Icon mIcon;
	private Image mImage;

	public MTDisabledIcon(Icon aIcon) {
		mIcon = aIcon;
	}

	@Override
	public int getIconHeight() {
		return mIcon.getIconHeight();
	}

	@Override
	public int getIconWidth() {
		return mIcon.getIconWidth();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (mImage == null) {
			// The cache is built with the component from the first call and is never rebuilt, so
			// later changes to the wrapped icon do not show.
			mImage = createDisabledImage(c);
		}
		g.drawImage(mImage, x, y, null);
	}

	private Image createDisabledImage(Component c) {
		BufferedImage img = new BufferedImage(getIconWidth(), getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		mIcon.paintIcon(c, g2, 0, 0);
		g2.dispose();

		return GrayFilter.createDisabledImage(img);
	}
}
