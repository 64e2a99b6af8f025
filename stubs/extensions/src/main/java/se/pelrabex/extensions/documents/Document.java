// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A document of a DocumentSource: its ID in the source (none until it is stored) and its metadata
 * values, at most one per metadata type ID. Documents are immutable; setMetaData returns a copy.
 */
public final class Document {

    private final DocumentSource source;
    private final String id;
    private final List<MetaData<?>> metaData;

    private Document(DocumentSource source, String id, Collection<? extends MetaData<?>> metaData) {
        this.source = Objects.requireNonNull(source);
        this.id = id;
        this.metaData = List.copyOf(metaData);
    }

    /** A document that is not stored in its source yet. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Document createUnsaved(DocumentSource source, Collection<? extends MetaData> metaData) {
        return new Document(source, null, (Collection) metaData);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Document createExisting(DocumentSource source, String id,
            Collection<? extends MetaData> metaData) {
        return new Document(source, Objects.requireNonNull(id), (Collection) metaData);
    }

    public DocumentSource getSource() {
        return source;
    }

    /** Empty while the document is not stored. */
    public Optional<String> getID() {
        return Optional.ofNullable(id);
    }

    /** The ID of this document among the documents of all sources. */
    public DocumentID getGlobalID() {
        return new DocumentID(source.getID(), id);
    }

    public Optional<MetaData<?>> getMetaData(String typeID) {
        return metaData.stream().filter(data -> data.getType().getID().equals(typeID)).findFirst();
    }

    @SuppressWarnings("unchecked")
    public <T extends MetaData<?>> Optional<T> getMetaData(MetaDataType<T> type) {
        return getMetaData(type.getID()).map(data -> (T) data);
    }

    public Optional<MetaData<?>> getMetaData(MetaDataType.ColumnType column) {
        return metaData.stream().filter(data -> data.getType().isValue(column)).findFirst();
    }

    /** A copy of this document with the value replacing the one of the same type. */
    public Document setMetaData(MetaData<?> value) {
        List<MetaData<?>> copy = new ArrayList<>(metaData);
        copy.removeIf(data -> data.getType().getID().equals(value.getType().getID()));
        copy.add(value);
        return new Document(source, id, copy);
    }

    /** The value of the title column, or "" when the document has none. */
    public String getTitle() {
        return getMetaData(MetaDataType.ColumnType.TITLE).map(data -> Objects.toString(data.getData(), "")).orElse("");
    }

    /** The first image value that holds an image, or null when the document has none. */
    public URL getIcon() {
        return metaData.stream().filter(MetaData.ImageValue.class::isInstance)
                .map(data -> ((MetaData.ImageValue) data).getData()).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /** Stored documents are equal when source and ID are; an unsaved document only to itself. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return id != null && obj instanceof Document && getGlobalID().equals(((Document) obj).getGlobalID());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : getGlobalID().hashCode();
    }

    /** A document's source ID and its ID in that source. */
    public static final class DocumentID {

        private final String source;
        private final String id;

        public DocumentID(String source, String id) {
            this.source = source;
            this.id = id;
        }

        public String getSource() {
            return source;
        }

        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DocumentID && Objects.equals(source, ((DocumentID) obj).source)
                    && Objects.equals(id, ((DocumentID) obj).id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, id);
        }

        @Override
        public String toString() {
            return source + ":" + id;
        }
    }
}
