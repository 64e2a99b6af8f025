/*
 * Undecorated yes/no confirmation dialog with a "do not ask again" checkbox. The constructors
 * build the form and apply the caller's texts and default choice, the buttons record the answer
 * and dispose the window, and the caller reads getResult and isDoNotAskAgain afterwards. For a
 * modal dialog, showing it blocks until a button disposes it, so both getters then hold the final
 * state.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class UIConfirmDialog extends UIDialog {
	
	public static final int YES_OPTION = 0;
	public static final int NO_OPTION = 1;
	/**
	 * Mirrors the checkbox, is updated by its action listener, and starts as the value passed to
	 * the constructor.
	 */
	private boolean doNotAskAgain;
	/**
	 * Starts as the default option and is overwritten only by a button press, so a dialog left
	 * without pressing either button reports the default.
	 */
	private int result;

    public UIConfirmDialog(JDialog parent, boolean modal, String title, String message,
    		boolean doNotAskAgain, int defaultOption ) {
        super(parent, modal);
        init(parent, title, message, doNotAskAgain, defaultOption);
    }

    public UIConfirmDialog(JFrame parent, boolean modal, String title, String message, boolean doNotAskAgain, int defaultOption ) {
        super(parent, modal);
        init(parent, title, message, doNotAskAgain, defaultOption);
    }

	/**
	 * Must run after the superclass constructor has set up the window; initComponents creates the
	 * widgets first, so the texts, icon and default button set here replace the placeholder
	 * English ones.
	 */
	private void init(Component parent, String title, String message, boolean doNotAskAgain, int defaultOption) {
		setUndecorated(true);
		initComponents();
		setLocationRelativeTo(parent);
		setTitle(title);
        lblMessage.setText(message);
        lblMessage.setIcon( new HiDpiIcon( URLS.createURL("icon:t32/question.png")) );

        btnYes.setText(UIBabel.getInstance().getString("text.yes"));
        btnNo.setText(UIBabel.getInstance().getString("text.no"));
        chkDoNotAsk.setText(UIBabel.getInstance().getString("ConfirmDialog.doNotAskAgain"));
        
        chkDoNotAsk.setSelected(doNotAskAgain);
        // Pressing Enter activates the button matching defaultOption; any value other than
        // YES_OPTION selects No.
        getRootPane().setDefaultButton( defaultOption==YES_OPTION ? btnYes : btnNo );

        
        this.doNotAskAgain = doNotAskAgain;
        this.result = defaultOption;
        
		// Packs again because the localized texts and icon set above can change the preferred
		// sizes computed in initComponents.
		pack();
		
		chkDoNotAsk.setFocusPainted(false);
		
		// Focus is requested on a later event turn, since a component whose window is not yet
		// showing cannot take focus; the same default-option rule as the default button picks the
		// target.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        if( defaultOption==YES_OPTION )
		        	btnYes.requestFocusInWindow();
		        else
		        	btnNo.requestFocusInWindow();
			}
		});
	}
	
	public boolean isDoNotAskAgain() {
		return doNotAskAgain;
	}
	
	public int getResult() {
		return result;
	}


	/** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        lblMessage = new JLabel();
        jPanel1 = new JPanel();
        btnYes = new JButton();
        btnNo = new JButton();
        chkDoNotAsk = new JCheckBox();

        // Closing requests are ignored by the dialog itself, so the result changes only through
        // the two buttons.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);

        lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
        lblMessage.setText("Do you want to use this action for all similar errors?");

        btnYes.setText("Yes");
        btnYes.setMargin(new Insets(0, 5, 0, 5));
        btnYes.setPreferredSize(new Dimension(75, 20));
        btnYes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnYesActionPerformed(evt);
            }
        });
        jPanel1.add(btnYes);

        btnNo.setText("No");
        btnNo.setMargin(new Insets(0, 5, 0, 5));
        btnNo.setPreferredSize(new Dimension(75, 20));
        btnNo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnNoActionPerformed(evt);
            }
        });
        jPanel1.add(btnNo);

        chkDoNotAsk.setText("Do not ask me again");
        chkDoNotAsk.setHorizontalAlignment(SwingConstants.CENTER);
        chkDoNotAsk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkDoNotAskActionPerformed(evt);
            }
        });

        // Stacks the message, checkbox and button panel vertically, each at least 365 pixels wide
        // and stretchable; the message takes any extra height while the button panel stays 36
        // pixels tall.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE)
                    .addComponent(lblMessage, GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE)
                    .addComponent(chkDoNotAsk, GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(chkDoNotAsk)
                .addGap(15, 15, 15)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Records the answer before dispose, so for a modal dialog it is already set when the caller's
     * blocked setVisible call returns.
     */
    private void btnYesActionPerformed(ActionEvent evt) {
        result = YES_OPTION;
        dispose();
    }

    private void btnNoActionPerformed(ActionEvent evt) {
        result = NO_OPTION;
        dispose();
    }

    /**
     * Copies the checkbox state into the field reported by isDoNotAskAgain on every toggle.
     */
    private void chkDoNotAskActionPerformed(ActionEvent evt) {
        doNotAskAgain = chkDoNotAsk.isSelected();
    }

    private JButton btnNo;
    private JButton btnYes;
    private JCheckBox chkDoNotAsk;
    private JPanel jPanel1;
    private JLabel lblMessage;
}
