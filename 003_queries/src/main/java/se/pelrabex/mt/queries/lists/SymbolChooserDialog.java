/*
 * Shows a modal dialog in which the user picks one symbol of a given symbol type, and hands that
 * symbol back through getSelectedSymbol. The constructor builds the generated layout, then puts a
 * single-symbol selector from the supplied factory in the content panel and listens to it. A
 * selection change only toggles the OK button, while a completed choice records the symbol and
 * closes the dialog at once. OK records the current selection the same way; Cancel and the window
 * close button only dispose, which leaves the result null.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class SymbolChooserDialog extends UIDialog {

	/**
	 * Built once per dialog from the factory; its UI fills the centre of pnlContent and its state
	 * drives both the OK button and the result.
	 */
	private final SingleSelector<MTSymbolHeader> selector;
	/**
	 * Stays null until selectSymbol runs, so a cancelled or closed dialog yields null.
	 */
	private MTSymbolHeader selectedSymbol;

    private javax.swing.JButton cancelButton;
    private javax.swing.JButton okButton;
    private javax.swing.JPanel pnlContent;

	/** Creates new form SymbolChooserDialog */
	public SymbolChooserDialog(Window parent, ContentSelectorFactory factory, SymbolType type) {
		super(parent);
		// Being modal, making the dialog visible blocks the caller until dispose, after which
		// getSelectedSymbol can be read.
		setModal(true);

		initComponents();
		setTitle("");

		// Enter in the dialog presses OK, but only while OK is enabled.
		getRootPane().setDefaultButton(okButton);

		selector = factory.createSingleSymbolSelector(type, false);
		// Has to follow initComponents, because pnlContent is created there.
		pnlContent.add(selector.getSelectorUI(), BorderLayout.CENTER);

		// Matches OK to any selection the selector already holds; initComponents leaves it
		// disabled.
		okButton.setEnabled(selector.isContentSelected());

		// A chosen symbol ends the dialog without OK; a mere selection change only enables or
		// disables OK.
		selector.addChangeListener((ChangeEvent evt) -> {
            if (selector.isContentChosen()) {
                selectSymbol();
                dispose();
            } else
                okButton.setEnabled(selector.isContentSelected());
        });
	}

	/**
	 * Null when the user cancelled, closed the window or no content was selected.
	 */
	public MTSymbolHeader getSelectedSymbol() {
		return selectedSymbol;
	}

	private void selectSymbol() {
		// An empty selection is stored as null.
		selectedSymbol = selector.getSingleSelectedContent().orElse(null);
		dispose();
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
                                             

        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        pnlContent = new javax.swing.JPanel();

        // Closing the window behaves like Cancel: it disposes without recording a symbol.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        cancelButton.setText(Babel.getInstance().getString("Text.cancel")); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(Babel.getInstance().getString("Text.ok")); // NOI18N
        // Starts disabled; the constructor enables it once the selector reports a selection.
        okButton.setEnabled(false);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        pnlContent.setLayout(new java.awt.BorderLayout());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(161, Short.MAX_VALUE)
                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
		selectSymbol();
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

}
