// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTExtensionDocument {

    long getID();

    String getUUID();

    String getProvider();

    void connectTo(MTSymbolHeader symbol);
}
