/*
 * Modal dialog that lets the user pick one model header of a given type, using a selector built by
 * the factory, and keeps the choice for getSelectedModel. Selector changes enable OK while
 * something is selected. When the selector reports content as chosen, the dialog stores the
 * selection and closes at once. OK also stores and closes. Cancel and the window close button
 * close without storing, which leaves the result null. Because the dialog is modal, the code that
 * shows it waits until one of these paths disposes it, then reads the result.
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

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.ui.dialog.UIDialog;

@SuppressWarnings("serial")
public class ModelChooserDialog extends UIDialog {

    private SingleSelector<MTModelHeader> selector;
    private MTModelHeader selectedModel;

    public ModelChooserDialog(Window parent, ContentSelectorFactory factory, ModelType modelType) {
        super(parent);
        setModal(true);
        initComponents();
        setTitle("");
        // Pressing Enter triggers OK, which stores the current selection.
        getRootPane().setDefaultButton(okButton);
        selector = factory.createSingleModelSelector(modelType, false);
        pnlContent.add(selector.getSelectorUI(), BorderLayout.CENTER);
        // Syncs OK with the selector's initial state; otherwise a preselected entry would leave OK
        // disabled until the next change.
        okButton.setEnabled(selector.isContentSelected());
        selector.addChangeListener(evt -> {
            if (selector.isContentChosen()) {
                selectModel();
            } else {
                okButton.setEnabled(selector.isContentSelected());
            }

        });
    }

    public MTModelHeader getSelectedModel() {
        return selectedModel;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases the selector once the window is gone; selectedModel stays readable afterwards.
        selector = null;
    }

    private void selectModel() {
        // An empty selection becomes null, the same result as Cancel.
        selectedModel = selector.getSingleSelectedContent().orElse(null);
        dispose();
    }

    /**
     * Creates the buttons and content panel and lays out the dialog.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        cancelButton = new JButton();
        okButton = new JButton();
        pnlContent = new JPanel();

        // Closing the window only disposes it, like Cancel, so nothing is stored.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        cancelButton.setText(Babel.getInstance().getString("Text.cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt
            ) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(Babel.getInstance().getString("Text.ok"));
        // Starts disabled; the constructor then sets it from the selector.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt
            ) {
                okButtonActionPerformed(evt);
            }
        });

        pnlContent.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // OK and Cancel sit right-aligned below a content panel that fills the width, and linkSize
        // makes the two buttons equally wide.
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

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{cancelButton, okButton}
        );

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
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        selectModel();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        dispose();
    }

    private JButton cancelButton;
    private JButton okButton;
    private JPanel pnlContent;
}
