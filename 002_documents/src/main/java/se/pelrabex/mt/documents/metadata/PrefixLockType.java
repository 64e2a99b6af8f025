/*
 * Boolean metadata for the document's prefix lock: extract reads isPrefixLocked and store writes
 * setPrefixLocked. The default value is false, and it is the same value that store writes for
 * unset data.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * Whether the document's prefix is locked.
 */
public class PrefixLockType extends AbstractMetaDataType<MetaData.BooleanValue> implements MetaDataType.BooleanMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public PrefixLockType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.BooleanValue.class, langBundle.getString("PrefixLock.title"));
    }

    @Override
    public String getID() {
        return "mt.prefixLock";
    }

    @Override
    public MetaData.BooleanValue extract(MTDocument source) {
        return new MetaData.BooleanValue(this, source.isPrefixLocked());
    }

    @Override
    public void store(MTDocument source, MetaData.BooleanValue data) {
        // Boolean.TRUE.equals turns a null value into false, so unset data unlocks the prefix
        // instead of failing on unboxing.
        source.setPrefixLocked(Boolean.TRUE.equals(data.getData()));
    }

    @Override
    public MetaData.BooleanValue getDefaultValue(Document doc) {
        // False, which is also what store writes for null data.
        return new MetaData.BooleanValue(this, Boolean.FALSE);
    }
}
