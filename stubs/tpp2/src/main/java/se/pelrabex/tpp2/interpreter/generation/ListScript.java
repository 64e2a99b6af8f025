// Stand-in for the list-script interpreter's syntax tree: a checked list script as generators receive it.
package se.pelrabex.tpp2.interpreter.generation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list: its action object, the filter expression it shows (postfix: filter names and the
 * operators "and"/"or") and its named sequences (filters and the sub-sequences their relations
 * lead to).
 */
public final class ListScript {

    public DataType actionObject = DataType.STATIC;
    public final List<String> show = new ArrayList<>();
    public final Map<String, Sequence> sequences = new LinkedHashMap<>();

    /** parts[0] selects; each later part is a constraint on what it selected. */
    public static final class Sequence {
        public final String name;
        public final int line;
        public DataType start;
        public final List<Part> parts = new ArrayList<>();

        public Sequence(String name, int line) {
            this.name = name;
            this.line = line;
        }
    }

    /**
     * "any T": entities of type T meeting the conditions. As a constraint: "related by R to/from
     * any T in S" (an R edge to or from such an entity that the sequence S also gives),
     * "containing any T" (a model holding such a symbol), "contained in model U" (a document of a
     * symbol in the model with UUID U).
     */
    public static final class Part {
        public DataType target;
        public final List<Condition> with = new ArrayList<>();
        public boolean and = true;
        public RelationType relation;
        public boolean forward;
        public String sub;
        public boolean containing;
        public String containedIn;
    }

    /**
     * kind is specific (a UUID), habitat (a model type ID), documenttype (a UUID or a numeric ID)
     * or attribute (value: the postfix expression as written, tokens: its parsed form, each a
     * literal "'text", an attribute "$typeUUID", a number, or an operator).
     */
    public static final class Condition {
        public final String kind;
        public final String value;
        public final List<String> tokens;

        public Condition(String kind, String value, List<String> tokens) {
            this.kind = kind;
            this.value = value;
            this.tokens = tokens;
        }
    }
}
