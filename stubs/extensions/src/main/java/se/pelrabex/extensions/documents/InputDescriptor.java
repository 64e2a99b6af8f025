// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Describes how the host lets the user enter a metadata value. Descriptors are made with the
 * builders returned by url and options.
 */
public abstract class InputDescriptor {

    private InputDescriptor() {
    }

    public static UrlInputBuilder url(MetaDataType.UrlMetaDataType type) {
        return new UrlInputBuilder(type);
    }

    public static OptionsInputBuilder options(MetaDataType.OptionsMetaDataType type) {
        return new OptionsInputBuilder(type);
    }

    /** Input of a link: allowed schemas, prefixes for the start of the link, a validator. */
    public static final class UrlDescriptor extends InputDescriptor {

        private final MetaDataType.UrlMetaDataType type;
        private final List<String> schemas;
        private final List<UrlPrefix> prefixes;
        private final BiFunction<MetaData<?>, Document, ValidationResult> validator;
        private final Map<MetaDataType<?>, BiFunction<MetaData.UrlValue, ?, ?>> connections;

        private UrlDescriptor(UrlInputBuilder builder) {
            this.type = builder.type;
            this.schemas = List.copyOf(builder.schemas);
            this.prefixes = List.copyOf(builder.prefixes);
            this.validator = builder.validator;
            this.connections = new LinkedHashMap<>(builder.connections);
        }

        public List<UrlPrefix> getPrefixes() {
            return prefixes;
        }

        public BiFunction<MetaData<?>, Document, ValidationResult> getValidator() {
            return validator;
        }

        /** The connected types, each with the function that gives its value for a new link. */
        public Map<MetaDataType<?>, BiFunction<MetaData.UrlValue, ?, ?>> getConnections() {
            return connections;
        }
    }

    /** Input of a choice among options: key, label and icon of each option. */
    public static final class OptionsDescriptor extends InputDescriptor {

        private final MetaDataType.OptionsMetaDataType type;
        private final boolean selectionRequired;
        private final boolean singleSelection;
        private final List<Object[]> options;

        private OptionsDescriptor(OptionsInputBuilder builder) {
            this.type = builder.type;
            this.selectionRequired = builder.selectionRequired;
            this.singleSelection = builder.singleSelection;
            this.options = List.copyOf(builder.options);
        }

        /** Key, label and icon of each option. */
        public List<Object[]> getOptions() {
            return options;
        }
    }

    public static final class UrlInputBuilder {

        private final MetaDataType.UrlMetaDataType type;
        private List<String> schemas = List.of();
        private List<UrlPrefix> prefixes = List.of();
        private BiFunction<MetaData<?>, Document, ValidationResult> validator = (value, document) -> ValidationResult.success();
        private final Map<MetaDataType<?>, BiFunction<MetaData.UrlValue, ?, ?>> connections = new LinkedHashMap<>();

        private UrlInputBuilder(MetaDataType.UrlMetaDataType type) {
            this.type = type;
        }

        public UrlInputBuilder setSupportedSchemas(List<String> schemas) {
            this.schemas = schemas;
            return this;
        }

        /** The validator gets the entered value and the document it belongs to. */
        public UrlInputBuilder validator(BiFunction<MetaData<?>, Document, ValidationResult> validator) {
            this.validator = validator;
            return this;
        }

        public UrlInputBuilder setPrefixes(List<UrlPrefix> prefixes) {
            this.prefixes = prefixes;
            return this;
        }

        /**
         * When the link changes, the value of the other type becomes what the function returns for
         * the new link and the other type's current value.
         */
        public <M extends MetaData<?>> UrlInputBuilder connectTo(MetaDataType<M> other,
                BiFunction<MetaData.UrlValue, M, M> update) {
            connections.put(other, update);
            return this;
        }

        public UrlDescriptor build() {
            return new UrlDescriptor(this);
        }
    }

    public static final class OptionsInputBuilder {

        private final MetaDataType.OptionsMetaDataType type;
        private boolean selectionRequired;
        private boolean singleSelection;
        private final List<Object[]> options = new ArrayList<>();

        private OptionsInputBuilder(MetaDataType.OptionsMetaDataType type) {
            this.type = type;
        }

        public OptionsInputBuilder selectionRequired() {
            selectionRequired = true;
            return this;
        }

        public OptionsInputBuilder singleSelection() {
            singleSelection = true;
            return this;
        }

        /** The icon may be null. */
        public OptionsInputBuilder option(String key, String label, URL icon) {
            options.add(new Object[] {key, label, icon});
            return this;
        }

        public OptionsDescriptor build() {
            return new OptionsDescriptor(this);
        }
    }

    /**
     * A named start of a link, such as a document root: the key stands in the stored link for the
     * value.
     */
    public static final class UrlPrefix {

        private final String key;
        private final String value;
        private final String title;

        public UrlPrefix(String key, String value, String title) {
            this.key = key;
            this.value = value;
            this.title = title;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }
    }
}
