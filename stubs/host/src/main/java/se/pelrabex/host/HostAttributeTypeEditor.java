// Stand-in for the host application's attribute type editor: a dialog for a new attribute type with its title and
// one of the data types registered in the program.
package se.pelrabex.host;

import java.awt.GridLayout;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTStore;

/**
 * The type handed over was made without a data type, and an attribute type takes its data type only when it is made:
 * Save makes it anew in the current repository, with the same UUID and the chosen data type, and saves that one.
 */
public class HostAttributeTypeEditor extends JDialog {

    public HostAttributeTypeEditor(JFrame owner, MTStore store, List<AttributeDataType> dataTypes, MTAttributeType type,
            Consumer<MTAttributeType> onSaved) {
        super(owner, "New attribute type");
        JTextField title = new JTextField(type.getTitle(), 30);
        JComboBox<Object> dataType = new JComboBox<>(dataTypes.stream()
                .map(data -> data.getName(Locale.getDefault())).toArray());
        JButton save = new JButton("Save");
        save.addActionListener(e -> {
            AttributeDataType chosen = dataTypes.get(dataType.getSelectedIndex());
            MTAttributeType made = store.getCurrentRepository().createAttributeType(type.getUUID(), chosen.getID(),
                    chosen.createDefaultRefinement());
            made.setTitle(title.getText());
            made.save();
            dispose();
            if (onSaved != null) {
                onSaved.accept(made);
            }
        });
        JPanel form = new JPanel(new GridLayout(0, 1, 0, 2));
        form.add(new JLabel("Title"));
        form.add(title);
        form.add(new JLabel("Data type"));
        form.add(dataType);
        HostDocumentEditor.layOut(this, form, save, owner);
    }
}
