/*
 * Drag handle drawn as a two-column, three-row grid of dots that darken while hovered. Its size is
 * raised to at least 24 and reported as preferred, minimum and maximum alike. processMouseEvent
 * keeps the hover flag in step with presses, releases and crossings before passing each event on.
 */
package se.pelrabex.mt.ui.dnd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

class RowMoveArea extends JPanel {

	private final Dimension preferredSize;
	private final int size;
	private boolean hover;
	private boolean pressed;

	public RowMoveArea(int size) {
		if (size < 24) {
			size = 24;
		}
		this.size = size;
		this.preferredSize = new Dimension(size, size);
		this.hover = false;
		this.pressed = false;
		setOpaque(false);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Leaving the panel while the button is held keeps the hover state, so the dots stay dark
		// during a drag. Release then works the state out again from the pointer position.
		boolean hovering = hover;
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			hovering = true;
			pressed = true;
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			pressed = false;
			hovering = contains(e.getPoint());
		} else if (e.getID() == MouseEvent.MOUSE_ENTERED) {
			hovering = true;
		} else if (e.getID() == MouseEvent.MOUSE_EXITED && !pressed) {
			hovering = false;
		} else if (e.getID() == MouseEvent.MOUSE_MOVED) {
			hovering = true;
		}
		if (hovering != hover) {
			hover = hovering;
			repaint();
		}
		super.processMouseEvent(e);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// For size 24 this gives circleRadius 4, largeHGap 4, smallGap 2 and largeWGap 7, so dots
		// start at x 7 and 13 and at y 4, 10 and 16. circleRadius is used as each dot's width and
		// height.
		int hGapSize = size / 2;
		int wGapSize = size * 2 / 3;
		int circleRadius = (size - hGapSize) / 3;
		int largeHGap = hGapSize / 3;
		int smallGap = (hGapSize - 2 * largeHGap) / 2;
		int largeWGap = (wGapSize - smallGap) / 2;
		int x = largeWGap;
		int y = largeHGap;

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 3; j++) {
				g2.setPaint(getBackground());
				g2.fillRect(x, y, circleRadius, circleRadius);

				if (hover) {
					g2.setPaint(new Color(182, 182, 182));
				} else {
					g2.setPaint(new Color(220, 220, 220));
				}
				g2.fillOval(x, y, circleRadius, circleRadius);

				y += circleRadius + smallGap;
			}
			x += circleRadius + smallGap;
			y = largeHGap;
		}
		g2.dispose();
	}

	@Override
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	@Override
	public Dimension getMaximumSize() {
		return preferredSize;
	}

	@Override
	public Dimension getMinimumSize() {
		return preferredSize;
	}

}
