/*
 * A tab that runs actionPerformed when pressed instead of holding content. It is built as neither
 * closable nor attached. Its painting adds top, bottom and right border lines over the base tab
 * painting.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.laf.UIColorScheme;

public abstract class DefaultActionTab extends DefaultTabComponent {

	public DefaultActionTab(String title, String tooltip, Icon icon) {
		super(title, tooltip, icon, false, false);
		// This listener is added on top of the one the superclass registers. It fires for any
		// mouse button, not only the left one.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				actionPerformed();
			}
		});
	}

	public abstract void actionPerformed();

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		Graphics2D g2 = (Graphics2D) g;
		
		g2.setStroke(new BasicStroke(1F));
		// Reads the same UIManager border key as the base class and uses the same fallback color.
		Color borderColor = UIManager.getColor("__nice_tabbed_pane_ui_border_color") == null ? 
						UIColorScheme.PELRABEX_TAB_BORDER : 
						UIManager.getColor("__nice_tabbed_pane_ui_border_color");
		g2.setPaint(borderColor);
		int x = 0,y = 0,w = getWidth(),h = getHeight();
		
		// top
		g2.drawLine(x, y, w, y);
		
		// bottom
		g2.drawLine(x, h - 1, w, h - 1);
		
		// right
		g2.drawLine(w - 1, y, w - 1, h);
		
		// Drawn last, so the left line is not recolored by leftBorderColor, unlike in the base
		// class.
		if (hasLeftBorder) {
			g2.drawLine(x, y, x, h);
		}
	}

	@Override
	boolean isHoveringClose() {
		// The whole component counts as the close area. After the mouse exits, the hover point
		// becomes (-1, -1), so this returns false.
		return rectContains(0, 0, getWidth(), getHeight(), hoverX, hoverY);
	}
	
}
