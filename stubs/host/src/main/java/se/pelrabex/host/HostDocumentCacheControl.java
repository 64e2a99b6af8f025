// Stand-in for the host application's document cache control (DocumentCacheControl): records which sources' documents
// are no longer valid, for the shell to reload.
package se.pelrabex.host;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;

public class HostDocumentCacheControl implements DocumentCacheControl {

    private final Map<DocumentSource, Set<String>> invalidated = new ConcurrentHashMap<>();
    private volatile int clearCount;

    /** The invalidated document IDs by source, since the caches were last cleared. */
    public Map<DocumentSource, Set<String>> getInvalidated() {
        return Map.copyOf(invalidated);
    }

    /** How often the caches have been cleared: a shell holding documents reloads when it changes. */
    public int getClearCount() {
        return clearCount;
    }

    @Override
    public void clearCaches() {
        invalidated.clear();
        clearCount++;
    }

    @Override
    public void invalidateDocuments(DocumentSource source, List<String> documentIDs) {
        invalidated.computeIfAbsent(source, s -> ConcurrentHashMap.newKeySet()).addAll(new HashSet<>(documentIDs));
    }
}
