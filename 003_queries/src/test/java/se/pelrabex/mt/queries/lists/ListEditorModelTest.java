/*
 * Tests ListEditorModel, which turns a list script into editable filters and generates a script
 * again. The round-trip test parses each sample script, regenerates it, and checks that a second
 * regeneration gives the same text. It also checks that the original and generated scripts issue
 * the same SQL and yield the same ids against a fake database reader. Other tests check that a
 * script naming an undefined filter is refused with its exact message. They also check that editor
 * operations fire the expected listener events and leave a script the interpreter reads without
 * errors.
 */
package se.pelrabex.mt.queries.lists;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.truemesh.squiggle.SelectQuery;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.generators.adapter.GeneratorAdapter;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;
import se.pelrabex.tpp2.interpreter.InterpretationException;
import se.pelrabex.tpp2.interpreter.TppInterpreter;

class ListEditorModelTest {

    /**
     * An attribute ID spliced into the attribute filter of the first sample script.
     */
    private static final String STATUS = "24f0233a-a965-4fb9-8966-e2606eedb181";

    private static MTList list(String script) {
        // A proxy MTList whose getScript returns the given script and whose other methods return
        // null, so the model under test can only rely on the script.
        return (MTList) Proxy.newProxyInstance(MTList.class.getClassLoader(), new Class<?>[] {MTList.class},
                (proxy, method, args) -> method.getName().equals("getScript") ? script : null);
    }

    /** The queries the script runs and what it yields, on made-up rows. */
    private static String evaluate(String script) {
        List<String> queries = new ArrayList<>();
        // The script is interpreted with SqlGenerator, and the result is evaluated in batch
        // through the fake reader below.
        SqlScriptResult result = (SqlScriptResult) new TppInterpreter(script).interpret(new SqlGenerator());
        result.prepareForBatch("1", "1");
        // The reader records the text of every SELECT and returns fixed rows: ids 1, 2 and 3 for
        // single-column reads, and the pairs (1, 2) and (2, 3) for multi-column reads.
        Map<Long, Collection<Long>> ids = result.evaluateAsBatch(new DatabaseReader<Long>() {
            public Collection<Long> read(SelectQuery select) {
                queries.add(select.toString());
                return List.of(1L, 2L, 3L);
            }

            public Matrix<Long> readMulticolum(SelectQuery select, int numColumn) {
                queries.add(select.toString());
                Matrix<Long> m = new Matrix<>(2);
                m.add(new Long[] {1L, 2L});
                m.add(new Long[] {2L, 3L});
                return m;
            }
        });
        // The TreeSet sorts and de-duplicates the query texts, so two scripts compare equal when
        // they issue the same set of queries, in any order or number of times.
        StringBuilder sb = new StringBuilder(new TreeSet<>(queries).toString());
        // Each result key is followed by its ids in sorted order, so id order from the batch does
        // not affect the comparison.
        ids.forEach((k, v) -> sb.append(k).append('=').append(new TreeSet<>(v)));
        return sb.toString();
    }

    @Test
    void scriptReadAndGeneratedAgainMeansTheSame() throws Exception {
        // The three scripts cover nested process filters with flow relations, model filters
        // combined with "and"/"or", and a document filter contained in a model.
        for (String script : List.of(
                "list { actionobject is s@process; show all matching (f or g);\n"
                        + "filter g { sequence selecting any process with (documenttype 12) }\n"
                        + "filter f { sequence selecting any process with (specific 6a1d or habitat process_model),\n"
                        + "  related by flow from any process with (attribute[{([x\\\\y] $" + STATUS + "~)}]) in sub }\n"
                        + "filter sub { sequence selecting any process, related by flow to any process in s9 }\n"
                        + "filter s9 { sequence selecting any process } }",
                "list { actionobject is static; show all matching ((m and n) or m);\n"
                        + "filter m { sequence from process selecting any model, containing any process with (specific a and specific b) }\n"
                        + "filter n { sequence selecting any model with (attribute[{([|k|]$bd896b28-e40f-48bb-af24-5228c9fc6a1c~)}]) } }",
                "list { show all matching (d); filter d { sequence selecting any document with (documenttype 5), contained in model 77 } }")) {
            String generated = new ListEditorModel(null, null, list(script)).generateScript();
            // The first generation may differ in text from the original, but generating from the
            // generated script must reproduce it exactly.
            assertEquals(generated, new ListEditorModel(null, null, list(generated)).generateScript());
            // The original and the generated script must also mean the same thing, measured as the
            // same queries and ids.
            assertEquals(evaluate(script), evaluate(generated));
        }
    }

    @Test
    void badScriptIsRefused() {
        // The constructor interprets the script at once, so an undefined filter name fails on
        // construction.
        InterpretationException ex = assertThrows(InterpretationException.class,
                () -> new ListEditorModel(null, null, list("list { show all matching (f); }")));
        assertEquals("the list shows 'f', which is not defined", ex.getMessage());
    }

    /** Parts and filters that the editors add are written so that the interpreter reads them. */
    @Test
    void editedModelGivesAScriptTheInterpreterReads() throws Exception {
        for (String type : List.of("model", "process", "document")) {
            ListEditorModel model = new ListEditorModel(null, null, list(
                    "list { actionobject is static; show all matching (f); filter f { sequence selecting any " + type + " } }"));
            List<String> events = new ArrayList<>();
            // Each event records the filter list as it is when the event fires, which is what
            // gives the indexes checked below.
            model.addListEditorModelListener(new ListEditorModelListener() {
                public void filterRemoved(ListEditorModel.Sequence filter) {
                    events.add("removed " + model.getFilters().size());
                }

                public void filterAdded(ListEditorModel.Sequence filter, ListEditorModel.Sequence previous, boolean newFilter) {
                    events.add("added after " + model.getFilters().indexOf(previous) + " " + newFilter);
                }
            });
            ListEditorModel.Sequence first = model.getFilters().get(0);
            // Adding a part to a filter fires no filter event; only the three filter operations
            // below appear in events.
            new ListFilterModel(model, first).addNewPart(first);
            ListEditorModel.Sequence second = model.addFilter(first);
            new ListFilterModel(model, second).addNewPart(second);
            model.removeFilter(first);
            model.addFilter(second);
            // Traced: addFilter(first) inserts after index 0 ("added after 0 true"); removing
            // first leaves one filter ("removed 1"); then second is at index 0, so adding after it
            // again gives "added after 0 true".
            assertEquals(List.of("added after 0 true", "removed 1", "added after 0 true"), events);
            TppInterpreter interpreter = new TppInterpreter(model.generateScript());
            // GeneratorAdapter only lets the interpreter read the script; errors are collected,
            // and the message shows the script and its errors.
            interpreter.interpret(new GeneratorAdapter());
            assertFalse(interpreter.hasErrors(), model.generateScript() + interpreter.getErrorsAsString());
        }
    }
}
