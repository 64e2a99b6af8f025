package se.pelrabex.mt.ui.buttons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import se.pelrabex.mt.ui.internal.UIIconStore;

/**
 * 
 * A JButton that displays a drop down menu on click, creating the menu
 * from the button actions at click time.
 * 
 */
public class UIDropDownButton extends JButton   {

	public final static int DROP_DOWN_LEFT = 0;

	public final static int DROP_DOWN_RIGHT = 1;

	//
	// Fields
	//

	private List<Action> mActions;

	private Action specialAction;

	private JPopupMenu mMenu;

	private int dropDownPosition;

	//
	// Constructor
	//

	/**
	 * Convenience contructor: no arguments
	 */
	public UIDropDownButton() {
		this("");
	}

	/**
	 * Constructor.
	 * 
	 * @param aText the button label.
	 */
	public UIDropDownButton(String aText) {
		super(aText);

		mActions = new ArrayList<Action>();
		specialAction = null;

		dropDownPosition = DROP_DOWN_RIGHT;

		this.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Ctrl-click never opens the menu. It hands specialAction an event whose command
				// is "ctrl", or "ctrl+shift" when Shift is also held. It returns even when no
				// special action is set.
				if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
					if (specialAction != null) {
						String command = "ctrl";
						if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
							command = "ctrl+shift";
						}
						ActionEvent evt = new ActionEvent(UIDropDownButton.this,
								ActionEvent.ACTION_PERFORMED, command);
						specialAction.actionPerformed(evt);
					}
					return;
				}
				// With no actions a plain click does nothing, and getPopupMenu keeps the menu from
				// the last click, which is null before any menu was built.
				if (mActions.isEmpty()) {
					return;
				}

				// The menu is rebuilt on every click, so actions added or removed take effect on
				// the next click.
				mMenu = new JPopupMenu();
				for (int i=0;i < mActions.size();i++) {
					Action action = mActions.get(i);

					// A null entry in the action list becomes a separator.
					if (action == null)
						mMenu.addSeparator();
					else {
						// An action whose "sub-actions" value is a List<Action> becomes a submenu;
						// a value of any other type fails this cast with ClassCastException.
						@SuppressWarnings("unchecked")
						List<Action> subActions =
						(List<Action>) action.getValue("sub-actions");
						if (subActions == null)
							mMenu.add(new CustomMenuItem(mActions.get(i)));
						else {
							JMenu subMenu = new CustomMenu(mActions.get(i));
							mMenu.add(subMenu);
							subActions.forEach(subAction -> {
	 							subMenu.add(new CustomMenuItem(subAction));
							});
						}
					}
				}
				if (dropDownPosition == DROP_DOWN_LEFT) {
					int ddWidth = mMenu.getPreferredSize().width;
					// Aligns the menu's right edge with the button's right edge: a button 80 wide
					// and a menu 200 wide give x = -120.
					int x = UIDropDownButton.this.getWidth() - ddWidth;
					mMenu.show(UIDropDownButton.this, x, UIDropDownButton.this.getHeight());
				} else {
					mMenu.show(UIDropDownButton.this, 0, UIDropDownButton.this.getHeight());
				}
			}

		});

		
		setIcon(UIIconStore.getTinyIcon("dropdownarrow.png"));

		// Must follow setIcon, because the override switches the text to TRAILING; this puts the
		// label before the arrow.
		setHorizontalTextPosition(SwingConstants.LEADING);
	}

	/**
	 * Sets the position of the dropdown menu.  Using this method allows
	 * the Action button to specific whether the drop down menu appears under
	 * the left or right side of the button.  This is useful when the button
	 * appears on the far right side of a container and the menu would be too
	 * big to fit on the screen if left justified.
	 * 
	 * @param position values can be either
	 *            <code>DROP_DOWN_RIGHT</code> or <code>DROP_DOWN_LEFT</code>.
	 */
	public void setDropDownLocation(int position) {
		// Any value other than DROP_DOWN_LEFT opens the menu at the left edge, as DROP_DOWN_RIGHT
		// does.
		dropDownPosition = position;
	}

	public void setSpecialAction(Action action) {
		specialAction = action;
	}
	
	/*
	 * Places the text after the icon whenever the icon is set.
	 */
	@Override
	public void setIcon(Icon defaultIcon) {
		super.setIcon(defaultIcon);
		setHorizontalTextPosition(SwingConstants.TRAILING);
	}

	//
	// Public methods
	//

	/**
	 * Adds several Actions to the button
	 * 
	 * @param actions an array of <code>Action</code>
	 */
	public void addActions(Action... actions) {
		for (Action a : actions) {
			addAction(a);
		}
	}

	/***
	 * Adds an Action to the button
	 * 
	 * @param aAction the action
	 */
	public void addAction(Action aAction) {
		mActions.add(aAction);
	}

	/***
	 * Removes an Action from the button
	 * 
	 * @param aAction the action
	 */
	public void removeAction(Action aAction) {
		mActions.remove(aAction);
	}
	/**
	 * Convenience method: removes all the actions
	 */
	public void clear() {
		mActions.clear();
	}

	//
	// Custom Components
	//

	public JPopupMenu getPopupMenu() {
		return mMenu;
	}


	/**
	 *  A drop down menu item that will grow in width if the drop down button width
	 *  grows. Replaces {@link javax.swing.JMenuItem}.
	 *  
	 */
	private class CustomMenuItem extends JMenuItem {

		//
		// Constructors
		//
		public CustomMenuItem(Action aAction) {
			super(aAction);
			Dimension dim = null; 
			try {
				dim = getPreferredSize();
			}
			catch(Exception e) {}
			// Widens the item to at least the button's width at build time. If measuring throws,
			// dim stays null and the natural width is kept.
			if(dim != null && dim.width < UIDropDownButton.this.getWidth()) {
				setPreferredSize(new Dimension(UIDropDownButton.this.getWidth(), getPreferredSize().height));
			}
		}

	}

	/**
	 *  A drop down menu that will grow in width if the drop down button width
	 *  grows. Replaces {@link javax.swing.JMenu}.
	 *  
	 */
	private class CustomMenu extends JMenu {

		//
		// Constructors
		//
		public CustomMenu(Action aAction) {
			super(aAction);
			Dimension dim = null; 
			try {
				dim = getPreferredSize();
			}
			catch(Exception e) {}
			if(dim != null && dim.width < UIDropDownButton.this.getWidth()) {
				setPreferredSize(new Dimension(UIDropDownButton.this.getWidth(), getPreferredSize().height));
			}
		}
	}

}
