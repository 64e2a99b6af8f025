/*
 * Text metadata for the document's content: extract reads getContent and store writes the text
 * back with setContent unchanged. It does not override isEditable, so whether it can be edited is
 * left to the default of the MetaDataType interface. The default value is an empty string.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * The content of a managed document in the current language, edited in the document's editor.
 */
public class EditableType extends AbstractMetaDataType<MetaData.TextValue> {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public EditableType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.TextValue.class, langBundle.getString("Editable.title"));
    }

    @Override
    public String getID() {
        return "mt.editable";
    }

    @Override
    public MetaData.TextValue extract(MTDocument source) {
        return new MetaData.TextValue(this, source.getContent());
    }

    @Override
    public void store(MTDocument source, MetaData.TextValue data) {
        // Writes the text as given, including an empty string.
        source.setContent(data.getData());
    }

    @Override
    public MetaData.TextValue getDefaultValue(Document doc) {
        return new MetaData.TextValue(this, "");
    }
}
