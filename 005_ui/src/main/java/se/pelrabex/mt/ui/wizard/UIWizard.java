/*
 * Hosts a sequence of wizard views in a dialog with Previous, Next and Cancel buttons, and swaps
 * the center panel whenever navigation yields a new view. Button presses, the Escape key and the
 * window close box all go through cancel, next or previous, which ask the current view for
 * permission and for the following view. The dialog listens for change events from only the
 * current view, using them to refresh button texts and enabled state and to act on requested
 * immediate navigation. A progress view is run on a SwingWorker that moves on by itself when the
 * task ends.
 */
package se.pelrabex.mt.ui.wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class UIWizard extends javax.swing.JDialog implements ChangeListener {
	/*
	 * Constructors
	 */

	public UIWizard(java.awt.Frame parent, boolean modal, UIWizardView initialView) {
		super(parent, modal);

		initComponents();

		// The initial view must be non-null, since setView reads it right away to fill the buttons
		// and title.
		setView(initialView);

		// Because the close operation is DO_NOTHING_ON_CLOSE, the close box disposes the dialog
		// only if the current view allows the cancel.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});

		// Escape anywhere in the focused dialog takes the same cancel path as the Cancel button.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeWizard");
		this.getRootPane().getActionMap().put("closeWizard", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});

		this.getRootPane().setDefaultButton(btnNext);
	}

	@Override
	public void dispose() {
		super.dispose();
		// Clearing the view makes later change events fail the source check in stateChanged.
		currentView = null;
	}

	/*
	 * Abstract methods which must be provided by a class implementing the
	 * UIWizard
	 */

	protected abstract String getHeading();

	protected abstract String getDescription();

	protected abstract String getPreviousButtonText();

	protected abstract String getNextButtonText();

	protected abstract String getCancelButtonText();

	/*
	 * Events from a view
	 */

	public void stateChanged(ChangeEvent e) {
		// Events from views that are no longer shown are ignored. The immediate flags are checked
		// in a fixed order, so cancel wins over next and next wins over previous when a view sets
		// more than one.
		if (e.getSource() == currentView) {
			updateUIFromView(currentView);

			if (currentView.shouldCancelImmediately()) {
				cancel();
			} else if (currentView.shouldDoNextImmediately()) {
				next();
			} else if (currentView.shouldDoPreviousImmediately()) {
				previous();
			}
		}
	}

	/*
	 * Actions
	 */

	private void setView(UIWizardView view) {
		if (currentView != null) {
			// Detaches the old view so it stops sending events here once it is replaced.
			currentView.removeChangeListener(this);
		}

		updateUIFromView(view);

		pnlMain.removeAll();
		pnlMain.add(view.getComponent(), BorderLayout.CENTER);
		pnlMain.revalidate();
		pnlMain.repaint();

		currentView = view;
		currentView.addChangeListener(this);

		// A progress view starts its task as soon as it is shown; the worker later advances from
		// whichever view is current when the task finishes.
		if (currentView instanceof UIProgressWizardView) {
			ProgressWorker worker = new ProgressWorker((UIProgressWizardView) currentView);
			worker.execute();
		}
	}

	/**
	 * Wizard-wide texts act as defaults, and any non-null text from the view overrides them; a
	 * view returning null for the Next text keeps the wizard's label.
	 */
	private void updateUIFromView(UIWizardView view) {
		// Setup default texts

		btnPrevious.setText(getPreviousButtonText());
		btnNext.setText(getNextButtonText());
		btnCancel.setText(getCancelButtonText());
		this.setTitle(getHeading());

		// Override with text from view

		if (view.getPreviousButtonText() != null) {
			btnPrevious.setText(view.getPreviousButtonText());
		}
		if (view.getNextButtonText() != null) {
			btnNext.setText(view.getNextButtonText());
		}
		if (view.getCancelButtonText() != null) {
			btnCancel.setText(view.getCancelButtonText());
		}
		if (view.getHeading() != null) {
			this.setTitle(view.getHeading());
		}

		if (view.getDescription() != null) {
		}

		// Enabled state is read again on each refresh, so a view that changes what it allows must
		// fire a change for the buttons to follow.
		btnPrevious.setEnabled(view.canDoPrevious());
		btnNext.setEnabled(view.canDoNext());
		btnCancel.setEnabled(view.canDoCancel());
	}

	private void cancel() {
		// doCancel is asked only when canDoCancel is true, and a false result vetoes closing.
		if (currentView.canDoCancel() && currentView.doCancel()) {
			this.dispose();
		}
	}

	private void previous() {
		UIWizardView previous = currentView.doPrevious();
		// Views that ask to be skipped are passed through by following their own doPrevious; a
		// null anywhere in the chain leaves the current view in place.
		while (previous != null && previous.skipView()) {
			previous = previous.doPrevious();
		}

		if (previous != null) {
			setView(previous);
		}
	}

	private void next() {
		UIWizardView next = currentView.doNext();
		// If doNext returns B, B.skipView is true and B.doNext returns C, then C is shown; if
		// B.doNext returned null, nothing changes.
		while (next != null && next.skipView()) {
			next = next.doNext();
		}

		if (next != null) {
			setView(next);
		}
	}

	/*
	 * Swing worker for performing work which might be long in the background
	 */

	private class ProgressWorker extends SwingWorker<Void, Void> {
		private UIProgressWizardView view;

		public ProgressWorker(UIProgressWizardView view) {
			this.view = view;
		}

		@Override
		protected Void doInBackground() throws Exception {
			// An exception thrown by the task is held by the SwingWorker and rethrown by get in
			// done.
			view.getRunnable().run();

			// Short pause before the wizard moves on to the next view
			try {
				// Keeps the finished progress view on screen for half a second before navigation.
				Thread.sleep(500);
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void done() {
			// done runs on the event dispatch thread; get rethrows a task failure, which hands
			// control to the view's doError to pick the next view instead of calling next.
			try {
				get();
				next();
			} catch (Exception ex) {
				UIWizardView next = view.doError(ex);
				if (next != null) {
					setView(next);
				}
			}
		}
	}

	// Variables declaration - do not modify                     
	private UIWizardView currentView;

	private javax.swing.JButton btnCancel;

	private javax.swing.JButton btnNext;

	private javax.swing.JButton btnPrevious;

	private javax.swing.JPanel pnlMain;

	// End of variables declaration                   

	private void initComponents() {
		pnlMain = new javax.swing.JPanel();
		btnPrevious = new javax.swing.JButton();
		btnNext = new javax.swing.JButton();
		btnCancel = new javax.swing.JButton();

		// Closing is left to the window listener, so cancel can refuse it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		pnlMain.setLayout(new java.awt.BorderLayout());

		btnPrevious.setText("Previous");
		btnPrevious.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnPreviousActionPerformed(evt);
			}
		});

		btnNext.setText("Next");
		btnNext.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnNextActionPerformed(evt);
			}
		});

		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this.getContentPane());
		this.getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE).addGroup(
								layout.createSequentialGroup().addContainerGap(365, Short.MAX_VALUE).addComponent(btnPrevious).addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED).addComponent(btnNext).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(btnCancel))).addContainerGap()));
		// All three buttons get the same width.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnNext, btnPrevious});
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE).addPreferredGap(
						LayoutStyle.ComponentPlacement.RELATED).addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnCancel).addComponent(btnNext).addComponent(btnPrevious))
						.addContainerGap()));
		// Sizes the dialog from the layout's preferred sizes before the first view is set.
		pack();
	}

	private void btnPreviousActionPerformed(java.awt.event.ActionEvent evt) {
		previous();
	}

	private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {
		next();
	}

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		cancel();
	}
}
