// Stand-in for the product's list-script interpreter: reads and checks a list script, then hands it to a generator.
package se.pelrabex.tpp2.interpreter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.ListScript;
import se.pelrabex.tpp2.interpreter.generation.ListScript.Condition;
import se.pelrabex.tpp2.interpreter.generation.ListScript.Part;
import se.pelrabex.tpp2.interpreter.generation.ListScript.Sequence;
import se.pelrabex.tpp2.interpreter.generation.RelationType;

/**
 * The language (keywords ignore case, "//" starts a comment):
 * <pre>
 * list      = "list" "{" { "actionobject" "is" ("static" | "SELECTION@MODEL" | "s@" SYMBOLTYPE) ";"
 *             | "show" "all" "matching" "(" names ")" ";" | "filter" NAME "{" sequence "}" } "}"
 * names     = NAME, "and", "or" and parentheses; "and" binds first
 * sequence  = "sequence" ["from" type] "selecting" part {"," part}
 * part      = "any" type [with]
 *           | "related" "by" RELATION ("to" | "from") "any" type [with] "in" NAME
 *           | "containing" "any" type [with]
 *           | "contained" "in" "model" UUID
 * type      = "model" | "document" | SYMBOLTYPE
 * with      = "with" "(" condition {("and" | "or") condition} ")"
 * condition = "specific" UUID | "habitat" MODELTYPE | "documenttype" UUID-or-ID | "attribute[{" postfix "}]"
 * </pre>
 * In "attribute[{...}]" a backslash escapes the next character. The postfix expression takes
 * literals [..], numbers, attribute values $typeUUID and the operators ~ (the second contains
 * the first) = != &lt; &gt; &lt;= &gt;= &amp; | !. Errors are collected, not thrown.
 */
public class TppInterpreter {

    /** kind: w word, p punctuation, a attribute expression, e end. */
    private record Token(String text, char kind, int line) {
    }

    private static final String WORD_CHARS = "_.@-";
    private static final List<String> OPERATORS = List.of("!=", "<=", ">=", "~", "=", "<", ">", "&", "|", "!");
    private static final Map<Character, List<String>> CONDITIONS = Map.of(
            's', List.of("specific", "habitat", "documenttype", "attribute"),
            'm', List.of("specific", "habitat", "attribute"),
            'd', List.of("specific", "documenttype"));

    private final String source;
    private final List<String> errors = new ArrayList<>();
    private List<Token> tokens;
    private int pos;
    private ListScript script;

    public TppInterpreter(String script) {
        this.source = script == null ? "" : script;
    }

    /** Returns what the generator makes of the script, or null when the script has errors. */
    public Object interpret(Generator generator) {
        if (script == null && errors.isEmpty()) {
            try {
                script = parse();
                check(script);
            } catch (InterpretationException ex) {
                errors.add(ex.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            return null;
        }
        try {
            return generator.generate(script);
        } catch (InterpretationException ex) {
            errors.add(ex.getMessage());
            return null;
        }
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public String getErrorsAsString() {
        return String.join("\n", errors);
    }

    private static InterpretationException error(int line, String message) {
        return new InterpretationException("line " + line + ": " + message);
    }

    private static boolean wordChar(char c) {
        return Character.isLetterOrDigit(c) || WORD_CHARS.indexOf(c) >= 0;
    }

    private List<Token> tokenize() throws InterpretationException {
        List<Token> list = new ArrayList<>();
        int line = 1;
        int i = 0;
        int n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (source.startsWith("//", i)) {
                while (i < n && source.charAt(i) != '\n') {
                    i++;
                }
            } else if (wordChar(c)) {
                int start = i;
                while (i < n && wordChar(source.charAt(i))) {
                    i++;
                }
                String word = source.substring(start, i);
                if (word.equalsIgnoreCase("attribute") && source.startsWith("[{", i)) {
                    int begin = i += 2;
                    int first = line;
                    while (i < n && !source.startsWith("}]", i)) {
                        i += source.charAt(i) == '\\' ? 1 : 0;
                        line += i < n && source.charAt(i) == '\n' ? 1 : 0;
                        i++;
                    }
                    if (i >= n) {
                        throw error(first, "attribute[{ without }]");
                    }
                    list.add(new Token(source.substring(begin, i), 'a', first));
                    i += 2;
                } else {
                    list.add(new Token(word, 'w', line));
                }
            } else if ("{}();,".indexOf(c) >= 0) {
                list.add(new Token(String.valueOf(c), 'p', line));
                i++;
            } else {
                throw error(line, "unexpected '" + c + "'");
            }
        }
        list.add(new Token("the end of the script", 'e', line));
        return list;
    }

    private int line() {
        return tokens.get(Math.max(0, pos - 1)).line();
    }

    private boolean accept(String text) {
        Token t = tokens.get(pos);
        if ((t.kind() == 'w' || t.kind() == 'p') && t.text().equalsIgnoreCase(text)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String text) throws InterpretationException {
        if (!accept(text)) {
            throw unexpected("'" + text + "'");
        }
    }

    private String word(String what) throws InterpretationException {
        Token t = tokens.get(pos);
        if (t.kind() != 'w') {
            throw unexpected(what);
        }
        pos++;
        return t.text();
    }

    private InterpretationException unexpected(String what) {
        Token t = tokens.get(pos);
        return error(t.line(), what + " expected but found " + (t.kind() == 'e' ? t.text() : "'" + t.text() + "'"));
    }

    private ListScript parse() throws InterpretationException {
        tokens = tokenize();
        pos = 0;
        ListScript s = new ListScript();
        expect("list");
        expect("{");
        while (!accept("}")) {
            if (accept("actionobject")) {
                expect("is");
                s.actionObject = actionObject(word("an action object"));
            } else if (accept("show")) {
                expect("all");
                expect("matching");
                expect("(");
                if (!s.show.isEmpty()) {
                    throw error(line(), "a second show statement");
                }
                names(s.show);
                expect(")");
            } else if (accept("filter")) {
                int line = line();
                String name = word("a filter name");
                if (s.sequences.containsKey(name)) {
                    throw error(line, "a second filter '" + name + "'");
                }
                expect("{");
                s.sequences.put(name, sequence(name, line));
                expect("}");
                continue;
            } else {
                throw unexpected("'actionobject', 'show', 'filter' or '}'");
            }
            expect(";");
        }
        if (tokens.get(pos).kind() != 'e') {
            throw unexpected("the end of the script");
        }
        return s;
    }

    private DataType actionObject(String w) throws InterpretationException {
        if (w.equalsIgnoreCase("static")) {
            return DataType.STATIC;
        } else if (w.equalsIgnoreCase("selection@model")) {
            return DataType.MODEL_SELECTION;
        } else if (w.length() > 2 && w.regionMatches(true, 0, "s@", 0, 2)) {
            return DataType.fromString("s@", w.substring(2));
        }
        throw error(line(), "unknown action object '" + w + "'");
    }

    /** Appends the filter expression in postfix order. */
    private void names(List<String> out) throws InterpretationException {
        factors(out);
        while (accept("or")) {
            factors(out);
            out.add("or");
        }
    }

    private void factors(List<String> out) throws InterpretationException {
        factor(out);
        while (accept("and")) {
            factor(out);
            out.add("and");
        }
    }

    private void factor(List<String> out) throws InterpretationException {
        if (accept("(")) {
            names(out);
            expect(")");
        } else {
            out.add(word("a filter name"));
        }
    }

    private Sequence sequence(String name, int line) throws InterpretationException {
        Sequence seq = new Sequence(name, line);
        expect("sequence");
        if (accept("from")) {
            seq.start = type(word("a type"));
        }
        expect("selecting");
        do {
            seq.parts.add(part());
        } while (accept(","));
        return seq;
    }

    private Part part() throws InterpretationException {
        Part p = new Part();
        if (accept("contained")) {
            expect("in");
            expect("model");
            p.target = DataType.MODEL;
            p.containedIn = word("a model UUID");
            return p;
        }
        if (accept("related")) {
            expect("by");
            String relation = word("a relation type");
            try {
                p.relation = RelationType.valueOf(relation.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException ex) {
                throw error(line(), "unknown relation type '" + relation + "'");
            }
            p.forward = accept("to");
            if (!p.forward && !accept("from")) {
                throw unexpected("'to' or 'from'");
            }
        } else {
            p.containing = accept("containing");
        }
        expect("any");
        p.target = type(word("a type"));
        if (accept("with")) {
            expect("(");
            condition(p);
            String joiner = null;
            while (!accept(")")) {
                String op = word("'and', 'or' or ')'").toLowerCase(Locale.ENGLISH);
                if (!op.equals("and") && !op.equals("or") || joiner != null && !joiner.equals(op)) {
                    throw error(line(), "conditions are joined all by 'and' or all by 'or', not by '" + op + "'");
                }
                joiner = op;
                condition(p);
            }
            p.and = !"or".equals(joiner);
        }
        if (p.relation != null) {
            expect("in");
            p.sub = word("a sequence name");
        }
        return p;
    }

    private DataType type(String w) throws InterpretationException {
        if (w.equalsIgnoreCase("model")) {
            return DataType.MODEL;
        } else if (w.equalsIgnoreCase("document")) {
            return DataType.DOCUMENT;
        }
        DataType t = DataType.fromString("s@", w);
        if (!t.isSymbol()) {
            throw error(line(), "'" + w + "' is not a type");
        }
        return t;
    }

    private void condition(Part p) throws InterpretationException {
        Token t = tokens.get(pos);
        if (t.kind() == 'a') {
            pos++;
            p.with.add(new Condition("attribute", t.text(), postfix(t.text(), t.line())));
            return;
        }
        String kind = word("a condition").toLowerCase(Locale.ENGLISH);
        if (!CONDITIONS.get('s').contains(kind)) {
            throw error(t.line(), "unknown condition '" + t.text() + "'");
        }
        p.with.add(new Condition(kind, word("a value"), null));
    }

    /** Checks that the expression gives one truth value; returns its tokens (see Condition). */
    private static List<String> postfix(String raw, int line) throws InterpretationException {
        List<String> out = new ArrayList<>();
        Deque<Character> types = new ArrayDeque<>(); // b truth value, v value, a attribute value
        int i = 0;
        int n = raw.length();
        while (i < n) {
            char c = raw.charAt(i);
            int start = i;
            if (Character.isWhitespace(c) || c == '(' || c == ')') {
                i++;
            } else if (c == '[') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < n && raw.charAt(i) != ']'; i++) {
                    i += raw.charAt(i) == '\\' && i + 1 < n ? 1 : 0;
                    sb.append(raw.charAt(i));
                }
                if (i++ >= n) {
                    throw error(line, "a literal without ]");
                }
                out.add("'" + sb);
                types.push('v');
            } else if (c == '$' || Character.isDigit(c)) {
                for (i++; i < n && (c == '$' ? wordChar(raw.charAt(i)) : Character.isDigit(raw.charAt(i)) || raw.charAt(i) == '.'); i++) {
                }
                if (i == start + 1 && c == '$') {
                    throw error(line, "an attribute type after $ expected");
                }
                out.add(raw.substring(start, i));
                types.push(c == '$' ? 'a' : 'v');
            } else {
                String op = OPERATORS.stream().filter(o -> raw.startsWith(o, start)).findFirst()
                        .orElseThrow(() -> error(line, "unexpected '" + c + "' in an attribute expression"));
                i += op.length();
                int arity = op.equals("!") ? 1 : 2;
                if (types.size() < arity) {
                    throw error(line, "too few operands for " + op);
                }
                char b = types.pop();
                char a = arity == 2 ? types.pop() : 'b';
                boolean logic = "&|!".contains(op);
                if (logic ? a != 'b' || b != 'b' : a == 'b' || b == 'b' || a == 'a' && b == 'a') {
                    throw error(line, "operands that do not fit " + op);
                }
                out.add(op);
                types.push('b');
            }
        }
        if (types.size() != 1 || types.peek() != 'b') {
            throw error(line, "the attribute expression does not give one truth value");
        }
        return out;
    }

    /** Collects every error the script's structure has. */
    private void check(ListScript s) {
        if (s.show.isEmpty()) {
            errors.add("line " + line() + ": the list has no show statement");
        }
        Character shown = null;
        for (String name : s.show) {
            Sequence seq = s.sequences.get(name);
            if (seq == null && !name.equals("and") && !name.equals("or")) {
                errors.add("the list shows '" + name + "', which is not defined");
            } else if (seq != null) {
                char k = kind(seq.parts.get(0).target);
                if (shown != null && shown != k) {
                    errors.add("line " + seq.line + ": filter '" + name + "' selects another kind of thing than the other filters");
                }
                shown = k;
            }
        }
        for (Sequence seq : s.sequences.values()) {
            char head = kind(seq.parts.get(0).target);
            for (int i = 0; i < seq.parts.size(); i++) {
                Part p = seq.parts.get(i);
                boolean constraint = p.relation != null || p.containing || p.containedIn != null;
                Sequence sub = p.relation == null ? null : s.sequences.get(p.sub);
                String problem = i == 0 ? (constraint ? "a sequence starts with 'any'" : null)
                        : !constraint ? "after the first part come 'related', 'containing' or 'contained in' parts"
                        : p.relation != null && sub == null ? "unknown sequence '" + p.sub + "'"
                        : sub != null && (head != 's' || kind(p.target) != 's' || kind(sub.parts.get(0).target) != 's') ? "relations join symbols"
                        : p.containing && (head != 'm' || kind(p.target) != 's') ? "'containing' joins a model to a symbol"
                        : p.containedIn != null && head != 'd' ? "'contained in model' applies to documents" : null;
                for (Condition c : p.with) {
                    if (problem == null && !CONDITIONS.get(kind(p.target)).contains(c.kind)) {
                        problem = "'" + c.kind + "' does not apply to " + p.target.name().toLowerCase(Locale.ENGLISH);
                    }
                }
                if (problem != null) {
                    errors.add("line " + seq.line + ": " + problem);
                }
            }
            if (reaches(s, seq, seq.name, new HashSet<>())) {
                errors.add("line " + seq.line + ": sequence '" + seq.name + "' leads back to itself");
            }
        }
    }

    private static char kind(DataType t) {
        return t.isModel() ? 'm' : t.isDocument() ? 'd' : 's';
    }

    /** Whether a relation of from, or of the sequences it leads to, leads to the target. */
    private static boolean reaches(ListScript s, Sequence from, String target, Set<String> seen) {
        for (Part p : from.parts) {
            Sequence sub = p.relation == null ? null : s.sequences.get(p.sub);
            if (sub != null && (sub.name.equals(target) || seen.add(sub.name) && reaches(s, sub, target, seen))) {
                return true;
            }
        }
        return false;
    }
}
