/*
 * Shows an indeterminate progress bar and a label while a subclass's task runs, and disables every
 * navigation button so the user cannot leave the view during the work. The wizard recognizes this
 * type when the view is set and runs the Runnable from getRunnable on a background worker. When
 * the task ends, the wizard calls next on success or doError on failure. doError here defers to
 * doNext, so a failing task advances the same way unless a subclass overrides it.
 */
package se.pelrabex.mt.ui.wizard;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

public abstract class UIProgressWizardView extends UIAbstractWizardView {
	/*
	 * Constructor
	 */

	public UIProgressWizardView() {
		// No previous view is passed, so the inherited doPrevious returns null.
		super(null);

		initComponents();

		// The bar animates without a value until stopProgressBar is called, and the label at once
		// replaces the placeholder text from initComponents.
		progressBar.setIndeterminate(true);
		lblProgress.setText(getProgressText());
	}

	/**
	 * The wizard calls this and runs the task on a worker thread, not the event dispatch thread,
	 * so the task should not update Swing components directly.
	 */
	public abstract Runnable getRunnable();

	public abstract String getProgressText();

	@Override
	public boolean canDoCancel() {
		return false;
	}

	@Override
	public boolean canDoNext() {
		return false;
	}

	@Override
	public boolean canDoPrevious() {
		return false;
	}

	public UIWizardView doError(Exception ex) {
		return doNext();
	}

	protected void stopProgressBar(int value) {
		progressBar.setIndeterminate(false);
		// Clamps the value into the bar's default 0 to 100 range, so 150 shows as 100 and -5 as 0,
		// then re-reads the progress text so the label can report the final state.
		progressBar.setValue(Math.max(0, Math.min(100, value)));
		lblProgress.setText(getProgressText());
	}

	// Variables declaration - do not modify                     
	private javax.swing.JLabel lblProgress;

	private javax.swing.JProgressBar progressBar;

	// End of variables declaration                   

	private void initComponents() {
		lblProgress = new javax.swing.JLabel();
		progressBar = new javax.swing.JProgressBar();

		lblProgress.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		lblProgress.setText("Doing stuff...");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 423, Short.MAX_VALUE).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(lblProgress, GroupLayout.Alignment.LEADING,
								GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE).addComponent(progressBar, GroupLayout.Alignment.LEADING,
								GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0, 277, Short.MAX_VALUE).addGroup(
				layout.createSequentialGroup().addGap(39, 39, 39).addComponent(lblProgress).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(194,
								Short.MAX_VALUE)));
	}
}
