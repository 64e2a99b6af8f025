/*
 * Drives the dialog classes on the event thread through Edt: RemoveDialog's answer with and
 * without its checkbox ticked, a UIDialog that reopens at the size it had when Escape closed it,
 * and a busy UIDialog whose glass pane takes the keyboard focus and then hands it back. Each test
 * opens real windows, and the after-each step disposes them.
 */
package se.pelrabex.mt.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.Edt;

class DialogsTest {

    @AfterEach
    void close() throws Exception {
        Edt.disposeAll();
    }

    @Test
    void removeDialogAnswersRemoveAndRemoveWithObjects() throws Exception {
        assertEquals(RemoveDialog.OPTION_REMOVE, remove(false, false));
        assertEquals(RemoveDialog.OPTION_REMOVE_WITH_OBJECTS, remove(true, true));
    }

    /**
     * Opens the remove dialog through Edt.later, waits until it shows, ticks the first checkbox
     * found when asked to, presses the button labelled Remove and returns the option showDialog
     * gave back; get throws if no answer comes within ten seconds.
     */
    private static int remove(boolean isModel, boolean withObjects) throws Exception {
        CompletableFuture<Integer> answer = Edt.later(() -> RemoveDialog.showDialog(null, "Remove", "Remove the list?", isModel));
        JDialog dialog = Edt.showingWindow(JDialog.class);
        Edt.run(() -> {
            if (withObjects) {
                Edt.find(dialog, JCheckBox.class, c -> true).setSelected(true);
            }
            Edt.find(dialog, JButton.class, b -> "Remove".equals(b.getText())).doClick();
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    void dialogClosedByEscapeOpensAgainAtItsLastSize() throws Exception {
        JFrame owner = Edt.call(JFrame::new);
        NotesDialog first = Edt.call(() -> new NotesDialog(owner));
        Edt.run(() -> {
            // With DISPOSE_ON_CLOSE the close that Escape brings about disposes the window, which
            // the wait below detects through isDisplayable.
            first.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            first.setSize(420, 260);
            first.setVisible(true);
        });
        // The Escape binding is fired straight from the root pane's action map, so no key event or
        // keyboard focus is needed.
        Edt.run(() -> first.getRootPane().getActionMap().get("closeOnEscape")
                .actionPerformed(new ActionEvent(first, ActionEvent.ACTION_PERFORMED, null)));
        Edt.waitFor(() -> !first.isDisplayable());

        // Opened by its event only: a bare X server may undo a size set while a window maps.
        NotesDialog second = Edt.call(() -> new NotesDialog(owner));
        Edt.run(() -> {
            // The new dialog starts at another size; the assertion shows that the opened event
            // alone brings back the 420 by 260 of the first one.
            second.setSize(200, 150);
            second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_OPENED));
        });
        assertEquals(new Dimension(420, 260), second.getSize());
    }

    @Test
    void aBusyDialogTakesTheTypingAndGivesItBackWhenDone() throws Exception {
        JFrame owner = Edt.call(JFrame::new);
        UIDialog dialog = Edt.call(() -> new UIDialog(owner, false) {
        });
        JTextField notes = Edt.call(() -> new JTextField(20));
        Edt.run(() -> {
            dialog.add(notes);
            dialog.pack();
            dialog.setVisible(true);
            notes.requestFocusInWindow();
        });
        Edt.waitFor(notes::isFocusOwner);

        // While busy, the glass pane is expected to own the focus; once busy ends, the text field
        // must get it back.
        Edt.run(() -> dialog.setBusy(true));
        Edt.waitFor(() -> dialog.getGlassPane().isFocusOwner());
        Edt.run(() -> dialog.setBusy(false));
        Edt.waitFor(notes::isFocusOwner);
    }

    private static class NotesDialog extends UIDialog {
        NotesDialog(JFrame owner) {
            super(owner, false);
        }
    }
}
