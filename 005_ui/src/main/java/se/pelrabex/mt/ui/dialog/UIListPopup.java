/*
 * Shows a ListModel as a scrollable single-selection list in a popup that has no buttons and is
 * hideable, so it is modeless and hides when it loses focus. A double-click on a row confirms.
 * Through the base class, both a confirm and a hide from focus loss end in onConfirm, which passes
 * the selected index and value to the callback. Escape cancels and reports nothing.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class UIListPopup<T> extends UIPopup
{
    private final JList<T> list;

    private final BiConsumer<Integer, T> onSelection;

    public UIListPopup(Window parent, ListModel<T> model, BiConsumer<Integer, T> onSelection) {
        super(parent, false, true);
        list = new JList<T>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.onSelection = onSelection;
        setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setViewportView(list);
        add(scrollPane, BorderLayout.CENTER);
        list.setCellRenderer(new UIListPopupRenderer<T>() {
            @Override
            public void updateRendererComponent(int index, JLabel label, T value) {
                // Other values keep the text and icon the DefaultListCellRenderer already set,
                // because this override replaces the base hook that would reset them.
                if (value instanceof Action) {
                    Action action = (Action)value;
                    label.setText((String) action.getValue(Action.NAME));
                    label.setIcon((Icon) action.getValue(Action.SMALL_ICON));
                }
            }
        });

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of the pair has already selected the row under the mouse.
                if (e.getClickCount() == 2) {
                    int idx = list.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for a point below the last one,
                    // so the cell-bounds check stops a double-click on empty space from
                    // confirming.
                    if (idx != -1 && list.getCellBounds(idx, idx).contains(e.getPoint())) {
                        UIListPopup.this.close(true);
                    }
                }
            }
        });
    }

    @Override
    protected void onConfirm() {
        // With no selection, or no callback, nothing is reported.
        if (this.onSelection != null && this.list.getSelectedValue() != null) {
            this.onSelection.accept(list.getSelectedIndex(), this.list.getSelectedValue());
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
        // Clicking away is treated as a confirm, so the current selection is still reported.
        onConfirm();
    }

    public ListModel<T> getModel() {
        return this.list.getModel();
    }

    /**
     * Replaces the Action-aware renderer set in the constructor.
     */
    public void setCellRenderer(ListCellRenderer<T> renderer) {
        this.list.setCellRenderer(renderer);
    }
}
