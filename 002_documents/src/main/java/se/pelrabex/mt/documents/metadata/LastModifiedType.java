/*
 * Read-only text metadata holding the document's last change time. It is formatted through
 * CreatedType.format, so it uses the same short date and time style of the default locale as the
 * creation time. store does nothing and isEditable returns false.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * When the document was last changed, as text in the default locale; sorting by it sorts by that
 * time. It cannot be edited.
 */
public class LastModifiedType extends AbstractMetaDataType<MetaData.TextValue> {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public LastModifiedType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.TextValue.class, langBundle.getString("LastModified.title"));
    }

    @Override
    public String getID() {
        return "mt.lastModified";
    }

    @Override
    public MetaData.TextValue extract(MTDocument source) {
        // A null last-modified time gives "", the same as the default value.
        return new MetaData.TextValue(this, CreatedType.format(source.getLastModified()));
    }

    @Override
    public void store(MTDocument source, MetaData.TextValue data) {
    }

    @Override
    public MetaData.TextValue getDefaultValue(Document doc) {
        return new MetaData.TextValue(this, "");
    }

    @Override
    public boolean isEditable(Document doc) {
        return false;
    }
}
