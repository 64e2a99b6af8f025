/*
 * Reads a list's script with the interpreter into editable filter sequences, lets editors add and
 * remove filters while listeners are told, and writes the model back as script text. The
 * constructor turns the script's postfix show list into infix text and collects each distinct
 * filter. Sequences are shared by name through the done map, so a sub-sequence that several parts
 * use is read once and stays one object. The show field keeps the infix text only when it contains
 * an and; any filter change clears it, and generateScript then joins the filter names with or.
 */
package se.pelrabex.mt.queries.lists;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.tpp2.generators.adapter.GeneratorAdapter;
import se.pelrabex.tpp2.interpreter.InterpretationException;
import se.pelrabex.tpp2.interpreter.TppInterpreter;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.ListScript;
import se.pelrabex.tpp2.interpreter.generation.RelationType;

/**
 * A list's script as the graphical editors see it: the action object and the filters, each a
 * Sequence of parts. generateScript writes it back in the form the interpreter reads.
 */
public class ListEditorModel {

    /** Stands for the model of a document list that the user has not chosen yet. */
    public static final String NEW_DOCUMENT_LIST_UUID = "00000000-0000-0000-0000-000000000000";

    /**
     * An attribute condition whose lower-cased value contains this UUID is read as CATEGORY; any
     * other attribute condition becomes STATUS.
     */
    private static final String CATEGORY_UUID = "bd896b28-e40f-48bb-af24-5228c9fc6a1c";

    private final MTStore store;
    private final MTList list;
    /**
     * Kept in the order in which the filters first appear in show; generateScript writes them in
     * this order.
     */
    private final List<Sequence> filters = new ArrayList<>();
    /**
     * A copy-on-write list lets a listener add or remove listeners while forEach is notifying
     * them.
     */
    private final List<ListEditorModelListener> listeners = new CopyOnWriteArrayList<>();
    private DataType actionObject;
    /** The script's own filter expression when it is not a plain "or" of the filters; dropped once filters change. */
    private String show;

    public ListEditorModel(MTStore store, AttributeHelper attributeHelper, MTList list) throws InterpretationException {
        this.store = store;
        this.list = list;
        TppInterpreter interpreter = new TppInterpreter(list.getScript());
        ListScript script = (ListScript) interpreter.interpret(new GeneratorAdapter());
        // Any error the interpreter reports becomes an InterpretationException carrying all the
        // error text.
        if (interpreter.hasErrors()) {
            throw new InterpretationException(interpreter.getErrorsAsString());
        }
        actionObject = script.actionObject;
        Map<String, Sequence> done = new HashMap<>();
        List<String> infix = new ArrayList<>();
        // Each and or or takes the last two operands, the right one first. For example, s1 s2 or
        // s3 and becomes ((s1 or s2) and s3).
        for (String name : script.show) {
            if (name.equals("and") || name.equals("or")) {
                String b = infix.remove(infix.size() - 1);
                infix.add("(" + infix.remove(infix.size() - 1) + " " + name + " " + b + ")");
            } else {
                infix.add(name);
                // A sequence that was already read, for example as a relation's sub-sequence, is
                // reused rather than read again.
                Sequence filter = done.containsKey(name) ? done.get(name) : read(script, name, done);
                // Sequence does not override equals, so contains compares objects; a name repeated
                // in show is added only once because done gives back the same object.
                if (!filters.contains(filter)) {
                    filters.add(filter);
                }
            }
        }
        // An expression made only of or operations is dropped, since generateScript rebuilds it
        // from the filter names; "s1 s2 or" leaves show null and is written back as (s1 or s2).
        if (script.show.contains("and")) {
            show = infix.get(0);
        }
    }

    /**
     * Parses the named sequence and its parts into a Sequence, reading each relation's
     * sub-sequence in turn.
     */
    private static Sequence read(ListScript script, String name, Map<String, Sequence> done) {
        ListScript.Sequence s = script.sequences.get(name);
        Sequence seq = new Sequence();
        seq.name = name;
        seq.startSymbol = s.start;
        // The sequence is registered before its parts are read, so a sub-sequence that leads back
        // to it resolves to this object and the recursion ends.
        done.put(name, seq);
        for (ListScript.Part p : s.parts) {
            // A part contained in a model targets MODEL and keeps that model's UUID.
            SequencePart part = p.containedIn != null ? new SequencePart(p.containedIn) : new SequencePart(p.target);
            if (!p.with.isEmpty()) {
                part.with = new With();
                part.with.and = p.and;
                for (ListScript.Condition c : p.with) {
                    // Other condition kinds must name a WithType constant once upper-cased;
                    // valueOf throws IllegalArgumentException for any other kind.
                    WithType type = c.kind.equals("attribute")
                            ? c.value.toLowerCase(Locale.ENGLISH).contains(CATEGORY_UUID) ? WithType.CATEGORY : WithType.STATUS
                            : WithType.valueOf(c.kind.toUpperCase(Locale.ENGLISH));
                    // Attribute values are wrapped, so X is stored as "[{X}]" and later written as
                    // "attribute[{X}]".
                    part.with.expressions.add(new AbstractMap.SimpleEntry<>(type, c.kind.equals("attribute") ? "[{" + c.value + "}]" : c.value));
                }
            }
            if (p.containing) {
                part.modelContainingSymbol = p.target;
            }
            // The relation's sub-sequence is read, or reused from done, when the part has a
            // relation.
            if (p.relation != null) {
                part.relationType = p.relation;
                part.relationForward = p.forward;
                part.subSequence = done.containsKey(p.sub) ? done.get(p.sub) : read(script, p.sub, done);
            }
            seq.parts.add(part);
        }
        return seq;
    }

    public MTList getList() {
        return list;
    }

    public MTStore getStore() {
        return store;
    }

    public List<Sequence> getFilters() {
        return filters;
    }

    public DataType getActionObject() {
        return actionObject;
    }

    public void setActionObject(DataType actionObject) {
        this.actionObject = actionObject;
    }

    public void addListEditorModelListener(ListEditorModelListener listener) {
        listeners.add(listener);
    }

    public void removeListEditorModelListener(ListEditorModelListener listener) {
        listeners.remove(listener);
    }

    /** Adds a filter selecting what previous selects, right after it. */
    public Sequence addFilter(Sequence previous) {
        // The new filter gets a name no sequence uses and one part that targets the first part's
        // target of previous, which must have at least one part.
        Sequence filter = new Sequence();
        filter.name = generateUniqueSequenceName();
        filter.parts.add(new SequencePart(previous.parts.get(0).targetSymbol));
        // If previous is not among the filters, indexOf gives -1 and the new filter goes first.
        filters.add(filters.indexOf(previous) + 1, filter);
        // The kept infix text would not name the new filter, so it is dropped.
        show = null;
        listeners.forEach(l -> l.filterAdded(filter, previous, true));
        return filter;
    }

    /** A list keeps at least one filter. */
    public void removeFilter(Sequence filter) {
        // Only the count is checked: with a single filter this throws even when the filter passed
        // is not in the list.
        if (filters.size() == 1) {
            throw new IllegalStateException("A list needs a filter");
        }
        filters.remove(filter);
        show = null;
        listeners.forEach(l -> l.filterRemoved(filter));
    }

    /** "s" and the lowest number that no filter or sub-sequence of this list has as its name. */
    public String generateUniqueSequenceName() {
        // Walks the filters and, through relation parts, their sub-sequences; a name that is
        // already in the set is not expanded again, which stops cycles.
        Set<String> names = new HashSet<>();
        List<Sequence> todo = new ArrayList<>(filters);
        while (!todo.isEmpty()) {
            Sequence s = todo.remove(0);
            if (names.add(s.name)) {
                s.parts.stream().filter(p -> p.subSequence != null).forEach(p -> todo.add(p.subSequence));
            }
        }
        // With s1 and s3 taken, the result is s2.
        int n = 1;
        while (names.contains("s" + n)) {
            n++;
        }
        return "s" + n;
    }

    public String generateScript() {
        StringBuilder sb = new StringBuilder("list {\n    actionobject is ");
        // A null or STATIC action object is written as static, MODEL_SELECTION as SELECTION@MODEL,
        // and any other as s@ followed by the constant name, such as s@MODEL.
        sb.append(actionObject == null || actionObject == DataType.STATIC ? "static"
                : actionObject == DataType.MODEL_SELECTION ? "SELECTION@MODEL" : "s@" + actionObject.name());
        List<String> names = new ArrayList<>();
        filters.forEach(f -> names.add(f.name));
        // With show null and filters s1 and s2, this writes "show all matching (s1 or s2);".
        sb.append(";\n    show all matching (").append(show != null ? show : String.join(" or ", names)).append(");\n");
        List<Sequence> todo = new ArrayList<>(filters);
        Set<String> written = new HashSet<>();
        for (int i = 0; i < todo.size(); i++) {
            Sequence s = todo.get(i);
            if (!written.add(s.name)) {
                continue;
            }
            sb.append("    filter ").append(s.name).append(" {\n        sequence ");
            // Only sequences that were read with a start symbol, or were given one, get a from
            // clause.
            if (s.startSymbol != null) {
                sb.append("from ").append(type(s.startSymbol)).append(' ');
            }
            sb.append("selecting ");
            for (int j = 0; j < s.parts.size(); j++) {
                SequencePart p = s.parts.get(j);
                sb.append(j == 0 ? "" : ",\n            ");
                // Contained-in-model wins over containing, which wins over relation; a part with
                // none of these selects "any" of its target type.
                if (p.documentContainedInModelUUID != null) {
                    sb.append("contained in model ").append(p.documentContainedInModelUUID);
                } else if (p.modelContainingSymbol != null) {
                    sb.append("containing any ").append(type(p.modelContainingSymbol)).append(with(p.with));
                } else if (p.relationType != null) {
                    // The relation's lower-cased name is followed by "to any" when forward and
                    // "from any" when not, then the target type, the conditions and "in" with the
                    // sub-sequence's name.
                    sb.append("related by ").append(p.relationType.name().toLowerCase(Locale.ENGLISH))
                            .append(p.relationForward ? " to any " : " from any ").append(type(p.targetSymbol))
                            .append(with(p.with)).append(" in ").append(p.subSequence.name);
                    todo.add(p.subSequence);
                } else {
                    sb.append("any ").append(type(p.targetSymbol)).append(with(p.with));
                }
            }
            sb.append("\n    }\n");
        }
        return sb.append("}\n").toString();
    }

    private static String type(DataType type) {
        // Script keywords are the lower-cased constant names, for example MODEL becomes model.
        return type.name().toLowerCase(Locale.ENGLISH);
    }

    /** Entries with a blank value are left out. */
    private static String with(With with) {
        // Builds a clause from the conditions with non-blank values: SPECIFIC abc and HABITAT x
        // joined by or give " with (specific abc or habitat x)".
        List<String> conditions = new ArrayList<>();
        if (with != null) {
            for (Map.Entry<WithType, String> e : with.expressions) {
                if (!e.getValue().isBlank()) {
                    WithType t = e.getKey();
                    conditions.add(t == WithType.CATEGORY || t == WithType.STATUS ? "attribute" + e.getValue()
                            : t.name().toLowerCase(Locale.ENGLISH) + " " + e.getValue());
                }
            }
        }
        // A null With leaves the list empty, so this returns "" before with.and would be read.
        return conditions.isEmpty() ? "" : " with (" + String.join(with.and ? " and " : " or ", conditions) + ")";
    }

    /** A filter, or the sub-sequence a relation leads to: what its first part selects, constrained by the others. */
    public static class Sequence {

        /**
         * Unique among the list's sequences and referenced by show and by relation parts.
         */
        private String name;
        /**
         * Null for filters made by addFilter, which then get no from clause.
         */
        private DataType startSymbol;
        /**
         * The first part selects; the later parts constrain it.
         */
        private final List<SequencePart> parts = new ArrayList<>();

        public List<SequencePart> getParts() {
            return parts;
        }

        public void setName(String name) {
            this.name = name;
        }

        /** The type of the symbol the sequence starts from. */
        public void setStartSymbol(DataType startSymbol) {
            this.startSymbol = startSymbol;
        }
    }

    /**
     * Selects its target symbol type with conditions; as a later part of a sequence it is a
     * relation to a sub-sequence, a symbol its model contains, or the model its document is in.
     */
    public static class SequencePart {

        private final DataType targetSymbol;
        private With with;
        private Sequence subSequence;
        private RelationType relationType;
        /**
         * True writes "to any", false writes "from any".
         */
        private boolean relationForward;
        private DataType modelContainingSymbol;
        /**
         * When set, generateScript writes only "contained in model" and this UUID for the part.
         */
        private String documentContainedInModelUUID;

        public SequencePart(DataType targetSymbol) {
            this.targetSymbol = targetSymbol;
        }

        /** The part "contained in the model with this UUID". */
        public SequencePart(String modelUUID) {
            // A part contained in a model always targets MODEL.
            this(DataType.MODEL);
            documentContainedInModelUUID = modelUUID;
        }

        /** Copies the target and the conditions. */
        public SequencePart(SequencePart part) {
            // Only the target and the conditions are copied; relation, sub-sequence, containing
            // symbol and model UUID are not.
            this(part.targetSymbol);
            if (part.with != null) {
                with = new With();
                with.and = part.with.and;
                // Each entry is copied, so replacing a value in the copy leaves the original part
                // as it was.
                part.with.expressions.forEach(e -> with.expressions.add(new AbstractMap.SimpleEntry<>(e)));
            }
        }

        public DataType getTargetSymbol() {
            return targetSymbol;
        }

        public With getSymbolWithExpression() {
            return with;
        }

        public void setSymbolWithExpression(With with) {
            this.with = with;
        }

        public Sequence getSubSequence() {
            return subSequence;
        }

        public void setSubSequence(Sequence subSequence) {
            this.subSequence = subSequence;
        }

        public RelationType getRelationType() {
            return relationType;
        }

        public void setRelationType(RelationType relationType) {
            this.relationType = relationType;
        }

        public void setRelationForward(boolean relationForward) {
            this.relationForward = relationForward;
        }

        public void setModelContainingSymbol(DataType modelContainingSymbol) {
            this.modelContainingSymbol = modelContainingSymbol;
        }

        public boolean hasModelContainingSymbol() {
            return modelContainingSymbol != null;
        }

        public String getDocumentContainedInModelUUID() {
            return documentContainedInModelUUID;
        }

        public void setDocumentContainedInModelUUID(String documentContainedInModelUUID) {
            this.documentContainedInModelUUID = documentContainedInModelUUID;
        }
    }

    /** Conditions of a part, all of which (and) or one of which (or) must hold. */
    public static class With {

        private List<Map.Entry<WithType, String>> expressions = new ArrayList<>();
        /**
         * Conditions are joined with and unless set otherwise.
         */
        private boolean and = true;

        public List<Map.Entry<WithType, String>> getExpressions() {
            return expressions;
        }

        public void setExpressions(List<Map.Entry<WithType, String>> expressions) {
            this.expressions = expressions;
        }

        public boolean isAnd() {
            return and;
        }

        public boolean isOr() {
            return !and;
        }

        public void setAnd(boolean and) {
            this.and = and;
        }
    }

    /**
     * SPECIFIC: a symbol's or model's UUID; HABITAT: a model type ID; DOCUMENTTYPE: a document
     * type's UUID (or old numeric ID); CATEGORY, STATUS: "[{" attribute expression "}]".
     */
    public enum WithType {
        SPECIFIC, HABITAT, DOCUMENTTYPE, CATEGORY, STATUS
    }
}
