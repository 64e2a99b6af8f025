package se.pelrabex.mt.ui.wizard;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * A single view of a UIWizard. The wizard moves through its views one after
 * the other, using the navigation methods of each view.
 */

public interface UIWizardView {
	/*
	 * Context implementation
	 */

	JComponent getComponent();

	/*
	 * Listener methods
	 */

	void addChangeListener(ChangeListener cl);

	void removeChangeListener(ChangeListener cl);

	/*
	 * Feature discovery methods
	 */

	String getHeading();

	String getDescription();

	boolean canDoNext();

	boolean canDoPrevious();

	boolean canDoCancel();

	/*
	 * Action methods
	 */

	UIWizardView doPrevious();

	/**
	 * Return the view to show next, or null to stay. The wizard also calls this on skipped views
	 * to move past them.
	 */
	UIWizardView doNext();

	boolean doCancel();

	/*
	 * Methods for wizard navigation
	 */

	boolean skipView();

	/*
	 * Methods for UI behavior control
	 */

	String getPreviousButtonText();

	String getNextButtonText();

	String getCancelButtonText();

	/**
	 * These flags are read whenever this view fires a change. At most one acts, in the order
	 * cancel, next, previous.
	 */
	boolean shouldCancelImmediately();

	boolean shouldDoPreviousImmediately();

	boolean shouldDoNextImmediately();
}
