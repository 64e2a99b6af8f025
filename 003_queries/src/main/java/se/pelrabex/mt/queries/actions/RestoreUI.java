/*
 * Swing panel showing a multi-select list of items, with each row's text, icon and double-click
 * behaviour supplied by a subclass. The constructor copies the given values into a list model in
 * their original order. save hands the current selection to a restorer, and isInputValid reports
 * whether anything is selected. initComponents must run first, because it creates the list that
 * the constructor then configures.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * A panel that lets the user select one or more values to restore.
 */
public abstract class RestoreUI<T> extends JPanel {
    private JScrollPane jScrollPane1;
    private JList<T> list;

    /**
     * Row text, called by the cell renderer for every painted row.
     */
    abstract String getTitle(T value);

    abstract Icon getIcon(T value);

    /**
     * Called when a row is double-clicked.
     */
    abstract void showInfo(T value);

    public RestoreUI(List<T> values) {
        // Must precede the rest of the constructor, since list is null until initComponents
        // creates it.
        initComponents();

        DefaultListModel<T> model = new DefaultListModel<>();
        values.stream().forEach(value -> model.addElement(value));
        list.setModel(model);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The casts to T hold because the model is filled only with the constructor's values.
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(RestoreUI.this.getTitle((T) value));
                label.setIcon(RestoreUI.this.getIcon((T) value));
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click only changes the selection; a second click inside the click
                // interval triggers showInfo.
                if (e.getClickCount() == 2) {
                    int index = list.locationToIndex(e.getPoint());
                    // locationToIndex gives -1 when the list is empty, so nothing is shown then.
                    if (index >= 0) {
                        showInfo(list.getModel().getElementAt(index));
                    }
                }
            }
        });
    }

    /**
     * The selection is passed in list order, and as an empty list when nothing is selected.
     */
    public void save(Consumer<List<T>> restorer) {
        restorer.accept(this.list.getSelectedValuesList());
    }

    /**
     * True when at least one row is selected; the restore popup uses this to decide whether OK is
     * allowed.
     */
    public boolean isInputValid() {
        return this.list.getSelectedIndices().length > 0;
    }

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        list = new JList<>();

        list.setModel(new DefaultListModel<>());
        jScrollPane1.setViewportView(list);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // 451 and 247 are the preferred width and height; Short.MAX_VALUE lets the scroll pane
        // grow with the panel.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING,
                                GroupLayout.DEFAULT_SIZE,
                                247, Short.MAX_VALUE)
        );
    }

}
