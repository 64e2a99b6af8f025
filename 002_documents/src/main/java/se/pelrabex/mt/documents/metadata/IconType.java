/*
 * Image metadata that carries the document's icon both ways: extract wraps getIcon and store
 * passes the value straight to setIcon. The default value holds a null image, so storing the
 * default gives the document a null icon.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * The document's icon. A document without one has a null icon, and the host shows its default.
 */
public class IconType extends AbstractMetaDataType<MetaData.ImageValue> implements MetaDataType.ImageMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public IconType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.ImageValue.class, langBundle.getString("Icon.title"));
    }

    @Override
    public String getID() {
        return "mt.icon";
    }

    @Override
    public MetaData.ImageValue extract(MTDocument source) {
        // A document without an icon gives a value whose data is null, not a null value.
        return new MetaData.ImageValue(this, source.getIcon());
    }

    @Override
    public void store(MTDocument source, MetaData.ImageValue data) {
        // The data may be null, and it is passed on unchanged.
        source.setIcon(data.getData());
    }

    @Override
    public MetaData.ImageValue getDefaultValue(Document doc) {
        return new MetaData.ImageValue(this, null);
    }
}
