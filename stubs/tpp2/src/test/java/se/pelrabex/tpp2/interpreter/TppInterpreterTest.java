// Tests of the stand-in for the product's list-script interpreter and its SQL generator (se.pelrabex.tpp2).
package se.pelrabex.tpp2.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.truemesh.squiggle.SelectQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.generators.adapter.GeneratorAdapter;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;
import se.pelrabex.tpp2.interpreter.generation.ListScript;

class TppInterpreterTest {

    private static final String RELATION = "list {\n"
            + "    actionobject is s@PROCESS;\n"
            + "    show all matching (f);\n"
            + "    filter f {\n"
            + "        sequence selecting any process with (habitat process_model or attribute[{([a\\\\b\\}c] $24f0233a-a965-4fb9-8966-e2606eedb181~)}]),\n"
            + "            related by flow to any process in s1\n"
            + "    }\n"
            + "    filter s1 {\n"
            + "        sequence selecting any process\n"
            + "    }\n"
            + "}";

    @Test
    void syntaxErrorIsCollectedWithItsLine() {
        TppInterpreter interpreter = new TppInterpreter("list {\n    actionobject is static\n    show all matching (f);\n}");
        assertNull(interpreter.interpret(new SqlGenerator()));
        assertTrue(interpreter.hasErrors());
        assertEquals("line 3: ';' expected but found 'show'", interpreter.getErrorsAsString());
    }

    @Test
    void structuralErrorsAreAllCollected() {
        TppInterpreter interpreter = new TppInterpreter("list { show all matching (f or g);\n"
                + "filter f { sequence selecting any model, related by flow to any process in h }\n"
                + "filter h { sequence selecting any process, related by flow to any process in h } }");
        interpreter.interpret(new GeneratorAdapter());
        String[] errors = interpreter.getErrorsAsString().split("\n");
        assertEquals(List.of("the list shows 'g', which is not defined", "line 2: relations join symbols",
                "line 3: sequence 'h' leads back to itself"), List.of(errors));
    }

    @Test
    void conditionsAreJoinedAllByAndOrAllByOr() {
        TppInterpreter interpreter = new TppInterpreter("list { show all matching (f); filter f { sequence selecting "
                + "any process with (specific a and specific b or specific c) } }");
        interpreter.interpret(new GeneratorAdapter());
        assertEquals("line 1: conditions are joined all by 'and' or all by 'or', not by 'or'", interpreter.getErrorsAsString());
    }

    @Test
    void attributeExpressionKeepsItsEscapes() {
        TppInterpreter interpreter = new TppInterpreter(RELATION);
        ListScript script = (ListScript) interpreter.interpret(new GeneratorAdapter());
        ListScript.Condition c = script.sequences.get("f").parts.get(0).with.get(1);
        assertEquals("([a\\\\b\\}c] $24f0233a-a965-4fb9-8966-e2606eedb181~)", c.value);
        assertEquals(List.of("'a\\b}c", "$24f0233a-a965-4fb9-8966-e2606eedb181", "~"), c.tokens);
    }

    @Test
    void attributeExpressionMustGiveATruthValue() {
        TppInterpreter interpreter = new TppInterpreter("list { show all matching (f); filter f { sequence selecting "
                + "any model with (attribute[{([a] [b])}]) } }");
        interpreter.interpret(new GeneratorAdapter());
        assertEquals("line 1: the attribute expression does not give one truth value", interpreter.getErrorsAsString());
    }

    /** The locked-revisions reader rewrites the text line by line: one table and one condition a line, the workspace last. */
    @Test
    void queriesHaveOneTableAndOneConditionPerLine() {
        TppInterpreter interpreter = new TppInterpreter(RELATION);
        SqlScriptResult result = (SqlScriptResult) interpreter.interpret(new SqlGenerator());
        result.prepareForBatch("3", "7");
        List<String> sql = new ArrayList<>();
        Map<Long, Collection<Long>> ids = result.evaluateAsBatch(new DatabaseReader<Long>() {
            public Collection<Long> read(SelectQuery select) {
                sql.add(select.toString());
                return List.of(1L, 2L);
            }

            public Matrix<Long> readMulticolum(SelectQuery select, int numColumn) {
                sql.add(select.toString());
                Matrix<Long> m = new Matrix<>(numColumn);
                m.add(new Long[] {1L, 2L});
                return m;
            }
        });
        assertEquals(Map.of(2L, List.of(1L)), Map.of(2L, List.copyOf(ids.get(2L))));
        assertTrue(ids.get(1L).isEmpty() && ids.get(null).isEmpty());
        assertFalse(sql.isEmpty());
        for (String q : sql) {
            String[] lines = q.split("\n");
            assertTrue(lines[0].startsWith("SELECT DISTINCT ") && lines[1].equals("FROM"), q);
            int where = List.of(lines).indexOf("WHERE");
            for (int i = 2; i < where; i++) {
                assertTrue(lines[i].matches("\\w+ \\w+,?"), lines[i]);
            }
            assertTrue(lines[where - 1].matches("snapshot_model sm0") && lines[lines.length - 1].equals("sm0.fk_snapshot = 7"), q);
            assertTrue(List.of(lines).contains("sm0.fk_model = vl0.fk_model AND") || List.of(lines).contains("sm0.fk_model = m0.model_id AND"), q);
        }
    }
}
