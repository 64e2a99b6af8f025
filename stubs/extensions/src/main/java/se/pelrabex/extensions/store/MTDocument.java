// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.List;
import java.util.Optional;

import se.pelrabex.extensions.documents.Document;

public interface MTDocument extends MTDocumentHeader, MTHistoryEnabled {

    /** The repository document behind a document, if it is one. */
    static Optional<MTDocument> cast(Document doc) {
        return DocumentBridge.asMTDocument(doc);
    }

    boolean canUserWrite();

    boolean canUserWrite(MTUser user);

    MTDocument expand();

    String getTitle(MTLanguageHeader language);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    boolean isTranslated(MTLanguageHeader language);

    void setTranslated(MTLanguageHeader language, boolean translated);

    String getContent(MTLanguageHeader language);

    void setContent(String content);

    void setContent(MTLanguageHeader language, String content);

    String getContentSource();

    void setContentSource(String contentSource);

    void setIcon(URL icon);

    boolean isPrefixLocked();

    void setPrefixLocked(boolean locked);

    boolean isCopyOnPublish();

    void setCopyOnPublish(boolean copyOnPublish);

    boolean isShowInPanel();

    void setShowInPanel(boolean showInPanel);

    List<MTDocumentTypeHeader> getDocumentTypes();

    void addDocumentType(MTDocumentTypeHeader type);

    void removeDocumentType(MTDocumentTypeHeader type);

    List<MTModel> findModels();

    List<MTSymbol> findSymbols();

    MTUserHeader getOwner();

    void setOwner(MTUserHeader owner);

    MTGroupHeader getGroup();

    MTPermissions getPermissions();

    MTUserHeader getCreatedBy();

    MTUserHeader getLastModifiedBy();

    void save();
}
