/*
 * Extends JColorChooser with the predefined-colors panel and shows it through a static showDialog
 * that reuses one shared instance. showDialog creates the instance on its first call, and
 * showCustomDialog then applies the initial color and syncs the predefined panel. It also turns
 * off transparency selection in every panel and opens a modal dialog whose OK and Cancel listeners
 * set the ok flag. Once the dialog closes, the chosen color is returned after OK and null
 * otherwise. main is a small demo frame that recolors its background on a mouse press.
 */
package se.pelrabex.mt.ui.colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;

import se.pelrabex.mt.ui.UISwingUtils;

public class UIColorChooser extends JColorChooser {

    /**
     * Set by the dialog's OK and Cancel listeners and read once the modal dialog returns.
     */
    private boolean ok = false;
    private PredefinedColorChooserPanel customColors;
    /**
     * Shared by every call, so the chooser's state and its predefined list carry over from one
     * dialog to the next.
     */
    private static UIColorChooser instance = null;

    public static Color showDialog(
            Component parent,
            String text,
            Color initialColor) {
        // The initial color matters here only on the first call; later calls apply it in
        // showCustomDialog.
        if (instance == null) {
            instance = initialColor == null 
                    ? new UIColorChooser()
                    : new UIColorChooser(initialColor);
        }
        return instance.showCustomDialog(parent, text, initialColor);
    }

    private UIColorChooser() {
        this(Color.white);
    }

    private UIColorChooser(Color initialColor) {
        this(new DefaultColorSelectionModel(initialColor));
    }

    private UIColorChooser(ColorSelectionModel model) {
        super(model);
        // Kept in a field so each dialog can resync the predefined list with the current color.
        addChooserPanel(customColors = new PredefinedColorChooserPanel());
    }

    private Color showCustomDialog(
            Component parent,
            String text,
            Color initialColor) {
        if (initialColor != null) {
            getSelectionModel().setSelectedColor(initialColor);
        }
        // Selects the saved entry that matches the color just set, or clears the list selection
        // when none matches.
        customColors.updateChooser();
        for (AbstractColorChooserPanel ccPanel : getChooserPanels()) {
            ccPanel.setColorTransparencySelectionEnabled(false);
        }
        JDialog dialog = createCustomDialog(
                SwingUtilities.getWindowAncestor(parent),
                text,
                true,//modal
                this, (e) -> ok = true, (e) -> ok = false);
        dialog.setLocationRelativeTo(parent);
        // The dialog is modal, so this call blocks until it closes and ok has been set.
        dialog.setVisible(true);
        return ok ? getSelectionModel().getSelectedColor() : null;
    }

    /**
     * A Frame owner uses the Frame constructor; a Dialog owner is passed as such, and any other
     * window or null gives a null Dialog owner.
     */
    private JDialog createCustomDialog(Window window, String title, boolean modal, JColorChooser chooserPane, ActionListener okListener, ActionListener cancelListener) throws HeadlessException {
        ColorChooserDialog dialog;
        if (window instanceof Frame) {
            dialog = new ColorChooserDialog((Frame) window, title, modal, chooserPane, okListener, cancelListener);
        } else {
            dialog = new ColorChooserDialog(window instanceof Dialog ? (Dialog) window : null, title, modal, chooserPane, okListener, cancelListener);
        }
        dialog.getAccessibleContext().setAccessibleDescription(title);
        return dialog;
    }

    public static void main(String[] args) throws Exception {
        UISwingUtils.initLAF(false);
        SwingUtilities.invokeLater(() -> {
            final JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(500, 500);
            frame.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // A null result, as after Cancel, leaves the background unchanged.
                    Optional.ofNullable(UIColorChooser.showDialog(frame, "Test", frame.getContentPane().getBackground()))
                            .ifPresent((c) -> {
                                frame.getContentPane().setBackground(c);
                            });
                }

            });
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
