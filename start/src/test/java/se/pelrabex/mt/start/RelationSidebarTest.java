/*
 * Drives the relation sidebar the shell shows, from the test thread, with every Swing step run on
 * the event thread. The three cases cover listing and opening a saved relation, removing an open
 * relation after answering the confirmation, and creating a new relation from the sidebar. Each
 * test puts a random UUID in its titles so that the title lookup in the sidebar's table matches
 * only the row that test made. The sidebar fills its table on its own schedule, so each lookup is
 * polled with await until the row shows up.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.start.FlowContent.await;
import static se.pelrabex.mt.start.FlowContent.find;

import java.awt.Window;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.queries.lists.ListEditor;
import se.pelrabex.mt.queries.lists.ListResults;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.RelationSidebar;

/** The relation sidebar lists the relation lists, opens them in the list editor and makes new ones. */
class RelationSidebarTest {

    /**
     * The relation every test saves: the first test expects its editor to report PROCESS as the
     * action object, which this text names with actionobject.
     */
    static final String FLOW_TO = "list { actionobject is s@PROCESS; show all matching (f);"
            + " filter f { sequence selecting any process, related by flow to any process in to }"
            + " filter to { sequence selecting any process } }";

    /**
     * Scans the table's view rows top to bottom and compares the title of the MTList in column 0,
     * returning the first matching row or -1 when none matches; callers poll until the result is 0
     * or more.
     */
    static int row(JTable table, String title) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (((MTList) table.getValueAt(row, 0)).getTitle().equals(title)) {
                return row;
            }
        }
        return -1;
    }

    /** The panel the shell shows, asked for on the event thread as the shell does. */
    static RelationSidebar sidebar(Main main) throws Exception {
        // The lambda cannot assign a local, so the reference carries the panel out; invokeAndWait
        // returns only after the lambda has run, so get() sees it.
        AtomicReference<RelationSidebar> sidebar = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> sidebar.set((RelationSidebar) main.relationSidebar.getContent()));
        return sidebar.get();
    }

    @Test
    void relationIsListedAndOpensInTheListEditorForItsClickedSymbolType() throws Exception {
        Main main = StartFixture.main();
        String tag = "Q6 " + UUID.randomUUID();
        FlowContent content = new FlowContent(main, tag);
        MTList relation = ListEditorTest.relation(main, tag + " flows to", FLOW_TO, true);
        RelationSidebar sidebar = sidebar(main);
        JTable table = find(sidebar, JTable.class);
        await(() -> row(table, tag + " flows to") >= 0);
        // Looking up, selecting and opening in one event-thread task keeps the row index from
        // shifting between the lookup and the selection.
        SwingUtilities.invokeAndWait(() -> {
            int row = row(table, tag + " flows to");
            table.setRowSelectionInterval(row, row);
            sidebar.getActionMap().get("openRelation").actionPerformed(null);
        });
        // The shell is expected to hold an editor page for this relation once the action has run.
        ListEditor editor = (ListEditor) main.shell.findPageByContent(relation);
        assertEquals("PROCESS", editor.getModel().getActionObject().name());
        String choose = Babel.getInstance().getString("ListResults.chooseSymbol");
        assertTrue(find(find(editor, ListResults.class), JButton.class, b -> choose.equals(b.getText())).isEnabled());
        // What the results card runs once b is chosen there as the clicked symbol: a, which flows to b.
        Set<String> related = relation.execute(MTSymbolHeader.class, "symbol", Long.toString(content.b.getID())).stream()
                .map(MTSymbolHeader::getTitle).collect(Collectors.toSet());
        // Comparing sets ignores order and duplicates, so this checks only that a is the one
        // symbol found.
        assertEquals(Set.of(tag + " a"), related);
    }

    /** The editor is opened through the shell, so its page holds another copy of the relation than the sidebar's row. */
    @Test
    void removingAnOpenRelationClosesItsEditor() throws Exception {
        Main main = StartFixture.main();
        String title = "Q6 removed " + UUID.randomUUID();
        MTList relation = ListEditorTest.relation(main, title, FLOW_TO, true);
        RelationSidebar sidebar = sidebar(main);
        JTable table = find(sidebar, JTable.class);
        await(() -> row(table, title) >= 0);
        // Opening the editor through the shell in the same task as selecting the row means the
        // sidebar's selection and the open page both exist before the remove button is clicked.
        SwingUtilities.invokeAndWait(() -> {
            main.shell.edit(relation, null, null);
            int row = row(table, title);
            table.setRowSelectionInterval(row, row);
        });
        Page<?> editor = main.shell.findPageByContent(relation);
        String remove = Babel.getInstance().getString("QuerySidebarPanel.removeFilters");
        // invokeLater, not invokeAndWait: the click raises a modal confirmation that would hold
        // the event thread until it is answered, and the answer comes from the polling below.
        SwingUtilities.invokeLater(() -> find(sidebar, JButton.class, b -> remove.equals(b.getToolTipText())).doClick());
        // Polls every showing window for a JOptionPane, picks its first option, and returns true
        // to end the wait; false keeps polling.
        await(() -> Stream.of(Window.getWindows()).filter(Window::isShowing)
                .flatMap(w -> FlowContent.all(w, JOptionPane.class).stream()).findFirst().map(question -> {
                    question.setValue(question.getOptions()[0]);
                    return true;
                }).orElse(false));
        // The captured page, not a fresh lookup, is checked, because the editor's page holds its
        // own copy of the relation.
        await(() -> !main.shell.findAllPages().contains(editor));
    }

    @Test
    void newRelationFromTheSidebarIsSavedFromItsEditorAndListed() throws Exception {
        Main main = StartFixture.main();
        String title = "Q6 new " + UUID.randomUUID();
        RelationSidebar sidebar = sidebar(main);
        String newList = Babel.getInstance().getString("QuerySidebar.newList");
        AtomicReference<ListEditor> opened = new AtomicReference<>();
        // The new-list click and reading the selected page share one task, so the page captured is
        // the editor that click opened.
        SwingUtilities.invokeAndWait(() -> {
            find(sidebar, JButton.class, b -> newList.equals(b.getToolTipText())).doClick();
            opened.set((ListEditor) main.shell.getSelectedPage());
        });
        ListEditor editor = opened.get();
        SwingUtilities.invokeAndWait(() -> find(editor, JTextField.class).setText(title));
        // The save callable runs on the test thread and its boolean result must be true before the
        // sidebar is polled for the new title.
        assertTrue(editor.getSaveCallable().call());
        await(() -> row(find(sidebar, JTable.class), title) >= 0);
    }
}
