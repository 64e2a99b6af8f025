// Stand-in for the host application's document editor: a dialog for a new document with its title and one input per
// metadata type that offers an input descriptor, saved through the document source's creator.
package se.pelrabex.host;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.DocumentBridge;

/**
 * A link is checked with its descriptor's validator when it is entered or left, and the validator's warning is shown;
 * a warning still lets the document be saved. Choosing a document root puts the root's key, its ${KEY} form, in the
 * link. On save, each type the link's descriptor connects to gets its value for the link.
 */
public class HostDocumentEditor extends JDialog {

    private final Document document;
    private final List<Supplier<MetaData<?>>> inputs = new ArrayList<>();
    private final JPanel form = new JPanel(new GridBagLayout());
    private final GridBagConstraints row = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0);

    @SuppressWarnings("unchecked")
    public HostDocumentEditor(JFrame owner, Document document, Consumer<Document> onSaved) {
        super(owner, document.getSource().getTitle());
        this.document = document;
        document.getMetaData(MetaDataType.ColumnType.TITLE).ifPresent(title -> {
            JTextField field = new JTextField(Objects.toString(title.getData(), ""), 40);
            addRow("Title", field);
            inputs.add(() -> ((MetaData<String>) title).setData(field.getText()));
        });
        for (MetaDataType<?> type : document.getSource().getMetaDataTypes()) {
            document.getMetaData(type.getID()).ifPresent(value -> type.getInputDescriptor().ifPresent(descriptor -> {
                if (descriptor instanceof InputDescriptor.UrlDescriptor) {
                    addLink((MetaData.UrlValue) value, (InputDescriptor.UrlDescriptor) descriptor);
                } else {
                    addOptions((MetaData.OptionsValue) value, (InputDescriptor.OptionsDescriptor) descriptor);
                }
            }));
        }
        JButton save = new JButton("Save");
        save.addActionListener(e -> save(onSaved));
        layOut(this, form, save, owner);
    }

    /** The host's editor dialogs: the form above its Save button, before the owner. */
    static void layOut(JDialog dialog, JComponent form, JButton save, JFrame owner) {
        JPanel buttons = new JPanel();
        buttons.add(save);
        dialog.getContentPane().add(form, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    private void addRow(String label, JComponent input) {
        form.add(new JLabel(label), row);
        form.add(input, row);
    }

    @SuppressWarnings("unchecked")
    private void addLink(MetaData.UrlValue value, InputDescriptor.UrlDescriptor descriptor) {
        JTextField field = new JTextField(value.getData(), 40);
        JLabel warning = new JLabel();
        JComboBox<String> roots = new JComboBox<>(new String[] {""});
        descriptor.getPrefixes().forEach(prefix -> roots.addItem(prefix.getTitle()));
        roots.addActionListener(e -> {
            if (roots.getSelectedIndex() > 0) {
                field.setText(descriptor.getPrefixes().get(roots.getSelectedIndex() - 1).getKey());
            }
        });
        Runnable check = () -> {
            warning.setText(descriptor.getValidator().apply(value.setData(field.getText()), document).getWarning()
                    .orElse(""));
            pack();
        };
        field.addActionListener(e -> check.run());
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                check.run();
            }
        });
        JPanel link = new JPanel(new BorderLayout(5, 0));
        link.add(roots, BorderLayout.WEST);
        link.add(field, BorderLayout.CENTER);
        addRow(value.getType().getTitle(), link);
        form.add(warning, row);
        inputs.add(() -> value.setData(field.getText()));
        descriptor.getConnections().forEach((type, update) -> document.getMetaData(type.getID()).ifPresent(current ->
                inputs.add(() -> ((BiFunction<MetaData.UrlValue, MetaData<?>, MetaData<?>>) update)
                        .apply(value.setData(field.getText()), current))));
    }

    /** One option is chosen, the first of the value's keys to begin with. */
    private void addOptions(MetaData.OptionsValue value, InputDescriptor.OptionsDescriptor descriptor) {
        List<Object[]> options = descriptor.getOptions();
        JComboBox<Object> choice = new JComboBox<>(options.stream().map(option -> option[1]).toArray());
        options.stream().filter(option -> value.getData().contains(option[0])).findFirst()
                .ifPresent(option -> choice.setSelectedItem(option[1]));
        addRow(value.getType().getTitle(), choice);
        inputs.add(() -> value.setData(List.of((String) options.get(choice.getSelectedIndex())[0])));
    }

    /** onSaved gets the document as its source reads it once stored. */
    private void save(Consumer<Document> onSaved) {
        Document edited = document;
        for (Supplier<MetaData<?>> input : inputs) {
            edited = edited.setMetaData(input.get());
        }
        if (!document.getSource().getCreator().get().save(List.of(edited))) {
            return;
        }
        dispose();
        if (onSaved != null) {
            onSaved.accept(DocumentBridge.asMTDocument(edited).map(stored -> document.getSource()
                    .getDocuments(List.of(stored.getUUID()), List.of()).get(0)).orElse(edited));
        }
    }
}
