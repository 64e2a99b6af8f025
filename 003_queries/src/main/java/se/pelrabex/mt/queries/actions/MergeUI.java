package se.pelrabex.mt.queries.actions;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;

import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/** UI for merging the selected document types, symbols and so on
 * @param <T> The type of element that are merged
 */
public abstract class MergeUI<T> extends JPanel {

    /**
     * The constructor's list is kept so save() can rebuild the other values from it, independent
     * of the list model.
     */
    private final List<T> values;

    abstract String getTitle(T value);

    abstract Icon getIcon(T value);

    abstract void showInfo(T value);

    /**
     * Creates new form MergeUI
     */
    public MergeUI(List<T> values) {
        this.values = values;
        initComponents();
        DefaultListModel<T> model = new DefaultListModel<>();
        values.stream().forEach(value -> model.addElement(value));
        list.setModel(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(MergeUI.this.getTitle((T) value));
                label.setIcon(MergeUI.this.getIcon((T) value));
            }
        });
        // Preselecting the first row makes isInputValid true from the start whenever values is
        // non-empty.
        list.setSelectedIndex(0);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // locationToIndex returns the nearest row, not only the row under the pointer.
                    // It is -1 only for an empty list, so a double-click below the last row opens
                    // the last value.
                    int index = list.locationToIndex(e.getPoint());
                    if (index >= 0) {
                        showInfo(list.getModel().getElementAt(index));
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0) {
                    // Selecting the pressed row first means that the row a popup acts on is also
                    // the merge target.
                    list.setSelectedIndex(index);
                    // The popup trigger is checked on both press and release because platforms
                    // report it on different events.
                    if (e.isPopupTrigger()) {
                        showPopup(e);
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            private void showPopup(MouseEvent e) {
                // The index is captured when the menu opens, so the properties action acts on the
                // row the menu was opened on.
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0) {
                    JPopupMenu menu = new JPopupMenu();
                    menu.add(new AbstractAction(Babel.getInstance().getString("MergeUI.properties"), new HiDpiIcon(URLS.createURL("icon:t24/information.png"))) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            showInfo(list.getModel().getElementAt(index));
                        }
                    });
                    menu.show(list, e.getX(), e.getY());
                }
            }
        });
    }

    /** Saves state of UI by supplying a selected value and all other values to merge.
     * @param merger consumer that accepts the selected value and the other values
     */
    public void save(BiConsumer<T, List<T>> merger) {
        T selectedValue = list.getSelectedValue();
        List<T> otherValues = new ArrayList<>(values);
        // Only the first element equal to the selection is removed. With duplicates, e.g. [A, B,
        // A] and A selected, the others are [B, A]. If nothing is selected, remove(null) changes
        // nothing and a null target is passed.
        otherValues.remove(selectedValue);
        merger.accept(selectedValue, otherValues);
    }

    /** Whether a value is selected
     * @return true if there is a value selected
     */
    public boolean isInputValid() {
        // This gates the save callback, which is what keeps a null target out of save().
        return list.getSelectedValue() != null;
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        list = new javax.swing.JList<>();

        list.setModel(new javax.swing.DefaultListModel<>());
        jScrollPane1.setViewportView(list);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 471, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
        );
    }// </editor-fold>                          


    // Variables declaration - do not modify                     
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList<T> list;
    // End of variables declaration                   
}
