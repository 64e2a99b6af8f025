package se.pelrabex.mt.store.types;

/**
 * The type of a symbol the current user may not read: the store checks for the ID "UNREADABLE" and
 * shows such symbols without their content.
 */
public class UnreadableSymbolType extends UnknownSymbolType {

    public UnreadableSymbolType() {
        super("UNREADABLE");
    }

    @Override
    public String getName() {
        return "Unreadable symbol";
    }
}
