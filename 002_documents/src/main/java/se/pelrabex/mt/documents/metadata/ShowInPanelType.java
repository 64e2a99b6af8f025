/*
 * Boolean metadata for whether the document is shown in the panel: extract reads isShowInPanel and
 * store writes setShowInPanel. The default value is false, and it is the same value that store
 * writes for unset data.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * Whether the document is shown in the panel.
 */
public class ShowInPanelType extends AbstractMetaDataType<MetaData.BooleanValue> implements MetaDataType.BooleanMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public ShowInPanelType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.BooleanValue.class, langBundle.getString("ShowInPanel.title"));
    }

    @Override
    public String getID() {
        return "mt.showInPanel";
    }

    @Override
    public MetaData.BooleanValue extract(MTDocument source) {
        return new MetaData.BooleanValue(this, source.isShowInPanel());
    }

    @Override
    public void store(MTDocument source, MetaData.BooleanValue data) {
        // Boolean.TRUE.equals turns a null value into false, so unset data hides the document
        // instead of failing on unboxing.
        source.setShowInPanel(Boolean.TRUE.equals(data.getData()));
    }

    @Override
    public MetaData.BooleanValue getDefaultValue(Document doc) {
        // False, which is also what store writes for null data.
        return new MetaData.BooleanValue(this, Boolean.FALSE);
    }
}
