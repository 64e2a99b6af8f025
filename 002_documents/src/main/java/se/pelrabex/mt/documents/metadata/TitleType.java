/*
 * Maps a stored document's title onto a text metadata value and back: extract wraps the document's
 * title, store writes the value's text back, and the type asks for the title column under a label
 * read once from the DocumentStrings bundle.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * The document's title in the current language; it fills the title column.
 */
public class TitleType extends AbstractMetaDataType<MetaData.TextValue> {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public TitleType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.TextValue.class, langBundle.getString("Title.title"));
    }

    @Override
    public String getID() {
        return "mt.title";
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.TITLE;
    }

    @Override
    public MetaData.TextValue extract(MTDocument source) {
        return new MetaData.TextValue(this, source.getTitle());
    }

    @Override
    public void store(MTDocument source, MetaData.TextValue data) {
        source.setTitle(data.getData());
    }

    @Override
    public MetaData.TextValue getDefaultValue(Document doc) {
        // A new document starts with an empty title, not null.
        return new MetaData.TextValue(this, "");
    }
}
