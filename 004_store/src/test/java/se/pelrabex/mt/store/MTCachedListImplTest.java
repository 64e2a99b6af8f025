/*
 * Fills a local repository with model, symbol, vertex, edge and description rows written directly
 * as SQL. It then runs list scripts through MTCachedListImpl. The expected IDs show which model
 * revisions each combination of the locked and initial flags reads. It also covers running a
 * relation list for a clicked symbol, a status filter and how a script syntax error is reported.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.store.connection.StoreFixture;

/** Lists run through MTCachedListImpl on a local repository, read as is and in locked revisions. */
class MTCachedListImplTest {

    /**
     * Stored as the description title of p-1 only; processesWithAStatus expects this value to
     * select p-1.
     */
    static final String APPROVED = "11111111-1111-1111-1111-111111111111";
    /**
     * Selects processes with a FLOW edge into a process of the "to" filter. For a clicked symbol,
     * the results are the processes flowing into it.
     */
    static final String FLOW_TO = "list { actionobject is s@PROCESS; show all matching (f);"
            + " filter f { sequence selecting any process, related by flow to any process in to }"
            + " filter to { sequence selecting any process } }";

    @TempDir
    Path dir;
    MTStoreImpl store;
    MTLocalRepositoryConnection connection;

    @BeforeEach
    void open() throws Exception {
        StoreFixture fixture = new StoreFixture("admin", "admin", 0);
        store = fixture.store;
        store.setApplicationSettings(StoreFixture.stub(ApplicationSettings.class));
        connection = fixture.factory.connectToLocalRepository(null, dir.resolve("lists").toFile());
        connection.open();
        fill();
    }

    /**
     * Model m-1 in revision 1 (11, locked) and 2 (14, made from 1), m-2 (12, revision 0), both in
     * the workspace by 14 and 12, and m-3 (13) outside it. Processes p-1 (21), p-2 (22), p-3 (23)
     * and a role (24); FLOW p-1 -> p-2 in both m-1 revisions, p-3 -> p-2 in m-2, p-1 -> p-3 in m-3.
     * p-1's status is APPROVED.
     */
    private void fill() {
        // Kept as a string because it is concatenated into every INSERT below.
        String r = Long.toString(store.getCurrentRepository().getID());
        long workspace = store.getCurrentWorkspace().getID();
        long language = store.getCurrentLanguage().getID();
        // m-1 has two revisions: 11 (rev 1, locked) and 14 (rev 2, rev_from 1). m-2 (12) and m-3
        // (13) are at revision 0.
        store.runUnsafeSQL("INSERT INTO model (model_id, uuid, fk_repository, model_type, rev, rev_locked, rev_from) VALUES"
                + " (11, 'm-1', " + r + ", 'PROCESS_MODEL', 1, 1, 0), (14, 'm-1', " + r + ", 'PROCESS_MODEL', 2, 0, 1),"
                + " (12, 'm-2', " + r + ", 'GENERAL_MODEL', 0, 0, NULL), (13, 'm-3', " + r + ", 'PROCESS_MODEL', 0, 0, NULL)");
        // Only 14 and 12 are in the workspace snapshot, so 11 and 13 drop out of unlocked reads.
        store.runUnsafeSQL("INSERT INTO snapshot_model VALUES (" + workspace + ", 14), (" + workspace + ", 12)");
        store.runUnsafeSQL("INSERT INTO symbol (id, uuid, fk_repository, symbol_type) VALUES (21, 'p-1', " + r + ", 'PROCESS'),"
                + " (22, 'p-2', " + r + ", 'PROCESS'), (23, 'p-3', " + r + ", 'PROCESS'), (24, 'r-1', " + r + ", 'ROLE')");
        store.runUnsafeSQL("INSERT INTO vertex (id, fk_repository, fk_model, fk_symbol) VALUES (31, " + r + ", 14, 21), (32, " + r + ", 14, 22),"
                + " (33, " + r + ", 12, 23), (34, " + r + ", 12, 22), (35, " + r + ", 12, 24), (36, " + r + ", 13, 21),"
                + " (37, " + r + ", 11, 21), (38, " + r + ", 11, 22)");
        // Edge 43 is an ASSOCIATION, not a FLOW, so role r-1 (24) never matches FLOW_TO. Edge 44
        // lives in model 13, which is outside the workspace.
        store.runUnsafeSQL("INSERT INTO edge (id, fk_repository, fk_model, edge_type, fk_from_symbol, fk_to_symbol) VALUES"
                + " (41, " + r + ", 14, 'FLOW', 21, 22), (42, " + r + ", 12, 'FLOW', 23, 22), (43, " + r + ", 12, 'ASSOCIATION', 24, 22),"
                + " (44, " + r + ", 13, 'FLOW', 21, 23), (45, " + r + ", 11, 'FLOW', 21, 22)");
        store.runUnsafeSQL("INSERT INTO description_type (id, uuid, fk_repository) VALUES (51, '24f0233a-a965-4fb9-8966-e2606eedb181', " + r + ")");
        // Descriptions 61 and 62 hang on p-1 (21) and p-3 (23). The language rows give them
        // different titles, so only p-1 carries APPROVED.
        store.runUnsafeSQL("INSERT INTO description (id, fk_description_type, fk_symbol) VALUES (61, 51, 21), (62, 51, 23)");
        store.runUnsafeSQL("INSERT INTO language_description (fk_description, fk_language, title) VALUES (61, " + language + ", '" + APPROVED + "'),"
                + " (62, " + language + ", '22222222-2222-2222-2222-222222222222')");
    }

    @AfterEach
    void close() {
        connection.close();
    }

    /**
     * Builds the results of a fresh list wrapped with the given flags. It returns them as a sorted
     * set for symbolID, where 0 means no clicked symbol.
     */
    private Set<Long> ids(String script, boolean locked, boolean initial, long symbolID) {
        MTList list = store.getCurrentRepository().createList(true, UUID.randomUUID().toString());
        list.setScript(script);
        MTCachedListImpl cached = new MTCachedListImpl(store, list, locked, initial);
        cached.buildResults();
        return new TreeSet<>(cached.getResultIDs(symbolID));
    }

    @Test
    void allModels() {
        String script = "list {\n    actionobject is static;\n    show all matching (f);\n    filter f {\n"
                + "        sequence selecting any model     }\n}";
        // Unlocked reads the workspace models 12 and 14. Locked reads only the locked revision 11.
        // Adding initial also brings in m-2's revision 0 (12), but not 13.
        assertEquals(Set.of(12L, 14L), ids(script, false, false, 0));
        assertEquals(Set.of(11L), ids(script, true, false, 0));
        assertEquals(Set.of(11L, 12L), ids(script, true, true, 0));
    }

    @Test
    void processesRelatedByFlowToTheClickedSymbol() {
        // For p-2 (22), the workspace edges 41 (21→22) and 42 (23→22) give 21 and 23. No FLOW ends
        // at p-1, so 21 gives nothing. Locked only sees edge 45 in model 11, giving 21.
        assertEquals(Set.of(21L, 23L), ids(FLOW_TO, false, false, 22));
        assertEquals(Set.of(), ids(FLOW_TO, false, false, 21));
        assertEquals(Set.of(21L), ids(FLOW_TO, true, false, 22));
    }

    /** A relation list run with a clicked symbol gives that symbol's results. */
    @Test
    void relationListRunsForTheClickedSymbol() {
        MTList list = store.getCurrentRepository().createList(false, UUID.randomUUID().toString());
        list.setScript(FLOW_TO);
        // Passing "symbol" = "22" to execute gives the same set as the unlocked ids call for 22.
        assertEquals(Set.of(21L, 23L), list.execute(Long.class, "symbol", "22").stream().collect(Collectors.toSet()));
    }

    @Test
    void processesWithAStatus() {
        // The script is run through ListScriptUpdater.update before use.
        String script = ListScriptUpdater.update("list { actionobject is static; show all matching (f);"
                + " filter f { sequence selecting any process with (status:" + APPROVED + ") } }");
        assertEquals(Set.of(21L), ids(script, false, false, 0));
    }

    @Test
    void scriptErrorIsReported() {
        RuntimeException ex = assertThrows(RuntimeException.class, () -> ids("list { show all matching (f) }", false, false, 0));
        // The missing ';' after the show clause is reported with its line number and the token
        // found.
        assertEquals("line 1: ';' expected but found '}'", ex.getMessage());
    }
}
