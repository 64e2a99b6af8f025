// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTStatus extends MTStatusHeader, MTHistoryEnabled {

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    void remove() throws MTAccessException;

    void save() throws MTAccessException;
}
