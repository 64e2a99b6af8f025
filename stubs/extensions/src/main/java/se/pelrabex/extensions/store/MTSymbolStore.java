// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.type.SymbolVariant;

public interface MTSymbolStore {

    MTSymbol createSymbol(SymbolVariant type, String dataType, String attribute) throws MTAccessException;

    MTSymbol findSymbol(long symbolID);

    List<MTSymbolHeader> findSymbolHeaders(List<Long> idList);

    void batchLock(List<? extends MTSymbol> symbols) throws MTAccessException, MTRemoteChangeException;

    void addMTSymbolStoreListener(MTSymbolStoreListener listener);

    void removeMTSymbolStoreListener(MTSymbolStoreListener listener);
}
