// Stand-in for the list-script library's SqlScriptResult: evaluates a checked list script with SQL read through a DatabaseReader.
package se.pelrabex.tpp2.generators.sql;

import com.truemesh.squiggle.SelectQuery;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import se.pelrabex.tpp2.interpreter.generation.ListScript;
import se.pelrabex.tpp2.interpreter.generation.ListScript.Condition;
import se.pelrabex.tpp2.interpreter.generation.ListScript.Part;
import se.pelrabex.tpp2.interpreter.generation.ListScript.Sequence;

/**
 * Every query has one table reference and one condition per line, at most one snapshot_model
 * reference (sm0) joined to a vertex (vl0) or model (m0) reference, and the workspace condition
 * last, so that a reader can rewrite it line by line. Symbols count as in the workspace through
 * their vertices in its models; documents are the repository's. The queries give ID sets or
 * pairs, which are combined here. In a list whose action object is a symbol type, the end of each
 * chain (a sub-sequence of a single part, or the symbol a model contains) is the clicked symbol:
 * the results are then given per clicked symbol ID, and under the key null for other symbols.
 */
public class SqlScriptResult {

    /** Results without a clicked symbol (base), and per clicked symbol where they differ. */
    private record Value(Set<Long> base, Map<Long, Set<Long>> anchored) {

        Value map(UnaryOperator<Set<Long>> f) {
            Map<Long, Set<Long>> m = new HashMap<>();
            anchored.forEach((k, v) -> m.put(k, f.apply(v)));
            return new Value(f.apply(base), m);
        }

        Value combine(Value o, boolean and) {
            Set<Long> keys = new HashSet<>(anchored.keySet());
            keys.addAll(o.anchored.keySet());
            Map<Long, Set<Long>> m = new HashMap<>();
            for (Long k : keys) {
                m.put(k, join(anchored.getOrDefault(k, base), o.anchored.getOrDefault(k, o.base), and));
            }
            return new Value(join(base, o.base, and), m);
        }

        static Set<Long> join(Set<Long> a, Set<Long> b, boolean and) {
            Set<Long> r = new HashSet<>(a);
            if (and) {
                r.retainAll(b);
            } else {
                r.addAll(b);
            }
            return r;
        }
    }

    private final ListScript script;
    private final Map<String, Object> cache = new HashMap<>();
    private String repository;
    private String workspace;
    private DatabaseReader<Long> reader;

    SqlScriptResult(ListScript script) {
        this.script = script;
    }

    public void prepareForBatch(String repositoryID, String workspaceID) {
        repository = Long.toString(Long.parseLong(repositoryID));
        workspace = Long.toString(Long.parseLong(workspaceID));
    }

    /** Result IDs per clicked symbol ID; the key null holds the result for any other symbol. */
    public Map<Long, Collection<Long>> evaluateAsBatch(DatabaseReader<Long> reader) {
        this.reader = reader;
        cache.clear();
        try {
            Deque<Value> stack = new ArrayDeque<>();
            for (String name : script.show) {
                if (name.equals("and") || name.equals("or")) {
                    Value b = stack.pop();
                    stack.push(stack.pop().combine(b, name.equals("and")));
                } else {
                    stack.push(sequence(script.sequences.get(name), true));
                }
            }
            Value v = stack.pop();
            Map<Long, Collection<Long>> result = new HashMap<>(v.anchored());
            result.put(null, v.base());
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("Reading the list's results failed: " + ex.getMessage(), ex);
        }
    }

    private Value sequence(Sequence seq, boolean root) throws Exception {
        Part head = seq.parts.get(0);
        Set<Long> selected = ids(select(head, head.target.isModel() ? "m0.model_id" : head.target.isDocument() ? "d0.id" : "s0.id"));
        boolean relational = script.actionObject.isSymbol();
        if (!root && relational && seq.parts.size() == 1) {
            return self(selected);
        }
        Value v = new Value(selected, Map.of());
        for (Part p : seq.parts.subList(1, seq.parts.size())) {
            Value c;
            if (p.relation != null) {
                Set<Long> related = ids(select(p, "s0.id"));
                Map<Long, Set<Long>> back = pairs(edges(p));
                c = sequence(script.sequences.get(p.sub), false).map(s -> preimage(Value.join(s, related, true), back));
            } else if (p.containing) {
                Map<Long, Set<Long>> back = pairs(select(p, "vl0.fk_model", "s0.id"));
                c = (relational ? self(back.keySet()) : new Value(back.keySet(), Map.of())).map(s -> preimage(s, back));
            } else {
                c = new Value(ids(documentsIn(p.containedIn)), Map.of());
            }
            v = v.combine(c, true);
        }
        return v;
    }

    /** Each ID as the result for itself as the clicked symbol. */
    private static Value self(Collection<Long> ids) {
        Map<Long, Set<Long>> m = new HashMap<>();
        ids.forEach(id -> m.put(id, Set.of(id)));
        return new Value(Set.of(), m);
    }

    /** The IDs paired with one of the targets. */
    private static Set<Long> preimage(Set<Long> targets, Map<Long, Set<Long>> back) {
        Set<Long> r = new HashSet<>();
        targets.forEach(t -> r.addAll(back.getOrDefault(t, Set.of())));
        return r;
    }

    @SuppressWarnings("unchecked")
    private Set<Long> ids(SelectQuery q) throws Exception {
        Object hit = cache.get(q.toString());
        if (hit == null) {
            hit = new HashSet<>(reader.read(q));
            cache.put(q.toString(), hit);
        }
        return (Set<Long>) hit;
    }

    /** The query's second column to the first column's values. */
    @SuppressWarnings("unchecked")
    private Map<Long, Set<Long>> pairs(SelectQuery q) throws Exception {
        Object hit = cache.get(q.toString());
        if (hit == null) {
            Map<Long, Set<Long>> m = new HashMap<>();
            for (Long[] row : reader.readMulticolum(q, 2).getRows()) {
                m.computeIfAbsent(row[1], k -> new HashSet<>()).add(row[0]);
            }
            cache.put(q.toString(), hit = m);
        }
        return (Map<Long, Set<Long>>) hit;
    }

    /** The entities of the part's type that meet its conditions. */
    private SelectQuery select(Part p, String... columns) {
        SelectQuery q = new SelectQuery();
        for (String c : columns) {
            q.addColumn(c);
        }
        if (p.target.isDocument()) {
            return conditions(q.addTable("document", "d0").addCriteria("d0.fk_repository = " + repository), p, "d0", null);
        } else if (p.target.isModel()) {
            q.addTable("model", "m0").addTable("snapshot_model", "sm0")
                    .addCriteria("sm0.fk_model = m0.model_id").addCriteria("m0.fk_repository = " + repository);
            return workspace(conditions(q, p, "m0", "fk_model = m0.model_id"));
        }
        boolean habitat = p.with.stream().anyMatch(c -> c.kind.equals("habitat"));
        q.addTable("symbol", "s0").addTable("vertex", "vl0");
        if (habitat) {
            q.addTable("model", "m1");
        }
        q.addTable("snapshot_model", "sm0").addCriteria("vl0.fk_symbol = s0.id").addCriteria("sm0.fk_model = vl0.fk_model");
        if (habitat) {
            q.addCriteria("m1.model_id = vl0.fk_model");
        }
        q.addCriteria("s0.fk_repository = " + repository).addCriteria("UPPER(s0.symbol_type) = " + literal(p.target.name()));
        return workspace(conditions(q, p, "s0", "fk_symbol = s0.id"));
    }

    /** Pairs of the part's owner and the symbol its relation leads to. */
    private SelectQuery edges(Part p) {
        String from = "e0.fk_from_symbol";
        String to = "e0.fk_to_symbol";
        return workspace(new SelectQuery().addColumn(p.forward ? from : to).addColumn(p.forward ? to : from)
                .addTable("edge", "e0").addTable("model", "m0").addTable("snapshot_model", "sm0")
                .addCriteria("e0.fk_model = m0.model_id").addCriteria("sm0.fk_model = m0.model_id")
                .addCriteria("m0.fk_repository = " + repository)
                .addCriteria("UPPER(e0.edge_type) = " + literal(p.relation.name())));
    }

    /** Documents of the symbols in the model with that UUID. */
    private SelectQuery documentsIn(String modelUUID) {
        return workspace(new SelectQuery().addColumn("sd0.fk_document")
                .addTable("symbol_document", "sd0").addTable("vertex", "vl0").addTable("model", "m0")
                .addTable("snapshot_model", "sm0").addCriteria("vl0.fk_symbol = sd0.fk_symbol")
                .addCriteria("vl0.fk_model = m0.model_id").addCriteria("sm0.fk_model = m0.model_id")
                .addCriteria("m0.uuid = " + literal(modelUUID)));
    }

    private SelectQuery workspace(SelectQuery q) {
        return q.addCriteria("sm0.fk_snapshot = " + workspace);
    }

    private static SelectQuery conditions(SelectQuery q, Part p, String alias, String owner) {
        if (p.with.isEmpty()) {
            return q;
        }
        List<String> sql = new ArrayList<>();
        for (Condition c : p.with) {
            sql.add(condition(c, alias, owner));
        }
        return q.addCriteria("(" + String.join(p.and ? " AND " : " OR ", sql) + ")");
    }

    private static String condition(Condition c, String alias, String owner) {
        if (c.kind.equals("specific")) {
            return alias + ".uuid = " + literal(c.value);
        } else if (c.kind.equals("habitat")) {
            return "UPPER(" + (alias.equals("s0") ? "m1" : alias) + ".model_type) = " + literal(c.value.toUpperCase(Locale.ENGLISH));
        } else if (c.kind.equals("documenttype")) {
            String type = c.value.chars().allMatch(Character::isDigit) ? "dt.id = " + c.value : "dt.uuid = " + literal(c.value);
            return alias.equals("d0") ? "EXISTS (SELECT 1 FROM document_type dt WHERE dt.id = d0.fk_document_type AND " + type + ")"
                    : "EXISTS (SELECT 1 FROM symbol_document sd, document d, document_type dt WHERE sd.fk_symbol = s0.id"
                    + " AND d.id = sd.fk_document AND dt.id = d.fk_document_type AND " + type + ")";
        }
        return attribute(c.tokens, owner);
    }

    /** An attribute value is a text, in any language, of the entity's attribute of that type. */
    private static String attribute(List<String> tokens, String owner) {
        Deque<String> stack = new ArrayDeque<>();
        for (String t : tokens) {
            char k = t.charAt(0);
            if (k == '\'') {
                stack.push(literal(t.substring(1)));
            } else if (k == '$' || Character.isDigit(k)) {
                stack.push(t);
            } else if (t.equals("!")) {
                stack.push("NOT (" + stack.pop() + ")");
            } else {
                String b = stack.pop();
                String a = stack.pop();
                if (t.equals("&") || t.equals("|")) {
                    stack.push("(" + a + (t.equals("&") ? " AND " : " OR ") + b + ")");
                    continue;
                }
                String attr = a.startsWith("$") ? a : b.startsWith("$") ? b : null;
                String l = a.startsWith("$") ? "ald.title" : a;
                String r = b.startsWith("$") ? "ald.title" : b;
                String cmp = t.equals("~") ? "POSITION(LOWER(" + l + "), LOWER(" + r + ")) > 0" : l + " " + (t.equals("!=") ? "<>" : t) + " " + r;
                stack.push(attr == null ? cmp : "EXISTS (SELECT 1 FROM description ad, description_type adt, language_description ald"
                        + " WHERE ad." + owner + " AND adt.id = ad.fk_description_type AND adt.uuid = " + literal(attr.substring(1))
                        + " AND ald.fk_description = ad.id AND " + cmp + ")");
            }
        }
        return stack.pop();
    }

    private static String literal(String s) {
        return "'" + s.replace("'", "''") + "'";
    }
}
