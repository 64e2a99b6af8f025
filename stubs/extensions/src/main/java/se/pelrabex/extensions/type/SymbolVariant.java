// Stand-in for the host application's extension API (se.pelrabex.extensions.type).
package se.pelrabex.extensions.type;

import java.awt.Dimension;

/** One look of a symbol type. */
public interface SymbolVariant extends Type {

    SymbolType getType();

    Dimension getDefaultSize();

    boolean isDefaultSizeEditable();
}
