/*
 * Asks for a table's size through five spinners with bounded models. OK sets confirmed and hides
 * the dialog; Cancel, Escape and the close button only hide it. setVisible(true) clears confirmed,
 * so getTableDimensions returns null unless OK was pressed during the latest showing. The dialog
 * is application-modal, so setVisible(true) blocks, and the caller reads the results after it
 * returns. getAttributeString reads the spinners whether or not the dialog was confirmed.
 */
package se.pelrabex.mt.ui.htmleditor;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

import se.pelrabex.mt.ui.internal.UIBabel;

/**
 * Modal dialog that asks for the size of a new table: columns and rows, border width, cell
 * padding and width in percent of the page.
 */
class InsertTableDialog extends JDialog {

    /**
     * Columns range from 1 to 50 and rows from 1 to 500, both starting at 2 and stepping by 1.
     */
    private final JSpinner columns = new JSpinner(new SpinnerNumberModel(2, 1, 50, 1));
    private final JSpinner rows = new JSpinner(new SpinnerNumberModel(2, 1, 500, 1));
    /**
     * Border runs from 0 to 20, padding from 0 to 50, and width from 1 to 100 percent, with
     * defaults 1, 2 and 100.
     */
    private final JSpinner border = new JSpinner(new SpinnerNumberModel(1, 0, 20, 1));
    private final JSpinner padding = new JSpinner(new SpinnerNumberModel(2, 0, 50, 1));
    private final JSpinner width = new JSpinner(new SpinnerNumberModel(100, 1, 100, 1));
    /**
     * Only the OK action sets this to true.
     */
    private boolean confirmed;

    public InsertTableDialog(Window owner) {
        super(owner, UIBabel.getInstance().getString("MTHTMLEditor.insertTable"), ModalityType.APPLICATION_MODAL);
        // Hiding on close leaves confirmed false, so closing the window counts as a cancel.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        initComponents();
    }

    /**
     * @return {columns, rows} of the table, or null when the dialog was cancelled
     */
    public int[] getTableDimensions() {
        // The values are Integers because the models were built from int arguments; each call
        // returns a new array.
        return confirmed ? new int[] {(Integer) columns.getValue(), (Integer) rows.getValue()} : null;
    }

    /**
     * @return the attributes of the table tag, e.g. {@code border="1" cellpadding="2" width="100%"}
     */
    public String getAttributeString() {
        // The double percent sign writes a literal %, and cellspacing is fixed at 0; border 1,
        // padding 2 and width 100 give border="1" cellpadding="2" cellspacing="0" width="100%".
        return String.format("border=\"%d\" cellpadding=\"%d\" cellspacing=\"0\" width=\"%d%%\"",
                border.getValue(), padding.getValue(), width.getValue());
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Cleared on every showing so that an OK from an earlier use does not carry over.
            confirmed = false;
        }
        super.setVisible(visible);
    }

    private void initComponents() {
        UIBabel babel = UIBabel.getInstance();
        JButton ok = new JButton(new AbstractAction(babel.getString("text.ok")) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Set before hiding, because hiding a modal dialog returns control to the caller,
                // which then reads confirmed.
                confirmed = true;
                setVisible(false);
            }
        });
        AbstractAction cancelAction = new AbstractAction(babel.getString("text.cancel")) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setVisible(false);
            }
        };
        JButton cancel = new JButton(cancelAction);
        // Enter presses OK.
        getRootPane().setDefaultButton(ok);
        // Escape runs cancelAction through the "cancel" key in the action map.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", cancelAction);

        JLabel[] labels = {new JLabel(babel.getString("InsertTableDialog.columns")),
                new JLabel(babel.getString("InsertTableDialog.rows")),
                new JLabel(babel.getString("InsertTableDialog.border")),
                new JLabel(babel.getString("InsertTableDialog.padding")),
                new JLabel(babel.getString("InsertTableDialog.width"))};
        // Must match labels index by index, since the loop pairs label i with spinner i.
        JSpinner[] fields = {columns, rows, border, padding, width};

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        GroupLayout.ParallelGroup labelColumn = layout.createParallelGroup();
        GroupLayout.ParallelGroup fieldColumn = layout.createParallelGroup();
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
        // Horizontally the labels form one column and the spinners another; vertically each pair
        // shares a baseline row.
        for (int i = 0; i < labels.length; i++) {
            labelColumn.addComponent(labels[i]);
            fieldColumn.addComponent(fields[i]);
            vertical.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labels[i]).addComponent(fields[i]));
        }
        vertical.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(ok).addComponent(cancel));
        // Trailing alignment puts the button row flush with the right edge of the form.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(layout.createSequentialGroup().addGroup(labelColumn).addGroup(fieldColumn))
                .addGroup(layout.createSequentialGroup().addComponent(ok).addComponent(cancel)));
        layout.setVerticalGroup(vertical);
        // OK and Cancel are given the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, ok, cancel);
        pack();
    }
}
