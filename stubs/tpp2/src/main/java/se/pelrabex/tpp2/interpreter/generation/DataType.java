// Stand-in for the list-script interpreter's DataType: what a list part selects, or a list's action object.
package se.pelrabex.tpp2.interpreter.generation;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per name, so instances compare with ==. A symbol type's name is its type ID in
 * upper case (e.g. PROCESS); models, documents and the action objects "static" and "selection of
 * a model" have their own kinds.
 */
public final class DataType {

    private static final Map<String, DataType> SYMBOL_TYPES = new ConcurrentHashMap<>();

    public static final DataType STATIC = new DataType("STATIC", 'x');
    public static final DataType MODEL_SELECTION = new DataType("MODEL_SELECTION", 'x');
    public static final DataType MODEL = new DataType("MODEL", 'm');
    public static final DataType DOCUMENT = new DataType("DOCUMENT", 'd');
    public static final DataType PROCESS = fromString("s@", "PROCESS");

    private final String name;
    private final char kind;

    private DataType(String name, char kind) {
        this.name = name;
        this.kind = kind;
    }

    /** Prefix "s@" names a symbol type; "s@selection@model" is MODEL_SELECTION. */
    public static DataType fromString(String prefix, String id) {
        if (!"s@".equals(prefix)) {
            throw new IllegalArgumentException("Unknown data type prefix: " + prefix);
        }
        if (id.equalsIgnoreCase("selection@model")) {
            return MODEL_SELECTION;
        }
        return SYMBOL_TYPES.computeIfAbsent(id.toUpperCase(Locale.ENGLISH), n -> new DataType(n, 's'));
    }

    public String name() {
        return name;
    }

    public boolean isModel() {
        return kind == 'm';
    }

    public boolean isSymbol() {
        return kind == 's';
    }

    public boolean isDocument() {
        return kind == 'd';
    }

    @Override
    public String toString() {
        return name;
    }
}
