// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.querybuilder).
package se.pelrabex.extensions.ui.querybuilder;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;

/** Creates query builders. */
public interface QueryBuilderFactory {

    /** The result types a query can have, each with the class the store's queries report. */
    enum QueryType {
        MODEL(MTModel.class),
        SYMBOL(MTSymbol.class),
        DOCUMENT(MTDocument.class),
        DOCUMENT_SOURCES(Document.class),
        DOCUMENT_TYPE(MTDocumentType.class),
        ATTRIBUTE_TYPE(MTAttributeType.class),
        COLOR_SCHEME(MTColorScheme.class),
        IMAGE(MTImage.class),
        LAYER_TYPE(MTLayerType.class),
        LIST(MTList.class),
        PUBLISH_PROFILE(MutablePublishProfile.class),
        TIMESTAMP(MTTimestamp.class),
        VARIABLE(MTVariable.class),
        USER(MTUser.class),
        SUBSCRIBER(MTSubscriber.class),
        ENTITY_PROPERTY(MTEntityProperty.class),
        PLUGIN_DATA(MTPluginData.class);

        private final Class<?> resultType;

        QueryType(Class<?> resultType) {
            this.resultType = resultType;
        }

        /** The query type of a result type, e.g. MODEL for MTModel.class. */
        public static QueryType valueOf(Class<?> resultType) {
            for (QueryType type : values()) {
                if (type.resultType.equals(resultType)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No query type for " + resultType);
        }
    }

    /** A builder for queries of all types. */
    QueryBuilder createBuilder();

    /** A builder for queries of the given types. */
    QueryBuilder createBuilder(QueryType... types);
}
