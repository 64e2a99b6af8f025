// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Optional;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;

public final class DocumentBridge {

    /** The metadata type under which the repository's document source keeps the document itself. */
    private static final String SOURCE_TYPE = "mt.source";

    private DocumentBridge() {
    }

    /** The repository document behind a document of the repository's document source, if it is one. */
    public static Optional<MTDocument> asMTDocument(Document doc) {
        return doc.getMetaData(SOURCE_TYPE).map(MetaData::getData)
                .filter(MTDocument.class::isInstance).map(MTDocument.class::cast);
    }

    /** Where the content of a repository document comes from, e.g. "MANAGED", "FILE" or "URL". */
    public static String getContentSource(Document doc) {
        return asMTDocument(doc).map(MTDocument::getContentSource)
                .orElseThrow(() -> new IllegalArgumentException("Not a repository document"));
    }
}
