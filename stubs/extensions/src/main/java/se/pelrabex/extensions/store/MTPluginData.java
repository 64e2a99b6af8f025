// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTPluginData {

    long getID();

    String getUUID();

    String getKey();

    String getProviderUUID();

    boolean isRoot();

    byte[] getBinaryContent();

    String getTextContent();

    void setBinaryContent(byte[] content);

    void setTextContent(String content);

    void remove() throws MTRemoteChangeException;

    void save() throws MTRemoteChangeException;
}
