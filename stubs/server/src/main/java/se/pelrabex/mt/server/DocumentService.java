// Stand-in for the repository server's document service: documents, document types, extension documents.
package se.pelrabex.mt.server;

import java.util.List;

public interface DocumentService {

    List<ValueMap> getDocumentHeaders(List<Long> ids);

    List<ValueMap> getDocuments(List<Long> ids);

    ValueMap getDocumentByUUID(long repositoryID, String uuid);

    /** Documents whose title in the language or whose address contains the text, at most max. */
    List<ValueMap> getDocumentsWithContent(long repositoryID, long languageID, String content, int max);

    /** Groups of documents with the same address. */
    List<List<ValueMap>> getAllDuplicateDocuments(long repositoryID, long languageID);

    List<List<ValueMap>> getDuplicateDocuments(long repositoryID, long languageID, List<Long> ids);

    List<ValueMap> getDocumentTypeHeaders(List<Long> ids);

    List<ValueMap> getDocumentTypes(List<Long> ids);

    Long saveDocumentType(ValueMap type);

    /** Saves a document ("ExternalDocEntity"). */
    Long saveExternalDocument(ValueMap document);

    /** Removes the documents and their links from symbols. */
    void removeDocuments(List<Long> ids);

    void removeDocumentTypes(long repositoryID, List<Long> ids);

    List<ValueMap> getExtensionDocuments(List<Long> ids);

    Long saveExtensionDocument(ValueMap document);

    void removeExtensionDocuments(List<Long> ids);
}
