/*
 * Read-only text metadata showing the title of the document's permission group, or an empty string
 * when the document has no group. store ignores its input and isEditable returns false, so nothing
 * flows back to the document.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * The title of the document's permission group. It cannot be edited.
 */
public class GroupType extends AbstractMetaDataType<MetaData.TextValue> {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public GroupType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.TextValue.class, langBundle.getString("Group.title"));
    }

    @Override
    public String getID() {
        return "mt.group";
    }

    @Override
    public MetaData.TextValue extract(MTDocument source) {
        // Reads the group twice; a null group gives "", which matches the default value.
        return new MetaData.TextValue(this, source.getGroup() == null ? "" : source.getGroup().getTitle());
    }

    /**
     * Left empty: the group cannot be set through this type.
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
}
