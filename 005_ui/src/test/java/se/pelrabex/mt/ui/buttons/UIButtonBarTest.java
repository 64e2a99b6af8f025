/*
 * Sends a single left-button press, release and click to the second button of a button bar. It
 * then checks that this runs that button's action exactly once and does not run the other button's
 * action.
 */
package se.pelrabex.mt.ui.buttons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.Edt;

class UIButtonBarTest {

    @Test
    void oneClickOnAButtonRunsItsActionOnce() throws Exception {
        // The list is filled on the EDT and read after Edt.run returns; invokeAndWait has finished
        // by then, so all additions are visible.
        List<String> performed = new ArrayList<>();
        Edt.run(() -> {
            UIButtonBarContainer container = new UIButtonBarContainer(true);
            UIButtonBar bar = container.getButtonBar();
            for (String name : new String[] {"Test", "Test 2"}) {
                bar.addButton(new AbstractAction(name) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        performed.add(name);
                    }
                });
            }
            // The bar needs a real size before getCellBounds can return usable coordinates.
            bar.setSize(bar.getPreferredSize());
            Rectangle row = bar.getCellBounds(1, 1);
            // All three events hit the same point, so an action run on more than one of them would
            // add "Test 2" twice and fail the assertion.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                bar.dispatchEvent(new MouseEvent(bar, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                        row.x + 5, row.y + row.height / 2, 1, false, MouseEvent.BUTTON1));
            }
        });
        assertEquals(List.of("Test 2"), performed);
    }
}
