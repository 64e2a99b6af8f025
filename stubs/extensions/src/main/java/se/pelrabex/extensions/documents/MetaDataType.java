// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.util.Optional;

/**
 * A kind of metadata that the documents of a source carry.
 *
 * @param <T> the metadata values of this type
 */
public interface MetaDataType<T extends MetaData<?>> {

    String getID();

    String getTitle();

    DocumentSource getDocumentSource();

    Class<T> getDataType();

    T getDefaultValue(Document document);

    /** Whether the document's value of this type may be changed. */
    default boolean isEditable(Document document) {
        return true;
    }

    /** How the user enters a value of this type; empty for a type the user does not enter. */
    default Optional<? extends InputDescriptor> getInputDescriptor() {
        return Optional.empty();
    }

    /** The column this type fills, or null for a type with no special column. */
    default ColumnType getColumnType() {
        return null;
    }

    default boolean isValue(ColumnType columnType) {
        return getColumnType() == columnType;
    }

    enum ColumnType {
        TITLE, LINK
    }

    interface UrlMetaDataType extends MetaDataType<MetaData.UrlValue> {
    }

    interface ImageMetaDataType extends MetaDataType<MetaData.ImageValue> {
    }

    interface OptionsMetaDataType extends MetaDataType<MetaData.OptionsValue> {
    }

    interface BooleanMetaDataType extends MetaDataType<MetaData.BooleanValue> {
    }
}
