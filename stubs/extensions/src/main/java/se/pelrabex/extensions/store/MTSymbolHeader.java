// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public interface MTSymbolHeader extends MTNamedObject {

    String getTypeID();

    SymbolType getType();

    SymbolVariant getVariant();

    String getTitle(MTLanguageHeader language);

    String getRawTitle(MTLanguageHeader language);

    /** Restores a removed symbol; only the store's removed symbols can. */
    default Long restore() {
        throw new UnsupportedOperationException("Not a removed symbol");
    }
}
