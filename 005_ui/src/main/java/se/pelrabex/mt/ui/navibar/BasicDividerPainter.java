package se.pelrabex.mt.ui.navibar;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Default divider of the navi bar: a light bar with border lines above and below and a row of
 * grip dots in the middle.
 */
public class BasicDividerPainter implements UINaviDividerPainter {

    private static final int DOTS = 5;
    private static final int DOT_GAP = 4;

    @Override
    public void paintDivider(Graphics2D g, Rectangle div) {
        g.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT);
        g.fillRect(div.x, div.y, div.width, div.height);
        g.setColor(UIColorScheme.PELRABEX_BORDER_COLOR);
        g.drawLine(div.x, div.y, div.x + div.width - 1, div.y);
        g.drawLine(div.x, div.y + div.height - 1, div.x + div.width - 1, div.y + div.height - 1);
        g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
        int x = div.x + (div.width - (DOTS - 1) * DOT_GAP) / 2;
        int y = div.y + div.height / 2;
        for (int i = 0; i < DOTS; i++) {
            g.fillRect(x + i * DOT_GAP - 1, y - 1, 2, 2);
        }
    }
}
