// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTListHeader extends MTNamedObject {

    ResultType getResultType();

    /** What a list's script yields. */
    enum ResultType {
        MODEL, SYMBOL, DOCUMENT, ENTITY_PROPERTY, UNCOMPILABLE
    }
}
