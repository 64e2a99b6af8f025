// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.net.URL;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/**
 * One metadata value of a document. Values are immutable: setData returns a new value of the same
 * type.
 */
public interface MetaData<T> {

    T getData();

    MetaDataType<?> getType();

    MetaData<T> setData(T data);

    final class TextValue extends MetaDataValue<String, MetaDataType<TextValue>> {

        public TextValue(MetaDataType<TextValue> type, String data) {
            super(type, data);
        }

        @Override
        public TextValue setData(String data) {
            return new TextValue(getType(), data);
        }
    }

    /** A link. A value made from a plain URL has no prefix and no relative path. */
    final class UrlValue extends MetaDataValue<String, MetaDataType.UrlMetaDataType> {

        public UrlValue(MetaDataType.UrlMetaDataType type, String url) {
            super(type, url);
        }

        public Optional<InputDescriptor.UrlPrefix> getPrefix() {
            return Optional.empty();
        }

        public Optional<String> getRelativePath() {
            return Optional.empty();
        }

        @Override
        public UrlValue setData(String url) {
            return new UrlValue(getType(), url);
        }
    }

    final class ImageValue extends MetaDataValue<URL, MetaDataType.ImageMetaDataType> {

        public ImageValue(MetaDataType.ImageMetaDataType type, URL image) {
            super(type, image);
        }

        @Override
        public ImageValue setData(URL image) {
            return new ImageValue(getType(), image);
        }
    }

    /** The keys of the selected options. */
    final class OptionsValue extends MetaDataValue<Collection<String>, MetaDataType.OptionsMetaDataType> {

        public OptionsValue(MetaDataType.OptionsMetaDataType type, Collection<String> selected) {
            super(type, selected);
        }

        @Override
        public OptionsValue setData(Collection<String> selected) {
            return new OptionsValue(getType(), selected);
        }
    }

    final class BooleanValue extends MetaDataValue<Boolean, MetaDataType.BooleanMetaDataType> {

        public BooleanValue(MetaDataType.BooleanMetaDataType type, Boolean value) {
            super(type, value);
        }

        @Override
        public BooleanValue setData(Boolean value) {
            return new BooleanValue(getType(), value);
        }
    }
}

/** Common part of the value classes of MetaData. */
abstract class MetaDataValue<T, M extends MetaDataType<?>> implements MetaData<T> {

    private final M type;
    private final T data;

    MetaDataValue(M type, T data) {
        this.type = Objects.requireNonNull(type);
        this.data = data;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public M getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass()
                && type.equals(((MetaDataValue<?, ?>) obj).type) && Objects.equals(data, ((MetaDataValue<?, ?>) obj).data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, data);
    }
}
