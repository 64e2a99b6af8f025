/*
 * Checks two behaviours of the grouped list: scrolling to a row that sits just under a group
 * header at the bottom edge, and the indices the model reports when elements are added after a
 * collapsed group. Rows count in the list's view, where a group header is one row and the items of
 * a collapsed group take none.
 */
package se.pelrabex.mt.ui.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.Edt;
import se.pelrabex.mt.ui.list.UIGroupedListModel.Group;

/** The grouped list that shows the image chooser's icon sets. */
class UIGroupedListTest {

    @AfterEach
    void close() throws Exception {
        Edt.disposeAll();
    }

    @Test
    void aRowUnderAHeaderAtTheBottomEdgeIsScrolledIntoViewWithIt() throws Exception {
        UIGroupedListModel model = new UIGroupedListModel();
        UIGroupedList list = Edt.call(() -> new UIGroupedList(model));
        Edt.run(() -> {
            for (String icon : List.of("Arrow", "Circle", "Square")) {
                model.addElement(icon);
            }
            model.addElement(model.createGroup("Repository", false));
            model.addElement("Logo");
            // With 20-pixel rows and four visible rows the viewport holds rows 0 to 3: the three
            // icons and the Repository header.
            list.setFixedCellHeight(20);
            list.setVisibleRowCount(4);
            JFrame frame = new JFrame();
            frame.add(new JScrollPane(list));
            frame.pack();
            frame.setVisible(true);
        });
        Edt.waitFor(() -> list.getLastVisibleIndex() == 3);

        // Logo, at index 4, lies just past the bottom edge; after the call it must be the last
        // visible row.
        Edt.run(() -> list.ensureIndexIsVisible(4));
        assertEquals(4, Edt.call(list::getLastVisibleIndex).intValue());
    }

    @Test
    void anElementAddedBelowACollapsedGroupIsReportedAtItsVisibleRow() {
        UIGroupedListModel model = new UIGroupedListModel();
        Group shapes = model.createGroup("Shapes", true);
        model.addElement(shapes);
        model.addElement("Circle");
        model.addElement("Square");
        // Collapsing hides Circle and Square, so the view shows only the Shapes header, at row 0.
        shapes.setCollapsed(true);
        List<Integer> added = new ArrayList<>();
        model.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                added.add(e.getIndex0());
            }

            public void intervalRemoved(ListDataEvent e) {
            }

            public void contentsChanged(ListDataEvent e) {
            }
        });

        // Triangle joins the collapsed Shapes group and gets no visible row; the Logos header then
        // lands at row 1 and Logo at row 2, which gives the expected indices 1 and 2.
        model.addElement("Triangle");
        model.addElement(model.createGroup("Logos", false));
        model.addElement("Logo");
        assertEquals(List.of(1, 2), added);
    }
}
