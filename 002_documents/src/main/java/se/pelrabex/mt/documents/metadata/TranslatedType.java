/*
 * Maps whether a stored document is marked translated for the store's current language onto a
 * boolean metadata value. Both extract and store ask the store for the current language at the
 * moment of the call, so the same document can read differently after the language changes.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * Whether the document is translated into the current language.
 */
public class TranslatedType extends AbstractMetaDataType<MetaData.BooleanValue> implements MetaDataType.BooleanMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public TranslatedType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.BooleanValue.class, langBundle.getString("Translated.title"));
    }

    @Override
    public String getID() {
        return "mt.translated";
    }

    @Override
    public MetaData.BooleanValue extract(MTDocument source) {
        // The language comes from the store on every call, not from the document.
        return new MetaData.BooleanValue(this, source.isTranslated(getStore().getCurrentLanguage()));
    }

    @Override
    public void store(MTDocument source, MetaData.BooleanValue data) {
        // A null value is stored as false, since Boolean.TRUE.equals is true only for a value that
        // is TRUE.
        source.setTranslated(getStore().getCurrentLanguage(), Boolean.TRUE.equals(data.getData()));
    }

    @Override
    public MetaData.BooleanValue getDefaultValue(Document doc) {
        return new MetaData.BooleanValue(this, Boolean.FALSE);
    }
}
