// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;

public interface MTDocumentStore {

    List<MTDocumentHeader> findDocumentHeaders(List<Long> idList) throws MTAccessException;

    MTDocument findDocument(long documentID) throws MTAccessException;

    List<MTDocument> findDocuments(List<Long> idList) throws MTAccessException;

    List<MTDocumentHeader> findDocumentsWithContent(MTRepository repo, MTLanguage lang, String content, int max)
            throws MTAccessException;

    List<MTDocumentTypeHeader> findDocumentTypeHeaders(List<Long> idList) throws MTAccessException;

    List<MTDocumentType> findDocumentTypes(List<Long> idList) throws MTAccessException;

    List<List<MTDocumentHeader>> findDuplicateDocumentHeaders(List<Long> idList) throws MTAccessException;
}
