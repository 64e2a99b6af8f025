// Stand-in for the host application's extension API (se.pelrabex.extensions.type).
package se.pelrabex.extensions.type;

import java.util.List;

public interface SymbolType extends Type {

    List<SymbolVariant> getVariants();

    SymbolType getGroupParent();
}
