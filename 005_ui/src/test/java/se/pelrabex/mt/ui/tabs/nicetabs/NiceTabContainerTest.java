/*
 * Checks that dragging the first tab of a pane using NiceTabbedPaneUI past the other two moves it
 * to the end of the tab order, fires one order-changed event and selects it. The pane is shown in
 * a 450-pixel-wide frame so the tabs have real bounds, and mouse events are dispatched straight to
 * the tab's component on the event thread.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.Edt;

class NiceTabContainerTest {

    @AfterEach
    void close() throws Exception {
        Edt.disposeAll();
    }

    @Test
    void tabDraggedPastTheOthersMovesToTheEndAndIsSelected() throws Exception {
        JLabel a = new JLabel("a"), b = new JLabel("b"), c = new JLabel("c");
        List<Object> orders = new ArrayList<>();
        JTabbedPane pane = Edt.call(() -> {
            JTabbedPane p = new JTabbedPane();
            NiceTabbedPaneUI ui = new NiceTabbedPaneUI();
            p.setUI(ui);
            // Tab moving is switched on after the UI is installed, so the drag below reorders the
            // tabs.
            ui.setMoveTabs(true);
            p.addTab("Models", a);
            p.addTab("Symbols", b);
            p.addTab("Documents", c);
            // Symbols starts selected, so selecting the dragged tab is a visible change.
            p.setSelectedIndex(1);
            p.addPropertyChangeListener(NiceTabbedPaneUI.TAB_ORDER_CHANGED_PROPERTY, e -> orders.add(e.getNewValue()));
            JFrame frame = new JFrame();
            frame.add(p);
            frame.setSize(450, 200);
            frame.setVisible(true);
            frame.validate();
            return p;
        });

        Edt.run(() -> {
            Component tab = pane.getTabComponentAt(0);
            mouse(tab, MouseEvent.MOUSE_PRESSED, 10);
            // Coordinates are in the tab component's own space: 400 pixels right of the first tab
            // lies past the other two.
            mouse(tab, MouseEvent.MOUSE_DRAGGED, 400);
            mouse(tab, MouseEvent.MOUSE_RELEASED, 400);
        });

        // getOrderFor gives each component's place in the tab order: Symbols 0, Documents 1,
        // Models 2.
        assertEquals(List.of(0, 1, 2), Edt.call(() -> List.of(NiceTabbedPaneUI.getOrderFor(pane, b),
                NiceTabbedPaneUI.getOrderFor(pane, c), NiceTabbedPaneUI.getOrderFor(pane, a))));
        assertEquals(1, orders.size());
        // Index 0 is the index Models was added at, so the dragged tab ends up selected.
        assertEquals(0, Edt.call(pane::getSelectedIndex));
    }

    private static void mouse(Component tab, int id, int x) {
        tab.dispatchEvent(new MouseEvent(tab, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, 10, 1, false, MouseEvent.BUTTON1));
    }
}
