/*
 * Exercises the popup classes: a UIPopup whose bubble-border confirm button closes it only when
 * isInputValid holds, a UIPopupMenu limited to three visible rows that scrolls with the mouse
 * wheel, and a UIRevisionTransitionPopup that runs its revision operations with the typed comment.
 * show blocks until the popup closes, so each test starts it through Edt.later, waits until it is
 * showing and then acts on the event thread. Store types are faked through Fakes with maps from
 * method name to a return value, or to a function of the call's arguments.
 */
package se.pelrabex.mt.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.Edt;
import se.pelrabex.mt.ui.Fakes;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;

class PopupsTest {

    @AfterEach
    void close() throws Exception {
        Edt.disposeAll();
    }

    @Test
    void confirmButtonClosesThePopupOnlyOnValidInput() throws Exception {
        AtomicBoolean valid = new AtomicBoolean();
        AtomicInteger confirmed = new AtomicInteger();
        AtomicInteger cancelled = new AtomicInteger();
        UIPopup popup = Edt.call(() -> new UIPopup(null, true, false) {
            protected void onConfirm() {
                confirmed.incrementAndGet();
            }

            protected void onCancel() {
                cancelled.incrementAndGet();
            }

            protected void onHide() {
            }

            protected boolean isInputValid() {
                return valid.get();
            }
        });
        Edt.run(() -> {
            popup.add(new JLabel("Variable value"));
            // Set to false so that a confirm with invalid input leaves the popup showing, which
            // the first click checks.
            popup.setCloseOnValidationError(false);
        });
        CompletableFuture<Object> shown = Edt.later(() -> {
            popup.show(null, 200, 300);
            return null;
        });
        Edt.waitFor(popup::isShowing);

        // valid is still false here, so this click must leave the popup up and onConfirm uncalled.
        clickConfirm(popup);
        assertTrue(Edt.call(popup::isShowing));
        valid.set(true);
        clickConfirm(popup);

        // show returns once the popup has closed, so this future completing shows that the second
        // click closed it.
        shown.get(10, TimeUnit.SECONDS);
        Edt.waitFor(() -> confirmed.get() == 1);
        assertEquals(0, cancelled.get());
        // Not displayable means the popup's window was disposed, not just hidden.
        assertFalse(popup.isDisplayable());
    }

    /** Presses and releases the mouse on the bubble border's confirm button, left of cancel. */
    private static void clickConfirm(UIPopup popup) throws Exception {
        Edt.run(() -> {
            JComponent c = (JComponent) popup.getContentPane();
            // Offsets from the content pane's bottom-right corner: for a 300 by 200 pane the click
            // lands at x = 300 - 9 - 48 - 4 + 12 = 251 and y = 200 - 9 - 24 - 10 + 12 = 169. A
            // change to the border's layout moves the button and needs these numbers changed with
            // it.
            int x = c.getWidth() - 9 - 48 - 4 + 12;
            int y = c.getHeight() - 9 - 24 - 10 + 12;
            // Only a press and a release are sent, with no click event, so the confirm must
            // respond to that pair.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    @Test
    void popupMenuShowsItsRowsAWheelStepAtATime() throws Exception {
        Edt.run(() -> {
            // The menu shows three rows at a time; the five items added make it scroll.
            UIPopupMenu menu = new UIPopupMenu(3);
            List<JMenuItem> items = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                items.add(menu.add(new JMenuItem("Filter " + i)));
            }
            menu.setSize(menu.getPreferredSize());
            menu.doLayout();
            assertEquals(3 * items.get(0).getHeight(), menu.getHeight() - menu.getInsets().top - menu.getInsets().bottom);
            // Rows outside the visible window are laid out with zero height, here the fourth item.
            assertEquals(0, items.get(3).getHeight());

            // One wheel step down, then five: the first moves the top row to item 1, the second is
            // capped at item 2, since five items with three visible leave 5 - 3 = 2 as the last
            // top row. Items 2 to 4 then show and item 1 is hidden.
            for (int step : new int[] {1, 5}) {
                menu.dispatchEvent(new MouseWheelEvent(menu, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
                        MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, step));
                menu.doLayout();
            }
            assertEquals(0, items.get(1).getHeight());
            assertTrue(items.get(2).getHeight() > 0 && items.get(4).getHeight() > 0);
            // Visible rows follow each other without a gap: the distance from item 2's top to item
            // 3's top equals item 2's height.
            assertEquals(items.get(2).getHeight(), items.get(3).getY() - items.get(2).getY());
        });
    }

    @Test
    void creatingNewVersionsRunsTheOperationsWithTheComment() throws Exception {
        List<Object> comments = new ArrayList<>();
        // The approved model and its new version share a UUID, so the workspace's lookup by that
        // UUID returns the new version.
        MTModel approved = Fakes.fake(MTModel.class, Map.of("getTitle", "Process map", "getUUID", "m-1"));
        MTModel newVersion = Fakes.fake(MTModel.class, Map.of("getTitle", "Process map", "getUUID", "m-1"));
        MTRevisionOperation op = Fakes.fake(MTRevisionOperation.class, Map.of("getModels", List.of(), "getSymbols", List.of(),
                "performOperation", (Function<Object[], Object>) args -> comments.add(args[0])));
        MTWorkspace workspace = Fakes.fake(MTWorkspace.class, Map.of("findModelsByUUID", List.of(newVersion)));
        MTStore store = Fakes.fake(MTStore.class, Map.of("getCurrentWorkspace", workspace));
        UIRevisionTransitionPopup.Models models = new UIRevisionTransitionPopup.Models(Map.of(op, approved),
                Fakes.fake(Shell.class, Map.of()), store, false);
        UIRevisionTransitionPopup popup = Edt.call(() -> new UIRevisionTransitionPopup(null, models, true, true, false));

        CompletableFuture<UIRevisionTransitionPopup.Option> chosen = Edt.later(() -> {
            popup.show(null, 200, 400);
            // Read after show returns, so it is the option set by the button that closed the
            // popup.
            return popup.getUserOption();
        });
        Edt.waitFor(popup::isShowing);
        Edt.run(() -> {
            // The spaces around the text are gone from the recorded comment below, so the popup
            // trims what was typed.
            Edt.find(popup.getContentPane(), JTextField.class, f -> true).setText(" New version for the audit ");
            Edt.find(popup.getContentPane(), JButton.class, b -> b.getText().equals("Create new versions")).doClick();
        });

        assertEquals(UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS, chosen.get(10, TimeUnit.SECONDS));
        assertEquals(List.of("New version for the audit"), comments);
        // getNewModels holds what the workspace returned for the approved model's UUID, the new
        // version.
        assertEquals(Set.of(newVersion), models.getNewModels());
    }
}
