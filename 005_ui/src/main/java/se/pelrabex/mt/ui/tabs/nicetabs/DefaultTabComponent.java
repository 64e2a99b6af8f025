/*
 * A Swing panel used as a tab's component in a JTabbedPane held by a NiceTabContainer. It paints
 * the whole tab itself: background, icon, title with a fade at the right edge, close button, a
 * selection or hover stripe, a dirty dot and border lines. Colors and fonts are read from
 * UIManager keys, with a fallback color or font for most of them. Mouse listeners record the hover
 * point, which paintComponent and isHoveringClose both use to locate the close box. A left click
 * inside that box calls closeRequested. The setters store state and trigger a repaint.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import se.pelrabex.mt.ui.laf.UIColorScheme;

public class DefaultTabComponent extends JPanel {

	//Constants
	//=========================
	
	// Sizes
	private static final int ICON_OFFSET = 4;
	/**
	 * Side length of the square close box. The dirty dot is also sized relative to it.
	 */
	private static final int CLOSE_SIZE = 16;
	
	// Fonts
	
	private final Font font;
	
	/**
	 * Read without a fallback and may be null. paintComponent then uses font instead.
	 */
	private final Font selectedFont;
	
	private final Font dirtyFont;
	
	// Colors
	
	private final Color bgColor;
	
	private final Color selectedColor;
	
	private final Color hoverColor;
	
	private final Color hoverBGColor;
	
	private final Color selectedBGColor;
	
	// Behavior
	
	private final boolean isClosable;
	
	/**
	 * Attached tabs centre their icon, skip the fade and can never be closable.
	 */
	private final boolean attached;
	
	private final int selectStripeHeight = 2;
	
	//Variables
	//=========================
	
	private boolean dirty = false;
	
	private Color textColor;
	
	private Color selectedTextColor;
	
	private Color leftBorderColor;
	
	private String title;
	
	private Icon icon;
	
	private boolean selected = false;
	
	protected boolean hasLeftBorder = true;
	
	protected boolean hasRightBorder = false;
	
	protected boolean hovering = false;
	
	/**
	 * Set to -1 on mouse exit so that the hover point is treated as outside.
	 */
	protected int hoverX = -1;
	
	protected int hoverY = -1;
	
	public DefaultTabComponent(String title, String tooltip, Icon icon, boolean closable, boolean attached) {
		// Content
		this.title = title;
		// A missing icon becomes a zero-size icon, so the layout arithmetic needs no null checks.
		this.icon = icon == null ? new EmptyIcon() : icon;
		
		// Text colors and fonts
		this.textColor = 
				UIManager.getColor("__nice_tabbed_pane_text_color__") == null ? 
				UIColorScheme.PELRABEX_TEXT_COLOR : 
				UIManager.getColor("__nice_tabbed_pane_text_color__");
		this.selectedTextColor = 
				UIManager.getColor("__nice_tabbed_pane_selected_text_color__") == null ? 
				UIColorScheme.PELRABEX_TEXT_COLOR : 
				UIManager.getColor("__nice_tabbed_pane_selected_text_color__");
		selectedFont = 
				UIManager.getFont("__nice_tabbed_pane_selected_font__");
		dirtyFont = 
				UIManager.getFont("__nice_tabbed_pane_dirty_font__");
		
		// Color constants
		bgColor = 
				UIManager.getColor("__nice_tabbed_pane_tab_bg_color__") == null ? 
				UIColorScheme.PELRABEX_TAB_BACKGROUND : 
				UIManager.getColor("__nice_tabbed_pane_tab_bg_color__");
		selectedColor = 
				UIManager.getColor("__nice_tabbed_pane_selected_tab_color__") == null ? 
				UIColorScheme.PELRABEX_ORANGE_LIGHT : 
				UIManager.getColor("__nice_tabbed_pane_selected_tab_color__");
		hoverColor = 
				UIManager.getColor("__nice_tabbed_pane_tab_hover_bg_color") == null ? 
				UIColorScheme.PELRABEX_ORANGE_LIGHT : 
				UIManager.getColor("__nice_tabbed_pane_tab_hover_bg_color");
		hoverBGColor = 
				UIManager.getColor("__nice_tabbed_pane_hover_tab_bg_color__") == null ? 
				UIColorScheme.PELRABEX_BACKGROUND : 
				UIManager.getColor("__nice_tabbed_pane_hover_tab_bg_color__");
		selectedBGColor = 
				UIManager.getColor("__nice_tabbed_pane_selected_tab_bg_color__") == null ? 
				Color.WHITE : 
				UIManager.getColor("__nice_tabbed_pane_selected_tab_bg_color__");
		
		// Behavioral constants
		isClosable = (closable && !attached);
		this.attached = attached;
		setOpaque(true);

		// Falls back to the title when no tooltip is given. With neither, no tooltip is set.
		if (tooltip != null && !tooltip.isEmpty()) {
			setToolTipText(tooltip);
		} else if (this.title != null && !this.title.isEmpty()) {
			setToolTipText(this.title);
		}

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				Container parent = getParent();
				// Presses are ignored unless the parent is a NiceTabContainer and this component
				// is registered as one of its pane's tab components (index -1 means it is not).
				if (parent instanceof NiceTabContainer) {
					JTabbedPane tabPane = ((NiceTabContainer)parent).getTabPane();
					int index = tabPane.indexOfTabComponent(DefaultTabComponent.this);
					if (index == -1) return;
					if (isClosable && 
							e.getButton() == MouseEvent.BUTTON1 && 
							isHoveringClose()) {
						closeRequested();
					}
				}
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				hovering = true;
				hoverX = e.getX();
				hoverY = e.getY();
				repaint();
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				hovering = false;
				hoverX = -1;
				hoverY = -1;
				repaint();
			}
		});
		
		addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				hovering = true;
				hoverX = e.getX();
				hoverY = e.getY();
				repaint();
			}
		});
		
		// Assigned last, then passed to super.setFont so that the component's font matches what
		// paintComponent draws with.
		this.font = 
				UIManager.getFont("__nice_tabbed_pane_font__") == null ? 
				Font.decode("helvetica-plain-11") : 
				UIManager.getFont("__nice_tabbed_pane_font__");
		super.setFont(font);
	}
	
	public void closeRequested() {
		// Default implementation just unhooks this
		// from the pane. Subclasses may override
		// this method for custom closing behavior
		// or accept the default, which is to just
		// remove the tab with the tab component.
		JTabbedPane tabPane = ((NiceTabContainer)getParent()).getTabPane();
		int index = tabPane.indexOfTabComponent(DefaultTabComponent.this);
		if (index != -1) {
			tabPane.removeTabAt(index);
		}
	}
	
	public final void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}
	
	protected final void setTitle(String title) {
		this.title = title;
		repaint();
	}
	
	protected final void setIcon(Icon icon) {
		this.icon = icon == null ? new EmptyIcon() : icon;
		repaint();
	}
	
	Icon getIcon() { return icon; }
	
	String getTitle() { return title; }
	
	@Override
	public void setForeground(Color fg) {
		// Sets both the normal and the selected text colour, replacing any earlier
		// setSelectedForeground value.
		super.setForeground(fg);
		selectedTextColor = fg;
		textColor = fg;
	}
	public final void setSelectedForeground(Color fg) {
		selectedTextColor = fg;
		if (selected) repaint();
	}
	
	@Override
	public final Color getBackground() {
		// Always the plain tab background, whatever the selection or hover state. paintComponent
		// picks its own fill.
		return getBackgroundColor();
	}
	
	@Override
	public final Color getForeground() {
		return selected ? selectedTextColor : textColor;
	}
	
	public final boolean isAttached() {
		return attached;
	}
	
	protected final Color getBackgroundColor() {
		return bgColor;
	}
	
	protected final Color getHoverBackgroundColor() {
		return hoverColor;
	}
	
	protected final Color getSelectedBackgroundColor() {
		return selectedColor;
	}
	
	protected final void setDirty(boolean dirty) {
		this.dirty = dirty;
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		
		// Font priority: the dirty font when dirty, then the selected font when selected,
		// otherwise the base font.
		if (dirty && dirtyFont != null) {
			g2.setFont(dirtyFont);
		} else {
			g2.setFont(selected && selectedFont != null ? selectedFont : font);
		}
		
		// Applies the desktop's text rendering hints when the toolkit provides them, then forces
		// antialiasing on.
		Map<?, ?> desktopHints = (Map<?, ?>) Toolkit.getDefaultToolkit()
				.getDesktopProperty("awt.font.desktophints");
		if (desktopHints != null) g2.addRenderingHints(desktopHints);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
		        RenderingHints.VALUE_STROKE_NORMALIZE);
		
		int x = 0, y = 0, w = getWidth(), h = getHeight();
		
		// Paint the background
		Color background = selected ? selectedBGColor : bgColor;
		// Hovering overrides the selected background.
		background = hovering ? hoverBGColor : background;
		
		g2.clearRect(0, 0, getWidth(), getHeight());
		g2.setPaint(background);
		g2.fillRect(x, y, w, h);
		
		final int fadeSize = 10;
		final int ascent = g2.getFontMetrics().getAscent();
		
		// Attached tabs centre the icon. For example, w=100 and a 16-px icon give iconX=42. Other
		// tabs place it ICON_OFFSET from the left.
		int iconX = isAttached() ? w/2 - icon.getIconWidth()/2 : x + ICON_OFFSET;
		int iconY = y + (h/2 - icon.getIconHeight()/2);
		
		int textX = iconX + icon.getIconWidth() + ICON_OFFSET;
		// Centres the baseline vertically. For example, ascent 11 and height 24 give textY=17.
		int textY = y + (ascent + getHeight()) / 2;
		
		// With a close button the box starts 20 px from the right edge (w=100 gives 80). Without
		// one it starts at w, off the visible area.
		int closeX = x + w - (isClosable ? CLOSE_SIZE + ICON_OFFSET : 0);
		int closeY = iconY + (icon.getIconHeight()/2 - CLOSE_SIZE/2);
		
		boolean hoveringClose = rectContains(closeX, closeY, CLOSE_SIZE, CLOSE_SIZE, hoverX, hoverY);
		boolean closeButtonPainted = false;
		boolean paintText = false;
		// The title is drawn only when the width exceeds both offsets, the icon and the fade. With
		// a 16-px icon, that means w > 34.
		if (ICON_OFFSET * 2 + icon.getIconWidth() + fadeSize < getWidth()) {
			g2.setPaint(selected ? selectedTextColor : textColor);
			if (title != null) {
				g2.drawString(title, textX, textY);
			}
			paintText = true;
		}
		icon.paintIcon(this, g, iconX, iconY);

		if ((paintText || selected || dirty) && !isAttached()) {
			Color mask = background;
			// The same RGB at zero alpha, so the gradient fades from clear into the background and
			// hides the title's tail.
			Color transparent = new Color(mask.getRed(), mask
					.getGreen(), mask.getBlue(), 0);
			
			int closeSize = 0;
			if (isClosable) {
				// Reserved width on the right: 24 px when the close box shows or the tab is dirty,
				// 8 px otherwise, and 0 when not closable. With w=100 and 24 px, the fade spans
				// 66–76 and solid fill covers 76–100.
				closeSize = (selected || hovering || dirty) ? 
						CLOSE_SIZE + ICON_OFFSET * 2 : 
						ICON_OFFSET * 2;
			}
			
			int sX = w - (closeSize + fadeSize),sY = y,eX = w - closeSize,eY = y;
			
			g2.setPaint(new LinearGradientPaint(sX, sY, eX, eY,
					new float[] { 0.0f, 1.0f }, new Color[] { transparent,
							mask }));
			
			g2.fillRect(sX, sY, eX - sX, h);
			g2.setPaint(mask);
			g2.fillRect(eX, eY, w - eX, h);
		}
		
		if (isClosable) {
			// A wide enough tab (icon + 24 ≤ w) shows the button while selected or hovered. A
			// narrower tab shows it only while selected.
			if (icon.getIconWidth() + (2 * ICON_OFFSET) + CLOSE_SIZE <= w) {
				if (selected || hovering) {
					// A clipped, translated copy lets paintCloseButton draw in local 0..16
					// coordinates. Disposing the copy leaves g2's state unchanged.
					Graphics2D scratch = (Graphics2D) g2.create();
					scratch.setClip(closeX, closeY, CLOSE_SIZE, CLOSE_SIZE);
					scratch.translate(closeX, closeY);
					paintCloseButton(scratch, hoveringClose, dirty);
					scratch.dispose();
					closeButtonPainted = true;
				}				
			} else if (selected) {
				Graphics2D scratch = (Graphics2D) g2.create();
				scratch.setClip(closeX, closeY, CLOSE_SIZE, CLOSE_SIZE);
				scratch.translate(closeX, closeY);
				paintCloseButton(scratch, hoveringClose, dirty);
				scratch.dispose();
				closeButtonPainted = true;
			}
		}
		
		if (selected || hovering) {
			if (selected) {
				g2.setPaint(selectedColor);
			} else if (hovering) {
				g2.setPaint(hoverColor);
			}
			// The 2-px stripe along the bottom is inset 8 px when the title shows, and gains 1 px
			// when there is no right border. With w=100 it starts at 8 and is 85 wide. Otherwise
			// it is inset 4 px on each side.
			if (paintText) {
				g2.fillRect(
						x + ICON_OFFSET * 2, 
						y + h - selectStripeHeight, 
						w - (x + ICON_OFFSET * 4 - (hasRightBorder ? 0 : 1)), 
						selectStripeHeight);
			} else {
				g2.fillRect(
						x + ICON_OFFSET, 
						y + h - selectStripeHeight, 
						w - (x + ICON_OFFSET * 2), 
						selectStripeHeight);
			}
		}
		
		if (dirty) { // If dirty, draw a kind of dot under the close button
			// The dot is skipped only when the pointer is over a close button that was actually
			// painted this pass.
			if (hoveringClose && closeButtonPainted) {
				// If painting close, don't draw the dirty dot
				// since it interferes with the other components
				// kind of.
			} else {
				Graphics2D scratch = (Graphics2D) g2.create();
				scratch.translate(closeX, closeY);
				// After translation, x and y (both 0) place a 6-px dot at 5.5, 5.5 inside the
				// close box.
				paintDirtyIndication(this, scratch, x, y);
				scratch.dispose();
			}
		}

		g2.setStroke(new BasicStroke(1F));
		Color borderColor = UIManager.getColor("__nice_tabbed_pane_ui_border_color") == null ? 
						UIColorScheme.PELRABEX_TAB_BORDER : 
						UIManager.getColor("__nice_tabbed_pane_ui_border_color");
		g2.setPaint(borderColor);
		
		// top
		if (!(getBorder() instanceof EmptyBorder)) {
			g2.drawLine(x, y, w, y);
		}
		
		// bottom
		if (!selected) {
			g2.drawLine(x, h - 1, w, h - 1);
		}
		
		// right
		if (hasRightBorder) {
			g2.drawLine(w - 1, y, w - 1, h);
		}
		
		if (hasLeftBorder) {
			// Drawn last, so the custom left colour does not affect the other lines.
			if (leftBorderColor != null)
				g2.setPaint(leftBorderColor);
			g2.drawLine(x, y, x, h);
		}
	}
	
	final boolean rectContains(
			int rx, 
			int ry, 
			int rw, 
			int rh, 
			int pointX, 
			int pointY) {
		// Half-open bounds: a point at rx + rw or ry + rh is outside.
		return (pointX >= rx && pointX < rx + rw) && (pointY >= ry && pointY < ry + rh);
	}
	
	final void setLeftBorderColor(Color leftBorderColor) {
		this.leftBorderColor = leftBorderColor;
	}
	
	final void drawLeftBorder(boolean draw) {
		hasLeftBorder = draw;
	}
	
	final void drawRightBorder(boolean draw) {
		hasRightBorder = draw;
	}
	
	boolean isHoveringClose() {
		// Recomputes the close box as paintComponent does with x=y=0. A hit counts only under the
		// size rule that decides whether the button is painted.
		int closeX = getWidth() - (isClosable ? CLOSE_SIZE + ICON_OFFSET : 0);
		int closeY = (getHeight()/2 - icon.getIconHeight()/2) + (icon.getIconHeight()/2 - CLOSE_SIZE/2);
		if (rectContains(closeX, closeY, CLOSE_SIZE, CLOSE_SIZE, hoverX, hoverY)) {
			return selected || 
					(icon.getIconWidth() + (2 * ICON_OFFSET) + CLOSE_SIZE <= getWidth());
		}
		return false;
	}
	
	@Override
	public String toString() { return title; }
	
	private static void paintCloseButton(Graphics2D g2, boolean hoveringClose, boolean dirty) {
		// Draws an X from 6 to 10 inside the 16-px box.
		int offset = 6;
		GeneralPath inset = new GeneralPath();
		inset.moveTo(offset, offset);
		inset.lineTo(CLOSE_SIZE - offset, CLOSE_SIZE - offset);
		inset.moveTo(CLOSE_SIZE - offset, offset);
		inset.lineTo(offset, CLOSE_SIZE - offset);
		g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_SQUARE,
				BasicStroke.JOIN_BEVEL));
		// When dirty and not hovered, no paint is set, so the X uses whatever paint the graphics
		// copy inherited.
		if (hoveringClose) {
			g2.setPaint(UIColorScheme.PELRABEX_ORANGE_DARK);
		} else if (!dirty){
			g2.setPaint(UIColorScheme.PELRABEX_GRAY_DARK);
		}
		g2.draw(inset);
	}
	
	private static void paintDirtyIndication(DefaultTabComponent tabComponent, 
			Graphics2D g, int x, int y) {
		int offset = 10;
		g.setPaint(UIColorScheme.PELRABEX_GRAY_DARK);
		g.fill(new Ellipse2D.Double(x + 0.5 + offset / 2d, 
				y + 0.5 + offset / 2d,
				CLOSE_SIZE - offset,
				CLOSE_SIZE - offset));
	}
	
	/**
	 * Zero-size, draws nothing. It replaces a null icon so that the width and height arithmetic
	 * stays valid.
	 */
	private static class EmptyIcon implements Icon {

		public EmptyIcon() { }
		
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) { }

		@Override
		public int getIconWidth() { return 0; }

		@Override
		public int getIconHeight() { return 0; }
	}
	

}
