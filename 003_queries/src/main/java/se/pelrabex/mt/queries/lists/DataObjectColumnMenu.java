/*
 * Popup menu that shows column actions as check boxes in a vertically scrolling panel. Callers
 * fill it with addColumnAction and clear it with removeAll, and show sizes the popup to the
 * current content each time it opens.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;

public class DataObjectColumnMenu extends JPopupMenu {

    private final JPanel content;

    public DataObjectColumnMenu() {
        setLayout(new BorderLayout());
        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        add(sp);
        content = new JPanel(new VerticalLayout());
        sp.setViewportView(content);
    }

    public void addColumnAction(Action action) {
        // Each action is wrapped in a JCheckBox, so the action's selected state drives the tick.
        content.add(new JCheckBox(action));
    }

    @Override
    public void removeAll() {
        // Clears only the inner panel, so the scroll pane stays installed as the popup's child.
        content.removeAll();
    }

    @Override
    public void show(Component invoker, int x, int y) {
        // Width is the content width plus 30 px. Height is the content height plus 10, capped at
        // 400, so 600 px of check boxes opens as 400 px with the vertical scroll bar.
        setPopupSize(content.getPreferredSize().width + 30, Math.min(400, content.getPreferredSize().height + 10));
        super.show(invoker, x, y);
    }

}
