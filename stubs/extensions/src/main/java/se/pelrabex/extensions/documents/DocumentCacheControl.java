// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.util.List;

/** The host's cache of loaded documents. */
public interface DocumentCacheControl {

    void clearCaches();

    void invalidateDocuments(DocumentSource source, List<String> documentIDs);
}
