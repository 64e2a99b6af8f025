/*
 * Lays out a button bar on the left and a content area on the right, with a one-pixel separator
 * line between them. The bar sits in its own borderless scroll pane in the WEST region. The
 * constructor flag decides whether content goes into a scroll pane or a plain panel, and
 * setViewComponent and setBackground both follow that choice. A resize listener on the bar keeps
 * the WEST region as wide as the bar needs.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UIButtonBarContainer extends JPanel {
	
	/**
	 * Wraps whichever content holder is in use, so the separator border can be toggled without
	 * caring which holder that is.
	 */
	private final JPanel rightComponent;
	private final UIButtonBar buttonBar;
	private final JScrollPane spContent;
	private final JPanel pnlContent;
	
	/**
	 * Set in the constructor and must match the holder added to rightComponent there, since
	 * setViewComponent and setBackground branch on it.
	 */
	private boolean provideScrollPane;
	
	public UIButtonBarContainer() {
		this(true);
	}
	public UIButtonBarContainer(boolean provideScrollPane) {
		this.buttonBar = new UIButtonBar();
		this.spContent = new JScrollPane();
		this.pnlContent = new JPanel(new BorderLayout());
		this.provideScrollPane = provideScrollPane;
		
		setLayout(new BorderLayout());
		
		spContent.setBorder(BorderFactory.createEmptyBorder());
		// A step of 20 pixels per arrow click or wheel notch, instead of the scroll bar's default
		// unit.
		spContent.getHorizontalScrollBar().setUnitIncrement(20);
		spContent.getVerticalScrollBar().setUnitIncrement(20);
		
		final JScrollPane buttonBarScrollPane = new JScrollPane();
		buttonBarScrollPane.setBorder(BorderFactory.createEmptyBorder());
		buttonBarScrollPane.setViewportView(buttonBar);
		add(buttonBarScrollPane, BorderLayout.WEST);
		
		rightComponent = new JPanel(new BorderLayout());
		rightComponent.add(provideScrollPane ? spContent : pnlContent, BorderLayout.CENTER);
		
		add(rightComponent, BorderLayout.CENTER);
		
		// On each bar resize, sizes the bar's scroll pane to the bar's preferred size plus the
		// pane's insets; with the empty border the insets are zero, so a 120x300 bar gives a
		// 120x300 pane.
		buttonBar.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension size = buttonBar.getPreferredSize();
				Insets insets = buttonBarScrollPane.getInsets();
				size.width += (insets.left + insets.right);
				size.height += (insets.bottom + insets.top);
				buttonBarScrollPane.setPreferredSize(size);
				// Makes BorderLayout recompute the WEST width from the new preferred size.
				revalidate();
			}
		});
		
		rightComponent.setBorder(
				BorderFactory.createMatteBorder(0, 1, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
		
	}
	
	public void setSeparatorVisible(boolean visible) {
		if (!visible) {
			rightComponent.setBorder(null);
		} else {
			rightComponent.setBorder(
					BorderFactory.createMatteBorder(0, 1, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
		}
	}
	
	public UIButtonBar getButtonBar() {
		return buttonBar;
	}
	
	/**
	 * In scroll mode the component replaces the viewport view; otherwise pnlContent is cleared
	 * first so it holds only the new component.
	 */
	public void setViewComponent(Component c) {
		if (provideScrollPane) {
			spContent.setViewportView(c);
		} else {
			pnlContent.removeAll();
			pnlContent.add(c, BorderLayout.CENTER);
			// removeAll and add do not re-layout or repaint on their own.
			pnlContent.revalidate();
			pnlContent.repaint();
		}
	}
	
	/**
	 * JPanel construction can call setBackground before these fields are assigned, hence the null
	 * checks.
	 */
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (buttonBar != null) buttonBar.setBackground(bg);
		if (pnlContent != null) pnlContent.setBackground(bg);
		// spContent is only recoloured when it is the holder in use.
		if (provideScrollPane && spContent != null) spContent.setBackground(bg);
	}
	
	/**
	 * Demo frame with two test buttons and an empty content panel.
	 */
	public static void main(String[] args) throws Exception {
		
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(500, 500);
				frame.setLocationRelativeTo(null);
				frame.setLayout(new BorderLayout());
				
				UIButtonBarContainer bc = new UIButtonBarContainer(true);
				bc.getButtonBar().addButton(new AbstractAction("Test") {
					public void actionPerformed(ActionEvent e) {
						System.out.println("Test");
					}
				});
				bc.getButtonBar().addButton(new AbstractAction("Test 2") {
					public void actionPerformed(ActionEvent e) {
						System.out.println("Test 2");
					}
				});
				JPanel panel = new JPanel();
				panel.setOpaque(true);
				bc.setViewComponent(panel);
				frame.add(bc);
				frame.setVisible(true);
			}
		});
	}
}
