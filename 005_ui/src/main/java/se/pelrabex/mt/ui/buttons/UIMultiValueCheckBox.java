package se.pelrabex.mt.ui.buttons;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;

import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A {@link JCheckBox} with three states, as opposed to the usual two. The
 * additional state is "indefinite" and is shown with a custom icon.
 * <p>
 * The custom resource icon /icons/tiny/checkbox_multi_selection.png is used
 * for the indefinite state.
 */
@SuppressWarnings("serial")
public class UIMultiValueCheckBox extends JCheckBox {
	
	/** Icon shown in the indefinite state. */
	private final Icon indefiniteIcon;
	
	/**
	 * Item events carry ordinal(), so reordering these constants changes the values listeners
	 * receive.
	 */
	public enum State {
		UNSELECTED, SELECTED, INDEFINITE
	}
	
	public UIMultiValueCheckBox() {
		this("");
	}
	
	public UIMultiValueCheckBox(String text) {
		this(text, State.UNSELECTED);
	}
	
	public UIMultiValueCheckBox(String text, State state) {
		super(text);
		indefiniteIcon = createIndefiniteIcon();
		// The model must be set before updateIcon, because getState casts the model.
		setModel(new MultiValueModel(state));
		updateIcon();
		((MultiValueModel) getModel()).addItemListener((evt) -> { updateIcon(); });
	}
	
	public State getState() {
		return ((MultiValueModel)getModel()).getState();
	}
	
	public void setState(State state) {
		((MultiValueModel)getModel()).setState(state);
	}
	
	@Override
	public void setSelected(boolean b) {
		// Even from INDEFINITE, setSelected(true) moves to SELECTED; it goes through setState
		// because the model's setSelected(true) is a no-op in that state.
		if (b) {
			setState(State.SELECTED);
		} else {
			setState(State.UNSELECTED);
		}
	}
	
	private void updateIcon() {
		if (getState() == State.INDEFINITE) {
			setIcon(indefiniteIcon);
			setDisabledIcon(indefiniteIcon);
			setSelectedIcon(indefiniteIcon);
			setDisabledSelectedIcon(indefiniteIcon);
		} else {
			// Null icons fall back to the look and feel's normal checkbox icons.
			setIcon(null);
			setDisabledIcon(null);
			setSelectedIcon(null);
			setDisabledSelectedIcon(null);
		}
	}
	
	private class MultiValueModel extends DefaultButtonModel {
		
		/** Current state. */
		private State state;
		
		public MultiValueModel(State state) {
			this.state = state;
		}
		
		/**
		 * Both the selected and the indefinite state count as selected.
		 */
		@Override
		public boolean isSelected() {
			// INDEFINITE reports as selected, which is why the indefinite icon is also installed
			// as the selected icon.
			return state != State.UNSELECTED;
		}
		
		/**
		 * This method is overridden to keep the stateMask in line with our state.
		 * 
		 * @see javax.swing.DefaultButtonModel#setSelected(boolean)
		 */
		@Override
		public void setSelected(boolean b) {
			
			if (isSelected() == b) {
				return;
			}
			
			if (b) {
				// stateMask is DefaultButtonModel's own field; it is kept in step even though
				// isSelected reads state instead.
				this.stateMask |= SELECTED;
			} else {
				this.stateMask &= ~SELECTED;
			}
			
			setState(b ? State.SELECTED : State.UNSELECTED);
		}
		
		/**
		 * This method is overridden so that a release of an armed button steps
		 * to the next state.
		 * 
		 * @see javax.swing.DefaultButtonModel#setPressed(boolean)
		 */
		@Override
		public void setPressed(boolean b) {
			
			// Presses on a disabled button, and repeats of the current pressed value, are ignored.
			if ((this.isPressed() == b) || !isEnabled()) {
				return;
			}
			
			// The state advances before PRESSED is cleared and before the action fires, so action
			// listeners already see the new state.
			if (!b && isArmed()) {
				setNextState();
			}
			
			if (b) {
				this.stateMask |= PRESSED;
			} else {
				this.stateMask &= ~PRESSED;
			}
			
			fireStateChanged();
			if (!isPressed() && isArmed()) {
				int modifiers = 0;
				AWTEvent currentEvent = EventQueue.getCurrentEvent();
				if (currentEvent instanceof InputEvent) {
					modifiers = ((InputEvent) currentEvent).getModifiers();
				} else if (currentEvent instanceof ActionEvent) {
					modifiers = ((ActionEvent) currentEvent).getModifiers();
				}
				fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
						getActionCommand(), EventQueue.getMostRecentEventTime(), modifiers));
			}
		}
		
		public State getState() {
			return state;
		}
		
		public void setState(State state) {
			this.state = state;
			// The stateChange is the ordinal, not SELECTED or DESELECTED. UNSELECTED is 0,
			// SELECTED is 1 (equal to ItemEvent.SELECTED) and INDEFINITE is 2 (equal to
			// ItemEvent.DESELECTED). The event fires even when the state does not change.
			fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, state.ordinal()));
		}
		
		/**
		 * Unselected becomes selected; selected and indefinite become unselected.
		 */
		private void setNextState() {
			// Clicking never leads into INDEFINITE; that state is reachable only through setState.
			setState(state == State.UNSELECTED ? State.SELECTED : State.UNSELECTED);
		}
	}
	
	private static Icon createIndefiniteIcon() {
		Icon base = new HiDpiIcon(
			UIMultiValueCheckBox.class.getResource("/icons/tiny/checkbox_multi_selection.png"));
		
		// On macOS the icon is painted shifted a few pixels to the right.
		if (UISwingUtils.MAC_OS_X) {
			var oldIcon = base;
			var dx = 3;
			// The reported width grows by dx so the shifted image is not clipped. For example, a
			// 16-pixel-wide icon reports 19.
			base = new Icon() {
				
				@Override
				public void paintIcon(Component c, Graphics g, int x, int y) {
					oldIcon.paintIcon(c, g, x + dx, y);
				}
				
				@Override
				public int getIconWidth() {
					return oldIcon.getIconWidth() + dx;
				}
				
				@Override
				public int getIconHeight() {
					return oldIcon.getIconHeight();
				}
			};
		}
		
		return base;
	}
	
}
