// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.selectors).
package se.pelrabex.extensions.ui.selectors;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/** Hands out the host's selectors for models and symbols of one type. */
public interface ContentSelectorFactory {

    SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean showAll);

    SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean showAll);
}
