// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTNamedObject;

/**
 * The values a query selected, by result type (the entity interface, e.g. MTModel.class), plus the
 * context data the query was asked to store.
 */
public interface MTQueryResult {

    <T, S> List<S> getIDs(Class<T> type);

    <T> MTIterator<T> getCompleteIterator(Class<T> type);

    <T> MTIterator<T> getIterator(Class<T> type);

    <T> MTIterator<T> getHeaderIterator(Class<T> type);

    /** IDs of the context entities any result of the type was found in. */
    <T> List<Long> getAvailableContexts(Class<T> type, MTQuery.ResultContext contextType);

    /** IDs of the results of the type found in one context entity. */
    <T> List<Long> getContextIDs(Class<T> type, MTQuery.ResultContext contextType, long context);

    /** IDs of the context entities one result was found in. */
    <T> List<Long> getResultContexts(Class<T> type, MTQuery.ResultContext contextType, long resultID);

    /** The same for a document of a document source; the store's results must supply it. */
    default <T> List<Long> getResultContexts(Class<T> type, MTQuery.ResultContext contextType,
            Document.DocumentID resultID) {
        throw new UnsupportedOperationException("Result contexts of source documents");
    }

    /** The results of the type found in one context entity. */
    <T> MTIterator<T> getContextIterator(Class<T> type, MTQuery.ResultContext contextType, long context);

    /**
     * The results' identities as text: the UUIDs of named objects (read from their headers),
     * otherwise the IDs.
     */
    default <T> List<String> getStringIDs(Class<T> type) {
        if (MTNamedObject.class.isAssignableFrom(type)) {
            return getHeaderIterator(type).stream()
                    .map(value -> ((MTNamedObject) value).getUUID())
                    .collect(Collectors.toList());
        }
        return getIDs(type).stream().map(String::valueOf).collect(Collectors.toList());
    }
}
