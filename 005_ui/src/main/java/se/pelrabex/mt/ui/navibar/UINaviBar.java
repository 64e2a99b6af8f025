package se.pelrabex.mt.ui.navibar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;

import se.pelrabex.mt.ui.icons.UITransparencyIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UINaviBarLayout;
import se.pelrabex.mt.ui.navibar.NaviButton.Position;

/**
 * Main class for the NaviBar - a component with panels that resembles those of Outlook or OS X System Settings. This
 * class must be added to a container and populated with {@link UINaviPanel}s. <br>
 * <br>
 * The <code>BorderLayout.CENTER</code> parameter should be used when adding this class to a {@link JComponent}. <br>
 * <br>
 * The component can be configured in two ways.
 * <ol>
 * <li>Using a {@link UINaviDividerPainter}, which paints the divider when the look and feel is not used.
 * <li>Creating a custom {@link UINaviComponentFactory}, which gives much more control over the components used, but is
 * more difficult to implement.
 * </ol>
 */
public class UINaviBar extends JPanel {

	private CardLayout layout = new CardLayout();
	private JPanel contentPanel;
	private JPanel toolbar;
	private int preferredLargeButtons = -1;
	private JPanel buttonPanel;
	private JPanel chooserPanel;
	private List<NaviButton> buttons = new ArrayList<>();
	private JSplitPane splitPane;
	private AbstractButton optionsButton;
	private JPopupMenu menu;
	private JMenu showHideMenu;
	private Point previousMouseEvent = new Point(0, 0);
	private int movement = 0;
	private Dimension oldSize;
	private String emptyContent = UUID.randomUUID().toString();
	private List<JMenuItem> customMenuItems = new ArrayList<>();
	private boolean ignoreButton = false;
	private boolean paintDividerUsingLookAndFeel = true;
	private UINaviDividerPainter dividerPainter = new BasicDividerPainter();
	private UINaviComponentFactory componentFactory = new BasicNaviComponentFactory();
	private UINaviPanel selectedPanel;
	private PropertyChangeListener focusOwnerListener;

	/**
	 * Creates a NaviBar without any panels and uses the supplied {@link UINaviComponentFactory} to create the internal
	 * components.
	 * 
	 * @param factory
	 */
	public UINaviBar(UINaviComponentFactory factory) {
		this(null, factory, -1);
	}

	/**
	 * Creates a NaviBar with a single panel
	 * 
	 * @param defaultPanel
	 */
	public UINaviBar(UINaviPanel defaultPanel) {
		this(defaultPanel, null, -1);
	}

	/**
	 * Creates a NaviBar that uses the supplied {@link UINaviComponentFactory} to create the internal components.
	 * 
	 * @param factory
	 * @param initialPreferredSize
	 *            specifies the preferred number of buttons in the top button panel. If more buttons are shown there,
	 *            buttons will be moved to the lower panel.
	 */
	public UINaviBar(UINaviComponentFactory factory, int initialPreferredSize) {
		this(null, factory, initialPreferredSize);
	}

	/**
	 * Creates a NaviBar using the supplied {@link UINaviComponentFactory} to create the internal components and using
	 * the supplied panel as the starting panel.
	 * 
	 * @param defaultPanel
	 * @param factory
	 * @param initialPreferredSize
	 */
	public UINaviBar(UINaviPanel defaultPanel, UINaviComponentFactory factory, int initialPreferredSize) {
		componentFactory = factory == null ? componentFactory : factory;
		initComponents();
		addUIListener();
		// The split pane is removed from this panel so the layer can take its place at CENTER.
		remove(splitPane);
		// The split pane is wrapped in a layer so a custom divider can be painted over it when
		// look and feel painting is off.
		JXLayer<JSplitPane> layeredSplitPane = new JXLayer<JSplitPane>(splitPane, new AbstractLayerUI<JSplitPane>() {
			@Override
			protected void paintLayer(Graphics2D g2, JXLayer<JSplitPane> l) {
				super.paintLayer(g2, l);
				if (!paintDividerUsingLookAndFeel) {
					splitPane.getInsets();
					Point topLeft = splitPane.getLocation();
					topLeft.y += splitPane.getDividerLocation();
					Dimension dim = new Dimension(splitPane.getWidth(), splitPane.getDividerSize());
					Rectangle clip = new Rectangle(topLeft, dim);
					// create(x, y, w, h) moves the origin to the divider, so the painter always
					// draws at 0,0. For example, a divider at location 300, 5 px high and 200 px
					// wide gets a 200x5 area starting 300 px below the top of the split pane.
					Graphics2D painterG = (Graphics2D) g2.create(clip.x, clip.y, clip.width, clip.height);
					dividerPainter.paintDivider(painterG, new Rectangle(0, 0, clip.width, clip.height));
					painterG.dispose();
				}
			}
		});

		add(layeredSplitPane, BorderLayout.CENTER);
		contentPanel.setLayout(layout);
		// The random key names the blank card shown when no panel is selected. clear() adds it
		// again.
		contentPanel.add(new JPanel(), emptyContent);
		contentPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
		toolbar.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		buttonPanel.setLayout(new UINaviBarLayout(true, true));
		optionsButton.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (menu != null) {
					// This consumes a single click after the popup closed under the pointer (see
					// popupMenuWillBecomeInvisible) and resets the flag.
					if (!ignoreButton) {
						buildPopUp();
						menu.show(optionsButton, optionsButton.getWidth(), optionsButton.getHeight() / 2);
						optionsButton.setSelected(true);
					} else {
						ignoreButton = false;
					}
				}
			}
		});
		// With right-aligned flow layout, inserting at 0 keeps the options button after all bottom
		// buttons as they are inserted in front of it.
		toolbar.add(optionsButton, 0);
		menu.add(showHideMenu);
		menu.addSeparator();
		preferredLargeButtons = initialPreferredSize;
		if (defaultPanel != null) {
			addNaviPanel(defaultPanel);
		}
		// A resize weight of 1 gives all extra height to the content, which is the top component.
		splitPane.setResizeWeight(1);
		splitPane.setContinuousLayout(true);
		addResizeManager();
		menu.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			// A click on the options button while the popup is open hides the popup before the
			// button's action runs. If the pointer is over the button at that moment, ignoreButton
			// makes that next action skip reopening, so the click closes the menu.
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				optionsButton.setSelected(false);
				PointerInfo pInfo = MouseInfo.getPointerInfo();
				if (pInfo != null) {
					Point mouseOnScreen = pInfo.getLocation();
					SwingUtilities.convertPointFromScreen(mouseOnScreen, optionsButton);
					if (optionsButton.contains(mouseOnScreen)) {
						ignoreButton = true;
					} else {
						ignoreButton = false;
					}
				} else {
					ignoreButton = false;
				}
				optionsButton.setSelected(false);
			}

		});
		addDividerListener();
	}

	/**
	 * Sets if the divider is painted using the look and feel and its defaults, or if it painted using the supplied
	 * {@link UINaviDividerPainter}
	 * 
	 * @param useLAF
	 */
	public void paintUsingCurrentLookAndFeel(boolean useLAF) {
		this.paintDividerUsingLookAndFeel = useLAF;
		repaint();
	}

	public void addMenu(JMenuItem item) {
		customMenuItems.add(item);
	}

	/**
	 * Adds a {@link UINaviBarListener} to this NaviBar
	 * 
	 * @param listener
	 */
	public void addNaviBarListener(UINaviBarListener listener) {
		listenerList.add(UINaviBarListener.class, listener);
	}

	/**
	 * Removes a {@link UINaviBarListener} from this NaviBar
	 * 
	 * @param listener
	 */
	public void removeNaviBarListener(UINaviBarListener listener) {
		listenerList.remove(UINaviBarListener.class, listener);
	}

	/**
	 * Changes the {@link UINaviDividerPainter} for this NaviBar
	 * 
	 * @param painter
	 */
	public void setDividerPainter(UINaviDividerPainter painter) {
		this.dividerPainter = painter;
		repaint();
	}

	/**
	 * Sets the divider size of the joining {@link JSplitPane}.
	 * 
	 * @param height
	 */
	public void setDividerSize(int height) {
		splitPane.setDividerSize(height);
		setDividerLocation();
	}

	/**
	 * Gets the preferred large buttons size - when this value has been changed, as well as when the NaviBar has been
	 * resized, the result from this method might not be exactly the same as its setter.
	 * 
	 * @return the preferred number of large buttons
	 */
	public int getPreferredTopSize() {
		return preferredLargeButtons;
	}

	/**
	 * Sets a hint for the larger {@link NaviButton#Position#TOP} buttons. The bar will continuously try to move the
	 * <code>preferred</code> number of buttons up to the top, but has no way of guaranteeing that it will succeed.
	 * 
	 * @param preferred
	 *            is the preferred amount of buttons that will be shown with a {@link TOP} position.
	 */
	public void setPreferredTopSize(int preferred) {
		preferredLargeButtons = preferred;
	}

	/**
	 * Adds the supplied panel to this NaviBar
	 * 
	 * @param panel
	 */
	public void addNaviPanel(UINaviPanel panel) {
		addPanel(panel);
	}

	/**
	 * Adds the supplied panel to a specific index in this NaviBar.
	 * 
	 * @param panel
	 */
	public void addNaviPanel(UINaviPanel panel, int position) throws IndexOutOfBoundsException {
		addNaviPanel(panel);
		moveNaviPanel(panel, position);
	}

	/**
	 * Removes the supplied panel from this NaviBar.
	 * 
	 * @param panel
	 */
	public void removeNaviPanel(UINaviPanel panel) throws IllegalArgumentException {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException();
		}
		if (panel == null) {
			return;
		}
		int i = 0;
		NaviButton toRem = null;
		for (NaviButton b : buttons) {
			if (b.getPanel().equals(panel)) {
				toRem = b;
				break;
			}
			i++;
		}
		if (toRem == null) {
			throw new IllegalArgumentException("Supplied panel has not been added to this NaviBar.");
		}
		remove(toRem, i);
	}

	/**
	 * Removes the element at the specified index of this NaviBar.
	 * 
	 * @param index
	 */
	public void removeNaviPanelAt(int index) throws IndexOutOfBoundsException {
		// Valid indexes run from 0 to size - 1. An empty bar rejects every index.
		if ((index < 0) || (index >= buttons.size())) {
			throw new IndexOutOfBoundsException("Trying to remove index " + index + ". Valid index range is:"
					+ (buttons.isEmpty() ? "None, the bar is empty." : "[0," + (buttons.size() - 1) + "]"));
		}
		remove(buttons.get(index), index);
	}

	/**
	 * Changes the index that the supplied panel will take.
	 * 
	 * @param panel
	 * @param index
	 */
	public void moveNaviPanel(UINaviPanel panel, int index) throws IndexOutOfBoundsException, IllegalArgumentException {
		if (buttons.isEmpty()) {
			throw new IllegalArgumentException("The supplied panel is not part of this NaviBar: " + panel);
		}
		if ((index < 0) || (index >= buttons.size())) {
			throw new IndexOutOfBoundsException("Trying to move to index " + index + ". Valid index range is: [0,"
					+ (buttons.size() - 1) + "]");
		}
		NaviButton button = null;
		int currentPosition = 0;
		for (NaviButton b : buttons) {
			if (b.getPanel().equals(panel)) {
				button = b;
				break;
			}
			currentPosition++;
		}
		if (button == null) {
			throw new IllegalArgumentException("The supplied panel is not part of this NaviBar: " + panel);
		}
		if (currentPosition == index) {
			return;
		}
		// Removing and re-adding the content card below can change the card that CardLayout shows,
		// so the selected ID is remembered and shown again afterwards.
		String activeID = null;
		for (NaviButton b2 : buttons) {
			if (b2.isSelected()) {
				activeID = b2.getID();
			}
		}

		int demoLarge = indexOfDemotableLarge(-1);
		int promoSmall = indexOfPromotableSmall();
		int demoSmall = indexOfDemotableSmall(-1);
		int promoMenu = indexOfPromotableMenu();

		// Each branch swaps a button with a neighbour of the target's row, so the number of
		// buttons in each row stays the same after the move.
		if ((button.getPosition() == Position.TOP && buttons.get(index).getPosition() == Position.TOP)
				|| (button.getPosition() == Position.BOTTOM && buttons.get(index).getPosition() == Position.BOTTOM)
				|| (button.getPosition() == Position.MENU && buttons.get(index).getPosition() == Position.MENU)
				|| (button.getPosition() == Position.HIDDEN && buttons.get(index).getPosition() == Position.HIDDEN)) {
			//same position, simple replace.
		} else if (button.getPosition() == Position.TOP && buttons.get(index).getPosition() == Position.BOTTOM) {
			button.setPosition(Position.BOTTOM);
			buttons.get(promoSmall).setPosition(Position.TOP);//promote small at index to top
		} else if (button.getPosition() == Position.TOP && buttons.get(index).getPosition() == Position.MENU) {
			button.setPosition(Position.MENU);
			buttons.get(promoMenu).setPosition(Position.BOTTOM);//promote small from drop down
			buttons.get(promoSmall).setPosition(Position.TOP);//promote button from index
		} else if (button.getPosition() == Position.TOP && buttons.get(index).getPosition() == Position.HIDDEN) {
			if (index < demoLarge) {
				if (demoSmall != -1 && index >= demoSmall) {//a visible small item above target
					button.setPosition(Position.BOTTOM);
					buttons.get(promoSmall).setPosition(Position.TOP);//promote button from index
				} else if (demoSmall != -1) {//promote button from drop down
					if (promoMenu != -1) {//promote potential small item from menu
						button.setPosition(Position.MENU);
						buttons.get(promoSmall).setPosition(Position.TOP);//promote button from index
						buttons.get(promoMenu).setPosition(Position.BOTTOM);
					} else {
						button.setPosition(Position.BOTTOM);//promote button from index
						buttons.get(promoSmall).setPosition(Position.TOP);//promote button from index
					}
				}
			}
		} else if (button.getPosition() == Position.BOTTOM && buttons.get(index).getPosition() == Position.TOP) {
			button.setPosition(Position.TOP);
			buttons.get(demoLarge).setPosition(Position.BOTTOM);//move down item in index to small
		} else if (button.getPosition() == Position.BOTTOM && buttons.get(index).getPosition() == Position.MENU) {
			button.setPosition(Position.MENU);
			buttons.get(promoMenu).setPosition(Position.BOTTOM);//promote menu button from index
		} else if (button.getPosition() == Position.BOTTOM && buttons.get(index).getPosition() == Position.HIDDEN) {
			if (demoLarge != -1 && index >= demoLarge) {
				//somewhere in large demote only.
				button.setPosition(Position.TOP);
				buttons.get(demoLarge).setPosition(Position.BOTTOM);
			} else if (demoLarge != -1 && index < demoSmall) {
				//Somewhere in drop down only
				if (promoMenu != -1) {
					button.setPosition(Position.MENU);
					buttons.get(promoMenu).setPosition(Position.BOTTOM);
				}
			}

		} else if (button.getPosition() == Position.MENU && buttons.get(index).getPosition() == Position.TOP) {
			button.setPosition(Position.TOP);
			buttons.get(demoLarge).setPosition(Position.BOTTOM);//move item in index to small
			buttons.get(demoSmall).setPosition(Position.MENU);//move item in index to menu
		} else if (button.getPosition() == Position.MENU && buttons.get(index).getPosition() == Position.BOTTOM) {
			button.setPosition(Position.BOTTOM);
			buttons.get(demoSmall).setPosition(Position.MENU);//move item in index to menu
		} else if (button.getPosition() == Position.MENU && buttons.get(index).getPosition() == Position.HIDDEN) {
			if (index >= demoLarge) {
				//somewhere in large demote large and small
				button.setPosition(Position.TOP);
				buttons.get(demoLarge).setPosition(Position.BOTTOM);//move item in index to small
				buttons.get(demoSmall).setPosition(Position.MENU);//move item in index to menu

			} else if (index >= demoSmall) {
				//somewhere in small
				button.setPosition(Position.BOTTOM);
				buttons.get(demoSmall).setPosition(Position.MENU);//move item in index to menu

			}

		} else if (button.getPosition() == Position.HIDDEN && buttons.get(index).getPosition() == Position.TOP) {
			//No visible change
		} else if (button.getPosition() == Position.HIDDEN && buttons.get(index).getPosition() == Position.BOTTOM) {
			//No visible change

		} else if (button.getPosition() == Position.HIDDEN && buttons.get(index).getPosition() == Position.MENU) {
			//No visible change
		} else {
			//nothing to change
		}

		// Row order rule: buttons, showHideMenu and buttonPanel share the same index. The toolbar
		// holds the bottom buttons in reverse order with the options button last, so list index i
		// sits at toolbar index size - 1 - i.
		showHideMenu.remove(currentPosition);
		contentPanel.remove(button.getContent());
		toolbar.remove(button.getBottomButton());
		buttonPanel.remove(button.getTopButton());
		buttons.remove(currentPosition);
		buttons.add(index, button);
		showHideMenu.add(button.getHideShowMenuItem(), index);
		contentPanel.add(button.getContent(), button.getID());
		buttonPanel.add(button.getTopButton(), index);
		// Example: with 4 buttons, index 0 goes to toolbar slot 3, just before the options button.
		toolbar.add(button.getBottomButton(), buttons.size() - index - 1);
		if (activeID != null) {
			layout.show(contentPanel, activeID);
		}
		showHideMenu.revalidate();
		contentPanel.revalidate();
		toolbar.revalidate();
		buttonPanel.revalidate();
		fireNaviPanelMoved(panel, currentPosition, index);
	}

	/**
	 * Removes all panels from this NaviBar.
	 */
	public void clear() {
		for (NaviButton b : buttons) {
			ActionListener al = b.getListener();
			b.getBottomButton().removeActionListener(al);
			b.getTopButton().removeActionListener(al);
			b.getMenuItem().removeActionListener(al);
			for (Component c : showHideMenu.getComponents()) {
				if (c instanceof JMenuItem) {
					((JMenuItem) c).removeActionListener(b.getHideShowListener());
				}
			}
		}
		contentPanel.removeAll();
		contentPanel.add(new JPanel(), emptyContent);
		contentPanel.revalidate();
		toolbar.removeAll();
		toolbar.add(optionsButton, 0);
		toolbar.revalidate();
		buttonPanel.removeAll();
		buttonPanel.revalidate();
		revalidate();
		showHideMenu.removeAll();
		showHideMenu.revalidate();
		setDividerLocation();
		repaint();
		// Removed events fire from the highest index down, after the components are gone but
		// before the list is cleared, so each event can still report its panel.
		for (int i = buttons.size() - 1; i >= 0; i--) {
			NaviButton b = buttons.get(i);
			fireNaviPanelRemoved(b.getPanel(), i);
			if (b.isSelected()) {
				b.setSelected(false);
				fireSelectionChanged(null, b.getPanel());
			}
		}
		buttons.clear();
	}

	/**
	 * Gets the number of panels added to this NaviBar
	 * 
	 * @return the number of {@link UINaviPanel} in this NaviBar
	 */
	public int getNaviPanelCount() {
		return buttons.size();
	}

	/**
	 * Gets the {@link UINaviPanel} at the specified index.
	 */
	public UINaviPanel getNaviPanel(int index) {
		return buttons.get(index).getPanel();
	}

	/**
	 * Checks if the supplied panel is showing or hidden. If the supplied panel has not been added to this NaviBar, this
	 * method will always return false.
	 * 
	 * @param panel
	 * @return true if the supplied panel has been added and is not hidden, otherwise false.
	 */
	public boolean isShowing(UINaviPanel panel) {
		for (NaviButton b : buttons) {
			if (b.getPanel().equals(panel)) {
				if (b.getPosition() == Position.HIDDEN) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Hides the supplied panel if it is part of this NaviBar and showing.
	 */
	public void hide(UINaviPanel panel) {
		for (NaviButton b : buttons) {
			if (b.getPanel().equals(panel)) {
				if (b.getPosition() != Position.HIDDEN) {
					hide(b, b.getHideShowMenuItem());
				}
			}
		}
	}

	/**
	 * Shows the supplied panel if it is part of this NaviBar and hidden
	 */
	public void show(UINaviPanel panel) {
		for (NaviButton b : buttons) {
			if (b.getPanel().equals(panel)) {
				if (b.getPosition() == Position.HIDDEN) {
					show(b, b.getHideShowMenuItem());
				}
			}
		}
	}

	/**
	 * Returns whether the supplied panel is active for this NaviBar.
	 * 
	 * @param panel
	 * @return true if the active panel is the supplied, otherwise false
	 */
	public boolean isActiveNaviPanel(UINaviPanel panel) {
		for (NaviButton b : buttons) {
			if (b.isSelected()) {
				return b.getPanel().equals(panel);
			}
		}
		return false;
	}

	/**
	 * Gets the first selected panel, or null if no panel is selected.
	 */
	public UINaviPanel getActiveNaviPanel() {
		for (NaviButton b : buttons) {
			if (b.isSelected()) {
				return b.getPanel();
			}
		}
		return null;
	}

	/**
	 * Shows the supplied panel as the active panel
	 * 
	 * @param panel
	 * @throws IllegalArgumentException
	 *             if the supplied panel was not added as a {@link UINaviPanel} to this NaviBar, or if it has been
	 *             hidden.
	 */
	public void setActive(UINaviPanel panel) throws IllegalArgumentException {
		// Every selection is cleared before the checks. The method throws if the panel was not
		// added or is hidden, and fires no event if the panel was already selected.
		NaviButton button = null;
		NaviButton oldSelection = null;
		for (NaviButton b : buttons) {
			if (b.isSelected()) {
				oldSelection = b;
			}
			if (b.getPanel().equals(panel)) {
				button = b;
			}
			b.setSelected(false);
		}
		if (button == null) {
			throw new IllegalArgumentException("The panel " + panel.getTitle() + " with hash " + panel.hashCode()
					+ " is not part of the NaviPanel.");
		}
		if (button.getPosition() == Position.HIDDEN) {
			throw new IllegalArgumentException("The panel " + panel.getTitle() + " with hash " + panel.hashCode()
					+ " is hidden and cannot be made active until shown.");
		}
		if (button.equals(oldSelection)) {
			button.setSelected(true);
			return;
		}
		layout.show(contentPanel, button.getID());
		button.setSelected(true);
		fireSelectionChanged(button.getPanel(), oldSelection == null ? null : oldSelection.getPanel());
	}

	protected void fireNaviPanelMoved(UINaviPanel panel, int from, int to) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UINaviBarListener.class) {
				((UINaviBarListener) listeners[i + 1]).moved(panel, from, to);
			}
		}
	}

	protected void fireNaviPanelRemoved(UINaviPanel removed, int position) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UINaviBarListener.class) {
				((UINaviBarListener) listeners[i + 1]).removed(removed, position);
			}
		}
	}

	protected void fireSelectionChanged(UINaviPanel newSel, UINaviPanel oldSel) {
		// The cached panel is what the focus listener notifies.
		selectedPanel = newSel;
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UINaviBarListener.class) {
				((UINaviBarListener) listeners[i + 1]).selectionChanged(newSel, oldSel);
			}
		}
	}

	protected void fireVisibilityChanged(UINaviPanel p, boolean isShowing) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UINaviBarListener.class) {
				((UINaviBarListener) listeners[i + 1]).visibilityChanged(p, isShowing);
			}
		}
	}

	protected void fireNaviPanelAdded(UINaviPanel p, int pos) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UINaviBarListener.class) {
				((UINaviBarListener) listeners[i + 1]).added(p, pos);
			}
		}
	}

	/**
	 * Accumulates vertical drag distance in screen pixels, positive when dragging up. A button
	 * changes row only once the total reaches a full top-button height. For example, with 40 px
	 * buttons, dragging up 30 moves nothing; 15 more gives 45, one button is promoted and the
	 * counter is reset to 0. The remainder is dropped.
	 */
	private boolean dividerMoves(Point mousePos) {
		if (previousMouseEvent.y == mousePos.y) {
			return false;
		}
		movement += (previousMouseEvent.y - mousePos.y);
		boolean movingDown = (previousMouseEvent.y - mousePos.y) < 0;
		boolean moved = false;
		int failsafe = 0;
		// The failsafe bounds the loop to one pass per button, so a drag can move at most
		// buttons.size() buttons.
		while (failsafe < buttons.size()) {
			moved = false;
			if (movingDown) {
				if (hasDemotableLarge()) {
					NaviButton potentialMove = buttons.get(indexOfDemotableLarge(-1));
					// Downward movement accumulates as a negative number, hence the negation.
					if (-movement >= potentialMove.getTopButton().getHeight()) {
						moveDown(potentialMove);
						movement += potentialMove.getTopButton().getHeight();
						moved = true;
					}
				}
			} else {
				if (hasPromotableSmall()) {
					NaviButton potentialUpMove = buttons.get(indexOfPromotableSmall());
					// Height is 0 before the button is first laid out, so the preferred height
					// stands in.
					int buttonHeight = potentialUpMove.getTopButton().getHeight() == 0
							? potentialUpMove.getTopButton().getPreferredSize().height
							: potentialUpMove.getTopButton().getHeight();
					if (movement >= buttonHeight) {
						if (!moveUp(potentialUpMove, false)) {
							moved = false;
							break;
						}
						movement -= buttonHeight;
						moved = true;
					}
				}
			}
			failsafe++;
			if (!moved) {
				break;
			}
		}
		previousMouseEvent = mousePos;
		if (moved) {
			movement = 0;
		}
		return moved;
	}

	/**
	 * Demotes one row. TOP goes to BOTTOM, first pushing the first bottom button to MENU if the
	 * toolbar is full. If no bottom button exists, it goes straight to MENU. BOTTOM goes to MENU.
	 * MENU and HIDDEN are left unchanged.
	 */
	private void moveDown(NaviButton button) {
		if (button.getPosition() == Position.TOP) {
			if (!smallHasSpace(button)) {
				int toMenuIndex = indexOfDemotableSmall(-1);
				if (toMenuIndex >= 0) {
					NaviButton toMenu = buttons.get(toMenuIndex);
					moveDown(toMenu);
					button.setPosition(Position.BOTTOM);
				} else {
					button.setPosition(Position.MENU);
				}
			} else {
				button.setPosition(Position.BOTTOM);
			}
		} else if (button.getPosition() == Position.BOTTOM) {
			button.setPosition(Position.MENU);
		}
	}

	/**
	 * Promotes one row and returns false when there is no room. forcedMove skips the space checks.
	 * Promoting a bottom button to TOP also pulls the last menu button up to BOTTOM.
	 */
	private boolean moveUp(NaviButton button, boolean forcedMove) {
		if (button.getPosition() == Position.BOTTOM) {
			if (topHasSpace(button) || forcedMove) {
				button.setPosition(Position.TOP);
				if (hasPromotableMenu()) {
					moveUp(buttons.get(indexOfPromotableMenu()), forcedMove);
				}
			} else {
				return false;
			}
		} else if (button.getPosition() == Position.MENU) {
			if (smallHasSpace(button) || forcedMove) {
				button.setPosition(Position.BOTTOM);
			} else {
				//move the next level up first.
				NaviButton promoteToLarge = buttons.get(indexOfPromotableSmall());
				// When the toolbar is full, the last bottom button is promoted first to free its
				// slot. The menu button only moves if that succeeds.
				if (promoteToLarge != button && moveUp(promoteToLarge, forcedMove)) {
					button.setPosition(Position.BOTTOM);
				} else {
					return false;
				}
			}
		}

		return true;
	}

	private void addPanel(UINaviPanel panel) {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException();
		}
		NaviButton button = createNewFor(panel);
		contentPanel.add(button.getContent(), button.getID());
		toolbar.add(button.getBottomButton(), 0);
		buttonPanel.add(button.getTopButton());
		// The popup is rebuilt by buildPopUp each time it is shown, so this insert position only
		// matters until then.
		int menuPosition = sizeOfMenu() > 0 ? 2 : 1;
		menu.add(button.getMenuItem(), menuPosition);
		boolean firstAdd = buttons.isEmpty();
		buttons.add(button);
		button.setPosition(Position.TOP);
		// -1 means no preference. It becomes 0 on the first add, so the loop below then demotes
		// every top button.
		if (preferredLargeButtons == -1) {
			preferredLargeButtons += 1;
		}
		// The split pane height is 0 before layout, so the preferred height is used.
		int splitHeight = splitPane.getHeight() <= 0 ? splitPane.getPreferredSize().height : splitPane.getHeight();
		// If the chooser would squeeze the content below its minimum height, one button is
		// demoted: the first top button, or the new one if none is on top.
		if (chooserPanel.getPreferredSize().height >= splitHeight - contentPanel.getMinimumSize().height) {
			if (hasDemotableLarge()) {
				NaviButton toMove = buttons.get(indexOfDemotableLarge(-1));
				moveDown(toMove);
			} else {
				moveDown(button);
			}

		}
		// Demotes top buttons from the front of the list until the top count is no more than
		// preferredLargeButtons.
		for (int i = 0; sizeOfLarge() > preferredLargeButtons && i < buttons.size(); i++) {
			NaviButton b = buttons.get(i);
			if (b.getPosition() == Position.TOP) {
				moveDown(b);
			}
		}
		showHideMenu.add(createAddRemoveMenuItem(button));
		setDividerLocation();
		// Keeps the chooser at least as tall as the toolbar, so the split pane cannot hide the
		// bottom row.
		chooserPanel
				.setMinimumSize(new Dimension(chooserPanel.getMinimumSize().width, toolbar.getPreferredSize().height + toolbar.getInsets().bottom));
		// A new panel is always appended, so its index is the last one.
		fireNaviPanelAdded(panel, buttons.size() - 1);
		// The first panel added becomes the selected panel.
		if (firstAdd) {
			layout.show(contentPanel, button.getID());
			button.setSelected(true);
			fireSelectionChanged(panel, null);
		}
	}

	/**
	 * The divider is whichever split pane child is neither the top nor the bottom component. If
	 * several match, the last one wins.
	 */
	private void addDividerListener() {
		Component divider = null;
		for (Component c : splitPane.getComponents()) {
			if (c != splitPane.getTopComponent() && c != splitPane.getBottomComponent()) {
				divider = c;
			}
		}
		if (divider != null) {
			divider.addMouseListener(dividerListener);
			divider.addMouseMotionListener(dividerListener);
		}
	}

	/**
	 * Detaches listeners before removing components. This relies on showHideMenu holding one item
	 * per button at the same index. The row left empty is then filled by a forced promotion. The
	 * removed event fires before the selection is cleared, and the panel is disposed last.
	 */
	private void remove(NaviButton b, int position) {
		ActionListener al = b.getListener();
		b.getBottomButton().removeActionListener(al);
		b.getTopButton().removeActionListener(al);
		b.getMenuItem().removeActionListener(al);
		for (Component c : showHideMenu.getComponents()) {
			if (c instanceof JMenuItem) {
				((JMenuItem) c).removeActionListener(b.getHideShowListener());
			}
		}
		showHideMenu.remove(position);
		showHideMenu.revalidate();
		contentPanel.remove(b.getContent());
		contentPanel.revalidate();
		toolbar.remove(b.getBottomButton());
		toolbar.revalidate();
		buttonPanel.remove(b.getTopButton());
		buttonPanel.revalidate();
		buttons.remove(position);
		if (b.getPosition() == Position.TOP) {
			if (hasPromotableSmall()) {
				moveUp(buttons.get(indexOfPromotableSmall()), true);
			}
		} else if (b.getPosition() == Position.BOTTOM) {
			if (hasPromotableMenu()) {
				moveUp(buttons.get(indexOfPromotableMenu()), true);
			}
		} else if (b.getPosition() == Position.MENU) {
		} else {//hidden
		}
		revalidate();
		setDividerLocation();
		repaint();
		fireNaviPanelRemoved(b.getPanel(), position);
		// If the removed panel was selected, the empty card is shown and nothing is selected.
		if (b.isSelected()) {
			b.setSelected(false);
			fireSelectionChanged(null, b.getPanel());
			layout.show(contentPanel, emptyContent);
		}
		b.getPanel().dispose();
	}

	/**
	 * The row a shown panel gets depends on its list index compared with the first top and first
	 * bottom buttons. A later index takes that row and pushes the earlier button down.
	 */
	private void show(NaviButton button, JMenuItem item) {
		item.setIcon(button.getPanel().getSmallIcon());
		int myIndex = buttons.indexOf(button);
		if (hasDemotableLarge()) {
			int possibleIndex = indexOfDemotableLarge(-1);
			if (myIndex > possibleIndex) {
				//promote to large, no other actions, simply move the demotable button
				button.setPosition(Position.TOP);
				moveDown(buttons.get(possibleIndex));
			} else if (hasDemotableSmall()) {
				//promote to large/small/menu - one of the three.
				possibleIndex = indexOfDemotableSmall(-1);
				if (myIndex > possibleIndex) {
					//promote to small
					button.setPosition(Position.BOTTOM);
					if (!smallHasSpace(buttons.get(possibleIndex))) {
						moveDown(buttons.get(possibleIndex));
					}
				} else {
					//promote to small or menu
					if (!smallHasSpace(button)) {
						button.setPosition(Position.MENU);
					} else {
						button.setPosition(Position.BOTTOM);
					}
				}
			} else {
				//no demotable small, promote directly to small
				button.setPosition(Position.BOTTOM);
			}
		} else if (hasDemotableSmall()) {
			int possibleIndex = indexOfDemotableSmall(-1);
			if (myIndex > possibleIndex) {
				//promote to small
				button.setPosition(Position.BOTTOM);
				if (!smallHasSpace(buttons.get(possibleIndex))) {
					moveDown(buttons.get(possibleIndex));
				}
			} else {
				//promote to small or menu
				if (!smallHasSpace(button)) {
					button.setPosition(Position.MENU);
				} else {
					button.setPosition(Position.BOTTOM);
				}
			}
		} else {
			//no demotable, promote directly to small.
			button.setPosition(Position.BOTTOM);
		}
		setDividerLocation();
		fireVisibilityChanged(button.getPanel(), true);
	}

	/**
	 * Dims the show/hide icon to 30% opacity. The row the panel leaves is filled by a forced
	 * promotion before it becomes HIDDEN.
	 */
	private void hide(NaviButton button, JMenuItem item) {
		item.setIcon(new UITransparencyIcon(button.getPanel().getSmallIcon(), 0.3f));
		boolean moved = false;
		if (button.getPosition() == Position.TOP) {
			if (hasPromotableSmall()) {
				moved = moveUp(buttons.get(indexOfPromotableSmall()), true);
			}
		} else if (button.getPosition() == Position.BOTTOM) {
			if (hasPromotableMenu()) {
				moved = moveUp(buttons.get(indexOfPromotableMenu()), true);
			}
		} else if (button.getPosition() == Position.MENU) {
		} else {//else hidden.
		}
		button.setPosition(Position.HIDDEN);
		setDividerLocation();
		fireVisibilityChanged(button.getPanel(), false);
		// A hidden panel cannot stay selected, so the empty card is shown and the selection event
		// reports no new panel.
		if (button.isSelected()) {
			button.setSelected(false);
			layout.show(contentPanel, emptyContent);
			fireSelectionChanged(null, button.getPanel());
		}
	}

	@SuppressWarnings("serial")
	private NaviButton createNewFor(UINaviPanel panel) {
		AbstractButton large = componentFactory.createTopButton(this, panel.getTitle(), panel.getIcon());
		AbstractButton small = componentFactory.createBottomButton(this, panel.getTitle(), panel.getSmallIcon());
		small.setToolTipText(panel.getTitle());
		// The one-element array lets the listener read the card ID, which exists only after the
		// NaviButton is built.
		String[] layoutId = new String[1];
		JMenuItem item = componentFactory.createMenuItem(this, panel.getTitle(), panel.getSmallIcon());
		NaviButton createdButton = new NaviButton(panel, large, small, item);
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				NaviButton oldSelection = null;
				for (NaviButton b : buttons) {
					if (b.isSelected()) {
						oldSelection = b;
					}
					b.setSelected(false);
				}
				layout.show(contentPanel, layoutId[0]);

				createdButton.setSelected(true);
				fireSelectionChanged(createdButton.getPanel(), oldSelection == null ? null : oldSelection.getPanel());
			}
		};
		layoutId[0] = createdButton.getID();
		small.addActionListener(al);
		large.addActionListener(al);
		item.addActionListener(al);
		createdButton.setListener(al);

		return createdButton;
	}

	private JMenuItem createAddRemoveMenuItem(NaviButton button) {
		JMenuItem ret = new JMenuItem(button.getPanel().getTitle());
		ret.setIcon(button.getPanel().getSmallIcon());
		ret.setSelected(true);
		ActionListener hideShow = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (button.getPosition() != Position.HIDDEN) {
					hide(button, ret);
				} else {
					show(button, ret);
				}

			}
		};
		ret.addActionListener(hideShow);
		button.setHideShowListener(hideShow);
		button.setHideShowenuItem(ret);
		return ret;
	}

	/**
	 * Example: a split height of 600, content minimum 200 and a 5 px divider leave 395 px. The
	 * chooser fits if its preferred height, plus this button's height when it is already on top,
	 * is at most 395.
	 */
	private boolean topHasSpace(NaviButton button) {
		int buttonH = (button.getPosition() == Position.TOP) ? button.getTopButton().getHeight() : 0;
		int dividerH = splitPane.getDividerSize();
		int splitHeight = splitPane.getHeight() <= 0 ? splitPane.getPreferredSize().height : splitPane.getHeight();
		if ((chooserPanel.getPreferredSize().height + buttonH) <= (splitHeight - contentPanel.getMinimumSize().height - dividerH)) {
			return true;
		}
		return false;
	}

	/**
	 * Sums the widths of the other bottom buttons, the options button and the toolbar insets, then
	 * adds this button's preferred width. The result must be strictly less than the toolbar width.
	 */
	private boolean smallHasSpace(NaviButton button) {
		// Validating first makes the widths of the bottom buttons current after position changes.
		toolbar.validate();
		List<NaviButton> small = new ArrayList<NaviButton>();
		for (NaviButton b : buttons) {
			if (b.getPosition() == Position.BOTTOM) {
				small.add(b);
			}
		}
		int neededWidth = optionsButton.getWidth() + toolbar.getInsets().left + toolbar.getInsets().right;
		for (NaviButton b : small) {
			if (b != button) {
				neededWidth += b.getBottomButton().getWidth();
			}
		}
		if (neededWidth + button.getBottomButton().getPreferredSize().width < toolbar.getWidth()) {
			return true;
		}

		//fix for cases when the panel has not yet been initiated.
		if (toolbar.getWidth() > 0) {
			return false;
		} else {
			return true;
		}
	}

	private boolean hasDemotableLarge() {
		return indexOfDemotableLarge(-1) != -1;
	}

	private boolean hasPromotableSmall() {
		return indexOfPromotableSmall() != -1;
	}

	private boolean hasDemotableSmall() {
		return indexOfDemotableSmall(-1) != -1;
	}

	private boolean hasPromotableMenu() {
		return indexOfPromotableMenu() != -1;
	}

	/**
	 * Demotable means the first button in list order and promotable the last, so the top row
	 * always gives up its leading button and the toolbar refills from the end. A skipIndex of -1
	 * skips nothing.
	 */
	private int indexOfDemotableLarge(int skipIndex) {
		for (int i = 0; i < buttons.size(); i++) {
			if (i != skipIndex) {
				NaviButton b = buttons.get(i);
				if (b.getPosition() == Position.TOP) {
					return i;
				}
			}
		}
		return -1;
	}

	private int indexOfPromotableSmall() {
		for (int i = buttons.size() - 1; i >= 0; i--) {
			NaviButton b = buttons.get(i);
			if (b.getPosition() == Position.BOTTOM) {
				return i;
			}
		}
		return -1;
	}

	private int indexOfDemotableSmall(int skipIndex) {
		for (int i = 0; i < buttons.size(); i++) {
			if (i != skipIndex) {
				NaviButton b = buttons.get(i);
				if (b.getPosition() == Position.BOTTOM) {
					return i;
				}
			}
		}
		return -1;
	}

	private int indexOfPromotableMenu() {
		for (int i = buttons.size() - 1; i >= 0; i--) {
			NaviButton b = buttons.get(i);
			if (b.getPosition() == Position.MENU) {
				return i;
			}
		}
		return -1;
	}

	private int sizeOfLarge() {
		int ret = 0;
		for (NaviButton b : buttons) {
			if (b.getPosition() == Position.TOP) {
				ret++;
			}
		}
		return ret;
	}

	private int sizeOfMenu() {
		int ret = 0;
		for (NaviButton b : buttons) {
			if (b.getPosition() == Position.MENU) {
				ret++;
			}
		}
		return ret;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", focusOwnerListener);
	}

	@Override
	public void removeNotify() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusOwner", focusOwnerListener);
		super.removeNotify();
	}

	private void initComponents() {
		splitPane = componentFactory.createSplitPane(this);
		chooserPanel = new JPanel();
		toolbar = componentFactory.createBottomPanel(this);
		buttonPanel = componentFactory.createTopPanel(this);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder());
		contentPanel = new JPanel();
		this.setLayout(new BorderLayout());
		// The content is the top component and the chooser the bottom one.
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		chooserPanel.setLayout(new BorderLayout());
		chooserPanel.add(buttonPanel, BorderLayout.CENTER);
		chooserPanel.add(toolbar, BorderLayout.PAGE_END);
		contentPanel.setLayout(new BorderLayout());
		chooserPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
		splitPane.setBottomComponent(chooserPanel);
		splitPane.setTopComponent(contentPanel);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		this.add(splitPane, BorderLayout.CENTER);
		optionsButton = componentFactory.createOptionsMenuButton(this);
		menu = componentFactory.createOptionMenu(this);
		showHideMenu = componentFactory.createHideMenu(this);
		setBorder(BorderFactory.createEmptyBorder());
		// Fires focusLost on the selected panel only when focus moves to a component in the same
		// window that is outside the content panel. Focus moving inside the content, or into
		// another window, is ignored.
		focusOwnerListener = evt -> {
			Component c = (Component) evt.getNewValue();
			if (c != null && selectedPanel != null) {
				Window contentParent = SwingUtilities.getWindowAncestor(contentPanel);
				Window focusParent = SwingUtilities.getWindowAncestor(c);
				if (contentParent == focusParent && !SwingUtilities.isDescendingFrom(c, contentPanel)) {
					selectedPanel.focusLost();
				}
			}
		};
	}

	/**
	 * The first resize, or a resize with no panels, only records the size. A width change moves
	 * buttons between toolbar and menu. A height change moves them between top and toolbar. Growth
	 * never makes the top count exceed preferredLargeButtons.
	 */
	private void addResizeManager() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (oldSize == null) {
					oldSize = getSize();
					setDividerLocation();
					return;
				}
				if (buttons.isEmpty()) {
					oldSize = getSize();
					setDividerLocation();
					return;
				}
				// Widening pulls menu buttons into the toolbar while they fit.
				if (oldSize.getWidth() < getWidth()) {//got wider
					if (hasPromotableMenu()) {
						NaviButton move = buttons.get(indexOfPromotableMenu());
						while (smallHasSpace(move)) {
							move.setPosition(Position.BOTTOM);
							if (!hasPromotableMenu()) {
								break;
							}
							move = buttons.get(indexOfPromotableMenu());
						}
					}
				} else if (oldSize.getWidth() > getWidth()) {//got narrower
					if (hasDemotableSmall()) {
						NaviButton move = buttons.get(indexOfDemotableSmall(-1));
						// Demotes the first toolbar button until it fits or the toolbar is empty.
						while (!smallHasSpace(move)) {
							move.setPosition(Position.MENU);//from small to menu
							if (!hasDemotableSmall()) {
								break;
							}
							move = buttons.get(indexOfDemotableSmall(-1));
						}
					}
				}
				if (oldSize.getHeight() < getHeight()) {//got higher
					if (hasPromotableSmall()) {
						NaviButton move = buttons.get(indexOfPromotableSmall());
						// Growth promotes the last toolbar button while it fits and the preferred
						// top count has not been reached.
						while (topHasSpace(move) && preferredLargeButtons > sizeOfLarge()) {
							moveUp(move, false);
							if (!hasPromotableSmall()) {
								break;
							}
							move = buttons.get(indexOfPromotableSmall());
						}
					}
				} else if (oldSize.getHeight() > getHeight()) {//got shorter
					if (hasDemotableLarge()) {
						NaviButton move = buttons.get(indexOfDemotableLarge(-1));
						while (!topHasSpace(move)) {
							moveDown(move);
							if (!hasDemotableLarge()) {
								break;
							}
							move = buttons.get(indexOfDemotableLarge(-1));
						}
					}
				}
				oldSize = getSize();
				setDividerLocation();
			}
		});
	}

	/**
	 * Screen coordinates are used because the divider moves with the drag, so its own coordinates
	 * would shift.
	 */
	private MouseAdapter dividerListener = new MouseAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
			dividerMoves(e.getLocationOnScreen());
			setDividerLocation();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				setDividerLocation();//dragging has ended.
				// A finished drag makes the current top count the new preference, which later
				// resizes try to keep.
				preferredLargeButtons = sizeOfLarge();
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				// The drag counter starts from the press point in screen coordinates. These stay
				// stable while the divider itself moves under the pointer.
				movement = 0;
				previousMouseEvent = e.getLocationOnScreen();
				setDividerLocation();//dragging has started.
			}
		}
	};

	/**
	 * Example: a split height of 600, toolbar 30, two top buttons of 40, divider 5 and bottom
	 * inset 0 give 600 - 30 - 80 - 5 = 485. The chooser gets exactly the toolbar plus the top
	 * buttons.
	 */
	private int getDividerLocation() {
		Insets ins = splitPane.getInsets();
		int ownHeight = splitPane.getHeight();
		int loc = ownHeight;
		loc -= toolbar.getHeight();
		for (NaviButton b : buttons) {
			if (b.getPosition() == NaviButton.Position.TOP) {
				int buttonHeight = b.getTopButton().getHeight() == 0 ? b.getTopButton().getPreferredSize().height
						: b.getTopButton().getHeight();
				loc -= buttonHeight;
			}
		}
		loc -= splitPane.getDividerSize();
		loc -= ins.bottom;
		return loc;
	}

	private void setDividerLocation() {
		final int loc = getDividerLocation();
		splitPane.setDividerLocation(loc);
	}

	/**
	 * Rebuilt on every show: the show/hide submenu, the custom items, then a separator and the
	 * menu-row buttons in list order.
	 */
	private void buildPopUp() {
		if (menu == null) {
			menu = new JPopupMenu();
		}
		menu.removeAll();
		menu.add(showHideMenu);
		for (JMenuItem item : customMenuItems) {
			menu.add(item);
		}
		if (sizeOfMenu() > 0) {
			menu.addSeparator();
			for (NaviButton b : buttons) {
				if (b.getPosition() == Position.MENU) {
					menu.add(b.getMenuItem());
				}
			}
		}
	}

	/**
	 * A look and feel change replaces the divider component, so the drag listener is attached
	 * again.
	 */
	private void addUIListener() {
		splitPane.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				//divider has changed
				if (evt.getPropertyName().equals("UI")) {
					splitPane.removeMouseListener(dividerListener);
					splitPane.removeMouseMotionListener(dividerListener);
					addDividerListener();
				}
			}
		});
	}

}
