// Stand-in for the host application's attribute editor (AttributeEditor): edits an attribute value of any data type as
// one line of text, in a table cell or in a popup.
package se.pelrabex.host;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.store.MTLanguage;

public class HostAttributeEditor implements AttributeEditor {

    @Override
    public boolean isSupported(AttributeDataType dataType) {
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public PreparedAttribute prepare(String value, Refinement refinement, AttributeDataType dataType,
            MTLanguage language) {
        String prepared = value == null ? "" : value;
        return () -> prepared;
    }

    @Override
    public List<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
        return List.of(AttributeWidget.WidgetType.CELL);
    }

    /** Every change of the text is the edit's value; Enter ends the edit. */
    @Override
    public JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType widgetType) {
        JTextField field = new JTextField(edit.getPreparedAttribute().getValue(), 30);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                edit.setValue(field.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                edit.setValue(field.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                edit.setValue(field.getText());
            }
        });
        field.addActionListener(e -> callback.stopped());
        return field;
    }
}
