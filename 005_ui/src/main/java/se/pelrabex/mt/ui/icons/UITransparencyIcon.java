/*
 * Reports the wrapped icon's size and paints it through a copy of the Graphics with a SRC_OVER
 * alpha composite at the stored opacity.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Paints the wrapped icon with the given opacity, from 0 (invisible) to 1 (as it is).
 */
public class UITransparencyIcon implements Icon {
	private final Icon icon;
	private final float alpha;

	public UITransparencyIcon(Icon icon, float alpha) {
		this.icon = icon;
		this.alpha = alpha;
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
		// A copy, so the composite does not leak into the caller's Graphics; it is disposed right
		// after painting.
		Graphics2D g2 = (Graphics2D) g.create();
		// AlphaComposite throws IllegalArgumentException for alpha outside 0 to 1, so a bad value
		// fails here at paint time; the constructor does not check it.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		icon.paintIcon(c, g2, x, y);
		g2.dispose();
	}
}
