/*
 * Provides an abstract panel for picking one value from a combo box. It can include a none entry
 * and, when a creator is given, a new entry with a text field for the new value's name. Subclasses
 * supply the label text and icon for each value and for none. The caller checks the input with
 * isInputValid and calls save, which gives a consumer either empty for none, the picked value, or
 * a value built by the creator on a background thread.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public abstract class SingleUpdateUI<T> extends javax.swing.JPanel {

    /**
     * Present only when a new entry is offered; it builds a value from the trimmed name typed in
     * tfNew.
     */
    private final Optional<Function<String, T>> creator;

    abstract String getNoSelectionText();

    abstract String getValueText(T value);

    abstract Icon getValueIcon(T value);

    public SingleUpdateUI(
            List<T> values, Optional<T> initialValue,
            boolean allowEmptyValue, Optional<Function<String, T>> creator) {
        initComponents();
        this.creator = creator;
        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        // none and new are plain string markers placed before and after the values; a value equal
        // to either string is treated as that marker by the renderer and by save.
        if (allowEmptyValue) {
            model.addElement("none");
        }
        values.stream().forEach(model::addElement);
        creator.ifPresent(c -> model.addElement("new"));
        combo.setModel(model);
        // Without an initial value, DefaultComboBoxModel keeps its first added element selected,
        // which is none when allowEmptyValue is set.
        initialValue.ifPresent(combo::setSelectedItem);
        combo.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if ("none".equals(value)) {
                    label.setText(getNoSelectionText());
                    label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/delete.png")));
                } else if ("new".equals(value)) {
                    label.setText(Babel.getInstance().getString("SingleUpdateUI.createNew"));
                    label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/plus.png")));
                } else {
                    // Casts back to T; every element that is not a marker came from values.
                    label.setText(getValueText((T) value));
                    label.setIcon(getValueIcon((T) value));
                }
            }
        });
        // Matches the initial selection, since the listener below reacts only to later changes;
        // the field is hidden entirely when there is no creator.
        tfNew.setEnabled("new".equals(combo.getSelectedItem()));
        tfNew.setVisible(creator.isPresent());
        combo.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                if ("new".equals(evt.getItem())) {
                    tfNew.setEnabled(true);
                    // Deferred so that selecting the text and requesting focus run after the field
                    // has been enabled and the current event has finished.
                    SwingUtilities.invokeLater(() -> {
                        tfNew.selectAll();
                        tfNew.requestFocusInWindow();
                    });
                } else {
                    tfNew.setEnabled(false);
                }
                // Relays out and repaints the panel so the field's new enabled state shows at
                // once.
                SingleUpdateUI.this.revalidate();
                SingleUpdateUI.this.repaint();
            }
        });
    }

    /**
     * For new, the consumer runs later, on the event dispatch thread in done, after the creator
     * has built the value on a worker thread. For none and for a listed value, it runs at once on
     * the caller's thread. creator.get() is reached only when new is in the combo, which requires
     * a creator.
     */
    public void save(Consumer<Optional<T>> consumer) {
        if ("new".equals(combo.getSelectedItem())) {
            String name = tfNew.getText().trim();
            SwingWorker<T, Void> worker = new SwingWorker<T, Void>() {
                @Override
                protected T doInBackground() throws Exception {
                    return creator.get().apply(name);
                }

                @Override
                protected void done() {
                    try {
                        consumer.accept(Optional.of(get()));
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            };
            worker.execute();
        } else if ("none".equals(combo.getSelectedItem())) {
            consumer.accept(Optional.empty());
        } else {
            consumer.accept(Optional.of((T) combo.getSelectedItem()));
        }
    }

    public boolean isInputValid() {
        // False only when the new field is shown and enabled but holds nothing except whitespace;
        // for example, new selected with two spaces typed is invalid, while any listed value is
        // valid.
        return !tfNew.isVisible() || !tfNew.isEnabled() || !tfNew.getText().trim().isEmpty();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        combo = new javax.swing.JComboBox<>();
        tfNew = new javax.swing.JTextField();

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(combo, 0, 292, Short.MAX_VALUE)
            .addComponent(tfNew, javax.swing.GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(combo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tfNew, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox combo;
    private javax.swing.JTextField tfNew;
    // End of variables declaration//GEN-END:variables
}
