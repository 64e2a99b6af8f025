// Stand-in for the host application's extension API (se.pelrabex.extensions.documents).
package se.pelrabex.extensions.documents;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A provider of documents. The members with defaults describe a source that offers nothing of that
 * kind: no creator, no filters, no metadata and no documents.
 */
public interface DocumentSource {

    String getID();

    URL getIcon();

    String getTitle();

    boolean isSettingsEditable();

    /** The callback receives the edited settings. */
    JComponent getEditorComponent(Consumer<String> callback, String current);

    void initialize(String settingsOrEmpty);

    void update(String settings);

    Optional<Saver> getSaver();

    default Optional<Creator> getCreator() {
        return Optional.empty();
    }

    /** Removes documents of this source, if it can. */
    default Optional<Remover> getRemover(Collection<Document> documents) {
        return Optional.empty();
    }

    default List<DocumentFilterType> getFilterTypes() {
        return List.of();
    }

    default List<MetaDataType<? extends MetaData<?>>> getMetaDataTypes() {
        return List.of();
    }

    /** Searches all documents of the source. */
    @SuppressWarnings("rawtypes")
    default List<String> getDocumentIDs(Collection<DocumentFilter> filters, MetaDataType orderBy,
            boolean ascendingOrder) {
        return getDocumentIDs(null, filters, orderBy, ascendingOrder);
    }

    /** A null search space means no restriction. */
    @SuppressWarnings("rawtypes")
    default List<String> getDocumentIDs(Collection<String> searchSpace, Collection<DocumentFilter> filters,
            MetaDataType orderBy, boolean ascendingOrder) {
        return List.of();
    }

    /** The documents with these IDs, with the metadata of the columns. */
    List<Document> getDocuments(List<String> ids, Collection<? extends MetaDataType<?>> columns);

    default Optional<DocumentFilter> getPatternFilter(String pattern, MTLanguage language,
            boolean exactMatch, boolean ignoreCase) {
        return Optional.empty();
    }

    /** Reports documents added, removed and changed in the source. */
    default void addDocumentSourceListener(DocumentSourceListener listener) {
    }

    default void removeDocumentSourceListener(DocumentSourceListener listener) {
    }

    interface Creator {

        Document create(String kindId);

        List<DocumentKind> getKinds();

        boolean save(Collection<Document> documents);
    }

    interface DocumentKind {

        String getId();

        String getTitle();

        URL getIcon();
    }

    /** Removes the documents and returns those that were removed. */
    @FunctionalInterface
    interface Remover {

        Collection<Document> remove(Collection<Document> documents);
    }

    @FunctionalInterface
    interface Saver {

        boolean save(Collection<Document> documents);
    }
}
