/*
 * Tests the list editor page and the open-list action, each on a FlowContent or list it makes
 * itself. relation stores a list with a title, script and graphical flag. specific writes a script
 * whose filter selects one process by UUID. shown reads a results table's first column as a sorted
 * set. The tests open a list through the shell and wait until its results show the expected
 * process titles. They then change the filter through its conditions dialog or the script card,
 * run the results again and save. One test checks that a closed editor's name field no longer
 * follows a rename. Another checks the Ctrl+Shift+L binding and drives the open-list dialog to
 * open a list.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.start.FlowContent.all;
import static se.pelrabex.mt.start.FlowContent.await;
import static se.pelrabex.mt.start.FlowContent.find;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.lists.ListEditor;
import se.pelrabex.mt.queries.lists.ListEditorModel;
import se.pelrabex.mt.queries.lists.ListResults;
import se.pelrabex.mt.queries.lists.WithFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.OpenListDialog;
import se.pelrabex.mt.ui.UIToolBar;

/** Lists in the list editor, and the open-list dialog behind Ctrl+Shift+L. */
class ListEditorTest {

    /**
     * A script whose process filter has no condition. It is used by the tests that never read the
     * list's results.
     */
    private static final String ANY_PROCESS = "list { actionobject is s@PROCESS; show all matching (s1);"
            + " filter s1 { sequence selecting any process } }";

    /**
     * The list is created with false and a fresh UUID, then titled, scripted and saved before it
     * is returned. The tests pass true for graphical where they edit the filter's parts, and false
     * where they edit the script text.
     */
    static MTList relation(Main main, String title, String script, boolean graphical) {
        MTList list = main.store.getCurrentRepository().createList(false, UUID.randomUUID().toString());
        list.setTitle(title);
        list.setUIGenerated(graphical);
        list.setScript(script);
        list.save();
        return list;
    }

    /**
     * The symbol's UUID is written into the filter, so the list's results name only that process.
     */
    static String specific(MTCompleteSymbol symbol) {
        return "list { actionobject is s@PROCESS; show all matching (s1);"
                + " filter s1 { sequence selecting any process with (specific " + symbol.getUUID() + ") } }";
    }

    /**
     * Column 0 of every row is cast to String. The TreeSet drops order and duplicates, so
     * Set.equals in the polls compares only which titles show.
     */
    static Set<String> shown(ListResults results) {
        JTable table = find(results, JTable.class);
        Set<String> titles = new TreeSet<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            titles.add((String) table.getValueAt(row, 0));
        }
        return titles;
    }

    @Test
    void listOpensInTheListEditorRunsAndSavesAnEditedFilter() throws Exception {
        Main main = StartFixture.main();
        String tag = "Q5 " + UUID.randomUUID();
        FlowContent content = new FlowContent(main, tag);
        MTList list = relation(main, tag + " list", specific(content.a), true);

        // The page is opened on the event thread. findPageByContent then returns the page the
        // shell opened for this list.
        SwingUtilities.invokeAndWait(() -> main.shell.edit(list, null));
        ListEditor editor = (ListEditor) main.shell.findPageByContent(list);
        ListResults results = find(editor, ListResults.class);
        // The results load after the page opens, so the test polls until exactly process a is
        // listed.
        await(() -> shown(results).equals(Set.of(tag + " a")));

        // The filter's conditions dialog (modal, so left unshown), as the filter's button opens it: a or b.
        ListEditorModel.SequencePart part = editor.getModel().getFilters().get(0).getParts().get(0);
        Context context = main.builderFactory.getContext();
        SwingUtilities.invokeAndWait(() -> {
            WithFilterEditor conditions = new WithFilterEditor(main.shell.getShellFrame(), part, part.getTargetSymbol(),
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    context.getWidgetFactory(), main.store, context.getTypeHelper(), context.getContentSelector());
            // The toolbar's first button is clicked before the table value is set, so row 1 must
            // exist by then. Then b goes into row 1, column 2, the first combo box is set to index
            // 1, and the button labelled with the "Text.ok" string commits. All of this runs in
            // one event-thread task.
            find(find(conditions, UIToolBar.class), JButton.class).doClick();
            find(conditions, JTable.class).setValueAt(content.b, 1, 2);
            find(conditions, JComboBox.class).setSelectedIndex(1);
            find(conditions, JButton.class, b -> b.getText().equals(Babel.getInstance().getString("Text.ok"))).doClick();
        });
        // Saving must return true. The results are then updated and executed again on the event
        // thread, and must list both a and b.
        assertTrue(editor.getSaveCallable().call());
        SwingUtilities.invokeAndWait(() -> {
            results.updateResults();
            results.execute();
        });
        await(() -> shown(results).equals(Set.of(tag + " a", tag + " b")));
        // The stored list is read back from findRelativeLists by its UUID. Its script must contain
        // b's UUID, and the script is printed as the failure message.
        MTList stored = main.store.getCurrentRepository().findRelativeLists().stream()
                .filter(l -> l.getUUID().equals(list.getUUID())).findFirst().get();
        assertTrue(stored.getScript().contains(content.b.getUUID()), stored.getScript());
    }

    @Test
    void scriptListIsCompiledEditedAndRunInTheScriptCard() throws Exception {
        Main main = StartFixture.main();
        String tag = "Q5 script " + UUID.randomUUID();
        FlowContent content = new FlowContent(main, tag);
        MTList list = relation(main, tag + " list", specific(content.a), false);
        SwingUtilities.invokeAndWait(() -> main.shell.edit(list, null));
        ListEditor editor = (ListEditor) main.shell.findPageByContent(list);
        ListResults results = find(editor, ListResults.class);
        await(() -> shown(results).equals(Set.of(tag + " a")));

        // The first JTextArea in depth-first order is taken as the script and the second as the
        // compile output. The compile button is matched by its literal text.
        JTextArea script = all(editor, JTextArea.class).get(0);
        JTextArea errors = all(editor, JTextArea.class).get(1);
        JButton compile = find(editor, JButton.class, b -> "Compile script".equals(b.getText()));
        SwingUtilities.invokeAndWait(() -> {
            script.setText("list { show all matching (s1) }");
            compile.doClick();
        });
        await(() -> errors.getText().startsWith("line 1"));

        SwingUtilities.invokeAndWait(() -> {
            // Compiling b's script must show the localized success string in the same area. Only
            // then are the results rerun and expected to list b alone.
            script.setText(specific(content.b));
            compile.doClick();
        });
        await(() -> errors.getText().equals(Babel.getInstance().getString("Script_compiled_successfully")));
        SwingUtilities.invokeAndWait(() -> {
            results.updateResults();
            results.execute();
        });
        await(() -> shown(results).equals(Set.of(tag + " b")));
        assertTrue(editor.getSaveCallable().call());
    }

    @Test
    void aClosedListEditorNoLongerFollowsItsList() throws Exception {
        Main main = StartFixture.main();
        String title = "Q5 closed " + UUID.randomUUID();
        MTList list = relation(main, title, ANY_PROCESS, true);
        SwingUtilities.invokeAndWait(() -> main.shell.edit(list, null));
        ListEditor editor = (ListEditor) main.shell.findPageByContent(list);
        // The name field is found while the page is open, by its text equalling the list's title.
        JTextField name = find(editor, JTextField.class, f -> title.equals(f.getText()));
        SwingUtilities.invokeAndWait(() -> main.shell.closePage(editor, false, null));

        // After the page is closed, the list is renamed and saved through the store. The field
        // must still show the old title at the moment of the check, which follows the save without
        // waiting.
        list.setTitle(title + " renamed");
        list.save();
        assertEquals(title, name.getText());
    }

    @Test
    void ctrlShiftLIsBoundAndItsDialogOpensTheChosenList() throws Exception {
        Main main = StartFixture.main();
        String title = "Q5 open " + UUID.randomUUID();
        MTList list = relation(main, title, ANY_PROCESS, true);
        // The action is found among all ShellAction services in the framework by the ID
        // "open-list-or-relation". get() fails the test if none is registered.
        ShellAction action = main.framework.getBundleContext().getServiceReferences(ShellAction.class, null).stream()
                .map(main.framework.getBundleContext()::getService).filter(a -> a.getID().equals("open-list-or-relation"))
                .findFirst().get();
        assertTrue(action.isRunnable());
        AtomicReference<OpenListDialog> dialog = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            JRootPane root = main.shell.getShellFrame().getRootPane();
            // The keystroke must map to that same ID in the root pane's WHEN_IN_FOCUSED_WINDOW
            // input map, and the action map must hold an action under it.
            KeyStroke ctrlShiftL = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(ctrlShiftL);
            assertEquals("open-list-or-relation", key);
            assertNotNull(root.getActionMap().get(key));
            // The dialog run() shows, left unshown: it is modal.
            Context context = main.builderFactory.getContext();
            // The dialog is built inside the same event-thread task. The AtomicReference carries
            // it out to the test thread.
            dialog.set(new OpenListDialog(main.shell.getShellFrame(), main.dataProvider, main.shell,
                    context.getTypeHelper(), context.getProviderHelper()));
        });
        JTextField filter = find(dialog.get(), JTextField.class);
        // The title is typed and OK pressed only once the filter field is enabled.
        await(filter::isEnabled);
        SwingUtilities.invokeAndWait(() -> {
            filter.setText(title);
            find(dialog.get(), JButton.class, b -> b.getText().equals(Babel.getInstance().getString("Text.ok"))).doClick();
        });
        // No poll follows, so the ListEditor page must exist by the time the OK click's
        // event-thread task has returned.
        assertTrue(main.shell.findPageByContent(list) instanceof ListEditor);
    }
}
