/*
 * Read-only text metadata giving the document's creation time, formatted with the short date and
 * short time styles of the default locale. extract formats getCreated through format, which
 * LastModifiedType also calls. store does nothing and isEditable returns false, so the value only
 * ever flows from the document outward.
 */
package se.pelrabex.mt.documents.metadata;

import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * When the document was created, as text in the default locale. It cannot be edited.
 */
public class CreatedType extends AbstractMetaDataType<MetaData.TextValue> {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public CreatedType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.TextValue.class, langBundle.getString("Created.title"));
    }

    @Override
    public String getID() {
        return "mt.created";
    }

    @Override
    public MetaData.TextValue extract(MTDocument source) {
        return new MetaData.TextValue(this, format(source.getCreated()));
    }

    /**
     * Left empty: the creation time is never written back.
     */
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

    static String format(Date date) {
        // A null date gives "", the same as the default value. A new DateFormat is made on every
        // call, so no formatter instance is shared between calls.
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }
}
