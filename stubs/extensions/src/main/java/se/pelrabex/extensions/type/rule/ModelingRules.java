// Stand-in for the host application's extension API (se.pelrabex.extensions.type.rule).
package se.pelrabex.extensions.type.rule;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/** Rules of the models of the types it applies to. */
public interface ModelingRules {

    boolean applyTo(ModelType modelType);

    /** May the vertex's symbol take the variant? */
    Result acceptTypeChange(SymbolVariant variant, MTCompleteVertex vertex);

    /** May the model take the type? */
    Result acceptTypeChange(MTModelHeader model, ModelType type);

    interface Result {

        boolean isOk();
    }
}
