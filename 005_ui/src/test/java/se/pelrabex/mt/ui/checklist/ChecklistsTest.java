/*
 * Tests checklists backed by a basic data source of three fruits. The tests cover choosing items
 * in a browser popup, turning a partly selected item into a fully selected one with a click, and a
 * failed item load reaching the future of the selection. Components are built on the EDT and shown
 * in a frame. Because results arrive later on the EDT, each step waits with Edt.waitFor, and all
 * windows are disposed after every test.
 */
package se.pelrabex.mt.ui.checklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.Edt;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.checklist.impl.ChecklistItem;
import se.pelrabex.mt.ui.dialog.UIPopup;

class ChecklistsTest {

    private final List<String> fruits = List.of("Apple", "Banana", "Grape");
    /**
     * The assertions pair IDs with list positions: ID 2 is Grape and ID 1 is Banana.
     */
    private final UIChecklistDataSource<Integer, String> source = new UIChecklistBasicDataSource<>(fruits);
    /**
     * Uses the item itself as title and tooltip, with no icon and no description, and allows no
     * edits or removals.
     */
    private final UIChecklistItemViewer<String> viewer = new UIChecklistItemViewer<>() {
        public Icon getIcon(String item) {
            return null;
        }

        public String getTitle(String item) {
            return item;
        }

        public String getTooltip(String item) {
            return item;
        }

        public String getDescription(String item) {
            return "";
        }

        public boolean isEditable(String item) {
            return false;
        }

        public boolean isRemovable(String item) {
            return false;
        }
    };

    /**
     * Disposes frames and popups so none of them is still showing when the next test looks for a
     * window.
     */
    @AfterEach
    void close() throws Exception {
        Edt.disposeAll();
    }

    @Test
    void itemsChosenInTheBrowserBecomeSelected() throws Exception {
        MultiSelector<Integer, String> browser = Edt.call(() -> new MultiSelector<>(source, viewer, "Browse", null));
        UIChecklist<Integer, String> checklist = Edt.call(() -> new UIChecklist<>(source, viewer, null, browser, s -> true));
        show(checklist);
        EntitySelector<?, ?> selector = Edt.find(browser, EntitySelector.class, t -> true);
        // Waits until the selector inside the browser has loaded all three rows and three columns
        // before the test drives it.
        Edt.waitFor(() -> selector.getRowCount() == 3 && selector.getColumnCount() == 3);

        Edt.run(() -> Edt.find(checklist, JButton.class, b -> "Browse".equals(b.getText())).doClick());
        // Clicking Browse opens the browser in a UIPopup; showingWindow waits until that popup is
        // actually showing.
        UIPopup popup = Edt.showingWindow(UIPopup.class);
        Edt.run(() -> {
            // Ticking all after a tick, then none, leaves nothing ticked.
            selector.setValueAt(true, 0, 0);
            selector.selectAll();
            selector.selectNone();
            selector.setValueAt(true, 2, 0);
            popup.close(true);
        });

        // Only the last tick, row 2, should remain, so the expected ID is 2 (Grape). The test
        // waits because the choice reaches the checklist later.
        Edt.waitFor(() -> checklist.getSelectedIDs().equals(List.of(2)));
        assertEquals(List.of("Grape"), checklist.getSelectedItems().get());
    }

    @Test
    void partlySelectedMemberIsFullySelectedByAClick() throws Exception {
        BrowserWorkflowChecklist<Integer, String> checklist = Edt.call(() -> new BrowserWorkflowChecklist<>(source, viewer, null,
                new MultiSelector<>(source, viewer, "Browse", null), s -> true));
        show(checklist);
        Edt.waitFor(() -> Edt.find(checklist, JTable.class, t -> t.getRowCount() == 3) != null);
        JTable table = Edt.find(checklist, JTable.class, t -> t.getRowCount() == 3);
        // Waits until row 1 (Banana) holds a loaded value before the test marks it as partly
        // selected.
        Edt.waitFor(() -> ((ChecklistItem<?, ?>) table.getValueAt(1, 0)).getValue().isPresent());
        checklist.setPartiallySelected(List.of("Banana"));

        // INDEFINITE is the check box state that the renderer shows for a partly selected item.
        Edt.waitFor(() -> checkBox(table, 1).getState() == UIMultiValueCheckBox.State.INDEFINITE);
        Edt.run(() -> {
            Rectangle r = table.getCellRect(1, 0, false);
            // Clicks five pixels inside the first cell of row 1, where the check box is drawn.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false,
                    MouseEvent.BUTTON1));
        });

        assertEquals(UIMultiValueCheckBox.State.SELECTED, Edt.call(() -> checkBox(table, 1).getState()));
        assertEquals(List.of("Banana"), checklist.getSelectedItems().get());
    }

    @Test
    void aFailedLoadFailsTheSelectionWaitingForIt() throws Exception {
        // The latch holds loadItemsFromIDs back until the test has taken the future, so the load
        // fails only after getSelectedItems has started waiting for it.
        CountDownLatch asked = new CountDownLatch(1);
        UIChecklistDataSource<Integer, String> offline = new UIChecklistBasicDataSource<>(fruits) {
            @Override
            public Set<Integer> loadSelectedIDs() {
                // Reports ID 1 as already selected, so the checklist has an item that it must
                // load.
                return Set.of(1);
            }

            @Override
            public List<String> loadItemsFromIDs(List<Integer> ids) throws Exception {
                asked.await();
                throw new IOException("server unreachable");
            }
        };
        UIChecklist<Integer, String> checklist = Edt.call(() -> new UIChecklist<>(offline, viewer, null, s -> true));
        show(checklist);
        Edt.waitFor(() -> checklist.getSelectedIDs().equals(List.of(1)));

        CompletableFuture<List<String>> selected = checklist.getSelectedItems();
        asked.countDown();
        // The IOException arrives as the cause of the ExecutionException. The 10 s bound makes the
        // test fail instead of hanging if the future never completes.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> selected.get(10, TimeUnit.SECONDS));
        assertEquals("server unreachable", failure.getCause().getMessage());
    }

    /**
     * Looks for the check box inside the renderer component of a row's first cell, so the state
     * read is the one that would be painted.
     */
    private static UIMultiValueCheckBox checkBox(JTable table, int row) {
        return Edt.find((Container) table.prepareRenderer(table.getCellRenderer(row, 0), row, 0),
                UIMultiValueCheckBox.class, c -> true);
    }

    /**
     * Puts the component in a visible 500x500 frame on the EDT, so it is laid out and its table
     * rows get real bounds.
     */
    private static void show(Component c) throws Exception {
        Edt.run(() -> {
            JFrame frame = new JFrame();
            frame.add(c);
            frame.setSize(500, 500);
            frame.setVisible(true);
        });
    }
}
