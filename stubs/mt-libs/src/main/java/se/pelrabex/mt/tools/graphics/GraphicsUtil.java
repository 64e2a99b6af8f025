// Stand-in for the product's shared library se.pelrabex.mt.tools.graphics: icon and image helpers.
package se.pelrabex.mt.tools.graphics;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    /** A greyed-out, lightened copy of the icon, for disabled components. Transparency is kept. */
    public static Icon createDisabledIcon(Icon icon) {
        BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(GrayFilter.createDisabledImage(img));
    }
}
