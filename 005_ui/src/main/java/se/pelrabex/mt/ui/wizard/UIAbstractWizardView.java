package se.pelrabex.mt.ui.wizard;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Base view whose back navigation is a fixed link to the view given at construction. Subclasses
 * still supply doNext.
 */
public abstract class UIAbstractWizardView extends JPanel implements UIWizardView {
	private UIWizardView previousView;

	private EventListenerList listeners = new EventListenerList();

	/**
	 * Setup the Abstract view with a liink to the previous view.
	 * 
	 * @param previousView
	 */
	public UIAbstractWizardView(UIWizardView previousView) {
		this.previousView = previousView;
	}

	public JComponent getComponent() {
		return this;
	}

	/*
	 * Behavior methods, might be overridden in child classes
	 */

	public boolean canDoCancel() {
		return true;
	}

	public boolean canDoNext() {
		return true;
	}

	public boolean canDoPrevious() {
		// A null link marks the first view, so Previous stays disabled there.
		return previousView != null;
	}

	public boolean doCancel() {
		return true;
	}

	public UIWizardView doPrevious() {
		return previousView;
	}

	/*
	 * Listener methods
	 */

	public void addChangeListener(ChangeListener cl) {
		listeners.add(ChangeListener.class, cl);
	}

	public void removeChangeListener(ChangeListener cl) {
		listeners.remove(ChangeListener.class, cl);
	}

	/*
	 * Baseline of what should be overridden in child classes
	 */

	public String getDescription() {
		return null;
	}

	public String getHeading() {
		return null;
	}

	public boolean skipView() {
		return false;
	}

	/*
	 * Methods to modify wizard pane, might be overridden in child classes
	 */

	public String getCancelButtonText() {
		// Returning null for any text keeps the wizard's own default, because the wizard overrides
		// only with non-null texts.
		return null;
	}

	public String getNextButtonText() {
		return null;
	}

	public String getPreviousButtonText() {
		return null;
	}

	public boolean shouldCancelImmediately() {
		return false;
	}

	public boolean shouldDoPreviousImmediately() {
		return false;
	}

	public boolean shouldDoNextImmediately() {
		return false;
	}

	/*
	 * Inherited helper methods
	 */

	/**
	 * Fire a change on the component.
	 */
	protected void fireChange() {
		for (ChangeListener cl : listeners.getListeners(ChangeListener.class)) {
			// The event source must stay this view, because the wizard ignores changes from any
			// view other than its current one.
			cl.stateChanged(new ChangeEvent(this));
		}
	}
}
