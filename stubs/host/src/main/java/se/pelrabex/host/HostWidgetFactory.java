// Stand-in for the host application's widget factory (WidgetFactory): choosers of the current workspace's models and
// of the bound model extensions' symbol variants, and the dialog that makes a new model.
package se.pelrabex.host;

import java.awt.BorderLayout;
import java.awt.Dialog.ModalityType;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.host.HostContentSelectorFactory.ValueList;

public class HostWidgetFactory implements WidgetFactory {

    private final MTStore store;
    private final List<ModelExtension> extensions = new CopyOnWriteArrayList<>();

    public HostWidgetFactory(MTStore store) {
        this.store = store;
    }

    public void addModelExtension(ModelExtension extension) {
        extensions.add(extension);
    }

    public void removeModelExtension(ModelExtension extension) {
        extensions.remove(extension);
    }

    @Override
    public Collection<Class<?>> getChoosableTypes() {
        return List.of(MTModelHeader.class, SymbolVariant.class);
    }

    @Override
    public <T> ChooserWidget<T> getChooserWidget(Class<T> type) {
        return new Chooser<>(loader(type), false);
    }

    @Override
    public <T> MultiChooserWidget<T> getMultiChooserWidget(Class<T> type) {
        return new Chooser<>(loader(type), true);
    }

    @SuppressWarnings("unchecked")
    private <T> Callable<List<T>> loader(Class<T> type) {
        if (type == MTModelHeader.class) {
            return () -> (List<T>) HostContentSelectorFactory.models(store, null);
        }
        if (type == SymbolVariant.class) {
            return () -> (List<T>) extensions.stream().flatMap(x -> x.getSymbolTypes().stream())
                    .flatMap(t -> t.getVariants().stream()).collect(Collectors.toList());
        }
        throw new IllegalArgumentException("No chooser for " + type.getName());
    }

    /** OK or a choice in the list ends the dialog with done; Cancel or closing it with cancelled. */
    @Override
    public <T> JDialog createChooserDialog(Class<T> type, boolean multiple, List<T> preselected,
            ChooserDialogCallback<T> callback, Window parent, boolean modal, boolean display) {
        if (!getChoosableTypes().contains(type)) {
            return null;
        }
        Chooser<T> chooser = new Chooser<>(loader(type), multiple);
        if (preselected != null) {
            chooser.setPreselectedValues(preselected);
        }
        JDialog dialog = new JDialog(parent, type.getSimpleName(),
                modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        AtomicBoolean ended = new AtomicBoolean();
        ChooserCallback<T> done = values -> {
            if (ended.compareAndSet(false, true)) {
                dialog.dispose();
                callback.done(values);
            }
        };
        chooser.setCallback(done);
        JButton ok = new JButton("OK");
        ok.setEnabled(false);
        chooser.list.addListSelectionListener(e -> ok.setEnabled(!chooser.list.isSelectionEmpty()));
        ok.addActionListener(e -> chooser.findChosenValues(done));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (ended.compareAndSet(false, true)) {
                    callback.cancelled();
                }
            }
        });
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(chooser.getChooserComponent(), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons(ok, cancel), BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setSize(400, 450);
        dialog.setLocationRelativeTo(parent);
        if (display) {
            // Later, so that a caller may still set the title and show the dialog itself.
            SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        }
        return dialog;
    }

    /**
     * Asks a model type and a title; Create makes the model in the current workspace with the title in every current
     * language, saves it and hands it to onCreated.
     */
    @Override
    public JDialog createNewModelWidget(String title, Consumer<MTModel> onCreated) {
        JDialog dialog = new JDialog((Window) null, "New model", ModalityType.APPLICATION_MODAL);
        JComboBox<ModelType> types = new JComboBox<>(extensions.stream().flatMap(x -> x.getModelTypes().stream())
                .toArray(ModelType[]::new));
        types.setRenderer(new HostContentSelectorFactory.TitleRenderer());
        JTextField titleField = new JTextField(title == null ? "" : title, 30);
        JButton create = new JButton("Create");
        create.addActionListener(e -> {
            ModelType type = (ModelType) types.getSelectedItem();
            String text = titleField.getText().trim();
            if (type == null || text.isEmpty()) {
                return;
            }
            create.setEnabled(false);
            new SwingWorker<MTModel, Void>() {
                @Override
                protected MTModel doInBackground() throws Exception {
                    MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
                    store.getCurrentLanguages().forEach(language -> model.setTitle(language, text));
                    model.save();
                    return model;
                }

                @Override
                protected void done() {
                    try {
                        MTModel model = get();
                        dialog.dispose();
                        onCreated.accept(model);
                    } catch (InterruptedException | ExecutionException ex) {
                        create.setEnabled(true);
                        Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                        JOptionPane.showMessageDialog(dialog, String.valueOf(cause.getMessage()),
                                "Could not create the model", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }.execute();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        form.add(new JLabel("Model type"));
        form.add(types);
        form.add(new JLabel("Title"));
        form.add(titleField);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(form, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons(create, cancel), BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(create);
        dialog.pack();
        return dialog;
    }

    private static JPanel buttons(JButton... buttons) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton button : buttons) {
            panel.add(button);
        }
        return panel;
    }

    /** A list of the values; single choice for ChooserWidget, several for MultiChooserWidget. */
    private static class Chooser<T> implements ChooserWidget<T>, MultiChooserWidget<T> {
        private final ValueList<T> list;
        private final JScrollPane pane;
        private ChooserCallback<T> callback;

        Chooser(Callable<List<T>> loader, boolean multiple) {
            list = new ValueList<>(loader);
            list.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                    : ListSelectionModel.SINGLE_SELECTION);
            list.setOnChosen(() -> {
                if (callback != null) {
                    callback.chosen(list.getSelectedValuesList());
                }
            });
            pane = new JScrollPane(list);
        }

        @Override
        public JComponent getChooserComponent() {
            return pane;
        }

        @Override
        public void setCallback(ChooserCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void findChosenValue(ChooserCallback<T> callback) {
            callback.chosen(list.getSelectedValuesList());
        }

        @Override
        public void reset() {
            list.select(List.of());
        }

        @Override
        public void setPreselectedValues(List<T> values) {
            list.select(values == null ? List.of() : new ArrayList<>(values));
        }

        @Override
        public void findChosenValues(ChooserCallback<T> callback) {
            callback.chosen(list.getSelectedValuesList());
        }
    }
}
