/*
 * Metadata whose value is the repository document object itself rather than one of its fields.
 * extract wraps the given document in a SourceValue. store ignores its input and isEditable
 * returns false, so the value only carries the document outward. The default value holds a null
 * document. SourceValue never changes: setData returns a new value with the same type.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * Carries the repository document itself ("mt.source"), through which the source saves and
 * removes the document. It cannot be edited.
 */
public class SourceType extends AbstractMetaDataType<SourceType.SourceValue> {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public SourceType(MTDocumentSource documentSource) {
        super(documentSource, SourceValue.class, langBundle.getString("Source.title"));
    }

    @Override
    public String getID() {
        return "mt.source";
    }

    @Override
    public SourceValue extract(MTDocument source) {
        // Wraps the same instance that was passed in.
        return new SourceValue(this, source);
    }

    @Override
    public void store(MTDocument source, SourceValue data) {
    }

    @Override
    public SourceValue getDefaultValue(Document doc) {
        // A null document, meaning there is no repository document behind the value.
        return new SourceValue(this, null);
    }

    @Override
    public boolean isEditable(Document doc) {
        return false;
    }

    /**
     * Both fields are final, so a SourceValue keeps its type and document for its whole life.
     */
    public static final class SourceValue implements MetaData<MTDocument> {

        private final SourceType type;
        private final MTDocument document;

        public SourceValue(SourceType type, MTDocument document) {
            this.type = type;
            this.document = document;
        }

        @Override
        public MTDocument getData() {
            return document;
        }

        @Override
        public SourceType getType() {
            return type;
        }

        @Override
        public SourceValue setData(MTDocument document) {
            // Returns a new value and leaves this one unchanged; callers must use the returned
            // value.
            return new SourceValue(type, document);
        }
    }
}
