/*
 * Wraps a supplied JColorChooser in a dialog and remembers the chooser's colour each time the
 * dialog is shown, which is what the Reset button puts back. Both constructors set the chooser
 * field before calling init, so init can lay it out in the centre with a button row below it. The
 * Escape key and the window's close button are both routed to the same cancel action as the Cancel
 * button.
 */
package se.pelrabex.mt.ui.colors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Dialog around a colour chooser with OK, Cancel and Reset buttons. OK and Cancel call their
 * listener and hide the dialog; Reset brings back the colour the chooser had when the dialog was
 * shown. Closing the window or pressing Escape counts as Cancel.
 */
class ColorChooserDialog extends JDialog {

    private final JColorChooser chooserPane;
    /**
     * Null until the first setVisible(true); each later showing overwrites it with the chooser's
     * colour at that moment.
     */
    private Color initialColor;

    ColorChooserDialog(Frame owner, String title, boolean modal, JColorChooser chooserPane,
            ActionListener okListener, ActionListener cancelListener) {
        super(owner, title, modal);
        this.chooserPane = chooserPane;
        init(okListener, cancelListener);
    }

    ColorChooserDialog(Dialog owner, String title, boolean modal, JColorChooser chooserPane,
            ActionListener okListener, ActionListener cancelListener) {
        super(owner, title, modal);
        this.chooserPane = chooserPane;
        init(okListener, cancelListener);
    }

    private void init(ActionListener okListener, ActionListener cancelListener) {
        // Nothing happens on close by default, because the window listener below sends closing
        // through cancel, so the cancel listener is still notified.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JButton ok = new JButton(UIManager.getString("ColorChooser.okText"));
        // Hiding comes before the listener, so the listener runs with the dialog already closed.
        ok.addActionListener(e -> {
            setVisible(false);
            okListener.actionPerformed(e);
        });
        // Cancel is an Action rather than a plain listener so that one object can serve the
        // button, the Escape binding and the close handler.
        AbstractAction cancel = new AbstractAction(UIManager.getString("ColorChooser.cancelText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                cancelListener.actionPerformed(e);
            }
        };
        JButton reset = new JButton(UIManager.getString("ColorChooser.resetText"));
        reset.addActionListener(e -> chooserPane.setColor(initialColor));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(ok);
        buttons.add(new JButton(cancel));
        buttons.add(reset);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(chooserPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter anywhere in the dialog presses OK.
        getRootPane().setDefaultButton(ok);
        // Escape runs whatever the action map holds under "cancel", which the next statement sets
        // to the cancel action.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", cancel);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // A synthetic event with this dialog as source and a null command string is what
                // the cancel listener receives when the window is closed.
                cancel.actionPerformed(new ActionEvent(ColorChooserDialog.this, ActionEvent.ACTION_PERFORMED, null));
            }
        });
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The colour is taken before the dialog appears, so Reset returns to the colour as it
            // was when shown, not at construction.
            initialColor = chooserPane.getColor();
        }
        super.setVisible(visible);
    }
}
