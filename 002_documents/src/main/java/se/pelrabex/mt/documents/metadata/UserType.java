/*
 * Shows, as read-only text, the full name of the user who created a stored document or of the user
 * who changed it last. The created flag is fixed at construction and picks the label, the ID and
 * which user header extract reads, so two instances are needed for both columns.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * The full name of the user who created the document, or of the user who changed it last. It
 * cannot be edited.
 */
public class UserType extends AbstractMetaDataType<MetaData.TextValue> {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    private final boolean created;

    public UserType(MTDocumentSource documentSource, boolean created) {
        super(documentSource, MetaData.TextValue.class, langBundle.getString(created ? "User.createdBy.title" : "User.lastModifiedBy.title"));
        this.created = created;
    }

    @Override
    public String getID() {
        return created ? "mt.createdBy" : "mt.lastModifiedBy";
    }

    @Override
    public MetaData.TextValue extract(MTDocument source) {
        return new MetaData.TextValue(this, user(created ? source.getCreatedBy() : source.getLastModifiedBy()));
    }

    /**
     * Writes nothing: the type reports itself not editable, so the user fields are never changed
     * through it.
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

    /**
     * A missing user header gives an empty string, so extract never wraps null for a document that
     * has no such user.
     */
    private static String user(MTUserHeader user) {
        return user == null ? "" : user.getFullName();
    }
}
