// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTDocumentTypeHeader extends MTNamedObject {

    String getTitle(MTLanguageHeader language);

    void remove() throws MTAccessException;
}
