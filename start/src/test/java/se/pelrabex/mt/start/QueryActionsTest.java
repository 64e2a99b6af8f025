/*
 * Tests the actions the start's query action provider offers for a selection, each on entities
 * made through the store with fresh UUIDs. Selection stands in for a result panel. It holds a
 * query and the selected values, hands popups to a queue as Popup records, and records added
 * values and errors. action finds an enabled action by its localized name, and lazy picks an entry
 * from a lazy action's submenu. perform, popup and performConfirmed run an action, and Popup.ok
 * commits a popup on the event thread. Each test then polls the store until the entity shows the
 * change. An EditorFactory registered in start records what the shell is asked to edit; the
 * properties, revisions and related-entities tests read that record back.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.QueryAction;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.host.HostAttributeTypeEditor;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.QueryEditor;
import se.pelrabex.mt.queries.ui.QueryResultPanel;
import se.pelrabex.mt.queries.ui.models.AttributeTypeResult;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.checklist.impl.ChecklistItem;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.mt.ui.dnd.RowContainer;

/**
 * Actions on selected results, got from the start's query action provider as a result panel gets them, run the
 * way their popups commit, and checked by reading the entities back through the store.
 */
class QueryActionsTest {

    /**
     * Set once in start and shared by every test of the class.
     */
    private static Main main;
    private static MTStore store;

    /** What the shell was asked to edit that only the host's own editors edit (models, symbols): "uuid page". */
    private static final List<String> hostEdits = new CopyOnWriteArrayList<>();

    /**
     * The registered factory returns null support for every request, so it never makes an editor.
     * It only records "UUID context" for each named object, where a null context is written as
     * "null". The final empty onEdt returns only after the event thread has handled every event
     * queued before it.
     */
    @BeforeAll
    static void start() throws Exception {
        main = StartFixture.main();
        store = main.store;
        main.framework.getBundleContext().registerService(EditorFactory.class, new EditorFactory() {
            @Override
            public UUID getUUID() {
                // A new random UUID is returned on each call.
                return UUID.randomUUID();
            }

            @Override
            public String getName() {
                return "The host's editors";
            }

            @Override
            public EditSupport getSupport(Object toEdit, String context) {
                if (toEdit instanceof MTNamedObject) {
                    hostEdits.add(((MTNamedObject) toEdit).getUUID() + " " + context);
                }
                return null;
            }

            @Override
            public Editor getEditor(EditSupport support) {
                return null;
            }
        }, null);
        onEdt(() -> { });
    }

    /**
     * Entries start with the entity's UUID, so the list has one entry per edit request for that
     * entity, each with its context after the space.
     */
    private static List<String> hostEdits(String uuid) {
        return hostEdits.stream().filter(e -> e.startsWith(uuid)).collect(Collectors.toList());
    }

    @Test
    void createMakesASymbolOfTheChosenVariantWithTheTypedTitle() throws Exception {
        // All symbols are queried and no value is selected, which is the situation the create
        // action is run in here.
        Selection selection = new Selection(store.getCurrentWorkspace().createQuery().symbols().selectAll());
        String title = "Created " + UUID.randomUUID();

        Popup popup = selection.popup(action(selection, "CreateAction.symbol"));
        // The popup's first JList holds the variants. It may still be empty when the popup
        // arrives, so the test waits for a non-empty model before choosing ROLE.
        JList<?> variants = popup.find(JList.class).get(0);
        await(() -> variants.getModel().getSize() > 0);
        onEdt(() -> {
            popup.find(JTextField.class).get(0).setText(title);
            variants.setSelectedValue(variant("ROLE"), false);
        });
        popup.ok();

        // The action reports the new symbol through valueAdded. The await returns the first added
        // value once there is one, and the store then reads it back by UUID.
        MTSymbol created = (MTSymbol) await(() -> selection.added.isEmpty() ? null : selection.added.get(0));
        MTSymbol read = store.getCurrentWorkspace().findSymbol(created.getUUID());
        assertEquals(title, read.getTitle());
        assertEquals("ROLE", read.getVariant().getID());
    }

    /** The shell's editor takes the new attribute type's title; Save adds it to open results, where its row paints. */
    @Test
    void createMakesAnAttributeTypeThatTheResultsList() throws Exception {
        MTQuery types = store.getCurrentWorkspace().createQuery().attributeTypes().selectAll();
        List<Page<?>> before = main.shell.findAllPages();
        onEdt(() -> main.shell.edit(types, null));
        // Only the pages that are new since the edit call are searched. The wait ends at the first
        // table whose model is an AttributeTypeResult.
        List<Page<?>> opened = main.shell.findAllPages();
        opened.removeAll(before);
        JTable table = await(() -> opened.stream().flatMap(p -> Popup.collect(p.getComponent(), JTable.class,
                new ArrayList<>()).stream()).filter(t -> t.getModel() instanceof AttributeTypeResult).findFirst().orElse(null));
        Selection selection = new Selection(types);
        String title = "Created " + UUID.randomUUID();

        selection.perform(action(selection, "CreateAction.attributeType"));
        // The editor is a window of its own and is found among the showing windows. Its first text
        // field takes the title, and the button with the text "Save" is clicked.
        HostAttributeTypeEditor editor = await(() -> Stream.of(Window.getWindows()).filter(Window::isShowing)
                .filter(HostAttributeTypeEditor.class::isInstance).map(HostAttributeTypeEditor.class::cast)
                .findFirst().orElse(null));
        onEdt(() -> {
            Popup.collect(editor, JTextField.class, new ArrayList<>()).get(0).setText(title);
            Popup.collect(editor, JButton.class, new ArrayList<>()).stream().filter(b -> b.getText().equals("Save"))
                    .findFirst().orElseThrow().doClick();
        });

        MTAttributeType created = (MTAttributeType) await(() -> selection.added.isEmpty() ? null : selection.added.get(0));
        assertEquals(title, attributeType(created.getUUID()).getTitle());
        // orElse(null) keeps the poll going while no row shows the title. Row 0 is a non-null
        // Integer and counts as found, and the row is then unboxed to int.
        int row = await(() -> IntStream.range(0, table.getRowCount()).boxed()
                .filter(r -> title.equals(table.getValueAt(r, 0))).findFirst().orElse(null));
        onEdt(() -> IntStream.range(0, table.getColumnCount())
                .forEach(column -> table.prepareRenderer(table.getCellRenderer(row, column), row, column)));
    }

    @Test
    void removeAndRestoreTakeAModelOutOfTheWorkspaceAndBack() throws Exception {
        MTModel model = model("Removed " + UUID.randomUUID());
        Selection selection = selected(model);

        // Removal first asks for confirmation, which performConfirmed answers with Yes. The model
        // must then appear among the removed models, and findModel must return null for it.
        selection.performConfirmed(action(selection, "RemoveAction.models"));
        await(() -> store.getCurrentWorkspace().findRemovedModels().stream()
                .anyMatch(m -> m.getUUID().equals(model.getUUID())));
        assertNull(store.getCurrentWorkspace().findModel(model.getUUID()));

        Popup popup = selection.popup(action(selection, "RestoreAction.model.title"));
        // The restore popup's first JList lists removed models. The entry with this model's UUID
        // is selected before OK.
        onEdt(() -> {
            JList<MTModel> removed = popup.find(JList.class).get(0);
            for (int i = 0; i < removed.getModel().getSize(); i++) {
                if (removed.getModel().getElementAt(i).getUUID().equals(model.getUUID())) {
                    removed.setSelectedIndex(i);
                }
            }
        });
        popup.ok();
        await(() -> store.getCurrentWorkspace().findModel(model.getUUID()) != null);
        assertEquals(model.getTitle(), store.getCurrentWorkspace().findModel(model.getUUID()).getTitle());
    }

    @Test
    void changeTypeGivesTheSelectedSymbolsTheChosenVariant() throws Exception {
        MTSymbol symbol = symbol("PROCESS", "Typed " + UUID.randomUUID());
        Selection selection = selected(symbol);

        // The type action is lazy, and its "Subprocess" entry is run. The symbol read back must
        // then have the variant ID "SUBPROCESS", and no error may have reached the selection.
        QueryAction<?> subprocess = lazy(action(selection, "TypeAction.symbol.title"), "Subprocess");
        selection.perform(subprocess);

        await(() -> "SUBPROCESS".equals(
                store.getCurrentWorkspace().findSymbol(symbol.getUUID()).getVariant().getID()));
        selection.assertNoErrors();
    }

    @Test
    void connectAttributesConnectsTheSelectedTypesToTheTickedSymbolType() throws Exception {
        MTAttributeType type = newAttributeType("Connected " + UUID.randomUUID());
        // All attribute types are queried, with the new type as the single selected value.
        Selection selection = new Selection(store.getCurrentWorkspace().createQuery().attributeTypes().selectAll(),
                type);

        Popup popup = selection.popup(action(selection, "ConnectAttributeAction.title"));
        // The checkbox labelled "Role" is clicked once and must then be SELECTED. After OK the
        // type must be connected to the ROLE symbol type while staying unconnected to models.
        UIMultiValueCheckBox role = popup.find(UIMultiValueCheckBox.class).stream()
                .filter(box -> box.getText().equals("Role")).findFirst().orElseThrow();
        onEdt(role::doClick);
        assertEquals(UIMultiValueCheckBox.State.SELECTED, role.getState());
        popup.ok();

        await(() -> attributeType(type.getUUID()).getConnectedSymbolTypes().keySet().stream()
                .anyMatch(t -> t.getID().equals("ROLE")));
        assertTrue(!attributeType(type.getUUID()).isConnectedToModels());
    }

    @Test
    void setAttributeValueWritesTheTypedValueToTheSelectedSymbol() throws Exception {
        MTAttributeType type = newAttributeType("Valued " + UUID.randomUUID());
        // The type is connected to ROLE's symbol type and saved before the symbol is made. The
        // lazy entry is then looked up by the type's title.
        type.connectToSymbolType(variant("ROLE").getType());
        type.save();
        MTSymbol symbol = symbol("ROLE", "Valued " + UUID.randomUUID());
        Selection selection = selected(symbol);

        Popup popup = selection.popup(lazy(action(selection, "AttributeValuesAction.title"), type.getTitle()));
        // The popup's first text field takes the value. The store reads it back through
        // getAttribute(type).getData().
        onEdt(() -> popup.find(JTextField.class).get(0).setText("A value"));
        popup.ok();

        await(() -> "A value".equals(
                store.getCurrentWorkspace().findSymbol(symbol.getUUID()).getAttribute(type).getData()));
        selection.assertNoErrors();
    }

    @Test
    void attributeOrderMovesADraggedAttributeTypeBelowTheNext() throws Exception {
        MTAttributeType first = newAttributeType("First " + UUID.randomUUID());
        MTAttributeType second = newAttributeType("Second " + UUID.randomUUID());
        // Positions 0 and 1 put first ahead of second, and the read-back check confirms it before
        // the drag. The drag must reverse that order once OK commits.
        first.connectToModels(0);
        first.save();
        second.connectToModels(1);
        second.save();
        assertTrue(attributeType(first.getUUID()).getConnectedToModelPosition()
                < attributeType(second.getUUID()).getConnectedToModelPosition());
        Selection selection = new Selection(store.getCurrentWorkspace().createQuery().attributeTypes().selectAll());

        Popup popup = selection.popup(action(selection, "AttributeOrderAction.title"));
        drag(popup, first.getTitle(), second.getTitle());
        popup.ok();

        await(() -> attributeType(first.getUUID()).getConnectedToModelPosition()
                > attributeType(second.getUUID()).getConnectedToModelPosition());
    }

    @Test
    void propertiesAsksTheShellToEditTheSelectedSymbol() throws Exception {
        MTSymbol symbol = symbol("EVENT", "Shown " + UUID.randomUUID());
        Selection selection = selected(symbol);

        selection.perform(action(selection, "PropertiesAction.object"));

        // Exactly one edit request for the symbol is expected, made with a null context.
        assertEquals(List.of(symbol.getUUID() + " null"), hostEdits(symbol.getUUID()));
    }

    @Test
    void propertiesOfASubscriberSavesTheEditedName() throws Exception {
        // A fresh address keeps the subscriber unique. The selected value is the subscriber as the
        // server reads it back.
        String email = "s" + UUID.randomUUID() + "@example.com";
        MTSubscriber subscriber = store.getServer().createSubscriber(email);
        subscriber.setEmail(email);
        subscriber.setLastName("Before");
        subscriber.save();
        Selection selection = new Selection(store.getCurrentWorkspace().createQuery().subscribers().selectAll(),
                store.getServer().findSubscriber(email));

        Popup popup = selection.popup(action(selection, "PropertiesAction.subscriber"));
        // The last-name field is found by its text "Before". getLastName returns an Optional, so
        // the poll compares it with Optional.of("After").
        onEdt(() -> popup.find(JTextField.class).stream().filter(f -> f.getText().equals("Before")).findFirst()
                .orElseThrow().setText("After"));
        popup.ok();

        await(() -> store.getServer().findSubscriber(email).getLastName().equals(Optional.of("After")));
    }

    @Test
    void revisionsAsksTheShellForTheRevisionsOfAModelWithALaterRevision() throws Exception {
        MTModel model = model("Revised " + UUID.randomUUID());
        // performOperation on a new revision gives the model a later revision. The selection then
        // holds the model as the workspace reads it after that.
        model.createRevision().performOperation("second revision");
        Selection selection = selected(store.getCurrentWorkspace().findModel(model.getUUID()));

        selection.perform(action(selection, "RevisionsAction.title"));

        assertEquals(List.of(model.getUUID() + " revisions"), hostEdits(model.getUUID()));
    }

    @Test
    void relatedEntitiesListTheModelsASymbolIsUsedInAndOpenThem() throws Exception {
        MTSymbol symbol = symbol("ROLE", "Used " + UUID.randomUUID());
        MTModel model = model("Using " + UUID.randomUUID());
        // The model's content is loaded by ID, given the symbol at (100, 100) and saved. The lazy
        // entry named after the model must then ask the shell to edit that model with a null
        // context.
        MTCompleteModel content = store.getModelStore().findModel(model.getID()).load();
        content.addSymbol(symbol, new Point(100, 100));
        content.save();
        Selection selection = selected(symbol);

        selection.perform(lazy(action(selection, "RelatedEntitiesAction.symbolUsedIn"), model.getTitle()));

        assertEquals(List.of(model.getUUID() + " null"), hostEdits(model.getUUID()));
    }

    @Test
    void relatedQueryOpensAQueryOfTheSymbolsInTheSelectedModel() throws Exception {
        MTSymbol symbol = symbol("ROLE", "In model " + UUID.randomUUID());
        MTModel model = model("Holding " + UUID.randomUUID());
        MTCompleteModel content = store.getModelStore().findModel(model.getID()).load();
        content.addSymbol(symbol, new Point(100, 100));
        content.save();
        Selection selection = selected(model);
        List<Page<?>> before = main.shell.findAllPages();

        selection.perform(action(selection, "RelatedQueryAction.showSymbols"));

        // Exactly one new page must open, and its content is a StoredQuery. Running that query
        // must return only the symbol's ID.
        List<Page<?>> opened = main.shell.findAllPages();
        opened.removeAll(before);
        assertEquals(1, opened.size());
        MTQuery query = ((StoredQuery) opened.get(0).getContent()).getQuery();
        assertEquals(List.of(symbol.getID()), query.execute().getIDs(MTSymbol.class));
    }

    @Test
    void documentsOfThisTypeOpensAQueryOfTheDocumentsOfTheSelectedTypeOnly() throws Exception {
        MTDocumentType type = store.getCurrentRepository().createDocumentType(UUID.randomUUID().toString());
        type.setTitle("Type " + UUID.randomUUID());
        type.save();
        // Two documents are made and only the first gets the type. The query the action opens must
        // therefore return just that one. It is read from the page the shell has selected right
        // after perform returns.
        MTDocument typed = DocumentActionsTest.document(main, "https://example.com/" + UUID.randomUUID());
        typed.addDocumentType(type);
        typed.save();
        DocumentActionsTest.document(main, "https://example.com/" + UUID.randomUUID());
        Selection selection = new Selection(store.getCurrentWorkspace().createQuery().documentTypes().selectAll(), type);

        selection.perform(action(selection, "RelatedQuery.documentsWithTypes"));

        QueryEditor editor = (QueryEditor) main.shell.getSelectedPage();
        assertEquals(List.of(typed.getID()), editor.getBuilder().getQuery().execute().getIDs(MTDocument.class));
        // its row paints: the title cell with the document's icon, here none
        JTable table = Popup.collect(editor, JTable.class, new ArrayList<>()).get(0);
        await(() -> table.getRowCount() == 1);
        onEdt(() -> table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0));
    }

    @Test
    void workflowRolesMakeTheCheckedUserMaintainerOfTheSelectedModel() throws Exception {
        MTModel model = model("Maintained " + UUID.randomUUID());
        Selection selection = selected(model);

        Popup popup = selection.popup(action(selection, "ModelerAction.title"));
        JTable users = popup.find(JTable.class).get(0);
        String me = store.getCurrentUser().getUserId();
        // The row is the one whose checklist item holds a user with the current user's ID. An
        // empty item value counts as no match.
        int mine = await(() -> IntStream.range(0, users.getRowCount()).boxed()
                .filter(r -> ((ChecklistItem<?, ?>) users.getValueAt(r, 0)).getValue()
                        .map(u -> ((MTUserHeader) u).getUserId().equals(me)).orElse(false))
                .findFirst().orElse(null));
        onEdt(() -> {
            // The click is synthesized at 5 pixels into the first cell of that row, at its
            // vertical middle, as one BUTTON1 click.
            Rectangle row = users.getCellRect(mine, 0, false);
            users.dispatchEvent(new MouseEvent(users, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    row.x + 5, row.y + row.height / 2, 1, false, MouseEvent.BUTTON1));
        });
        popup.ok();

        await(() -> store.getCurrentWorkspace().findModel(model.getUUID()).getMaintainers().stream()
                .anyMatch(u -> u.getUserId().equals(me)));
    }

    @Test
    void renameInTheResultPanelSavesTheTitleTypedInTheSelectedRow() throws Exception {
        MTSymbol symbol = symbol("EVENT", "Old name " + UUID.randomUUID());
        String title = "New name " + UUID.randomUUID();
        // The query selects only this symbol by UUID, so the table is expected to reach exactly 1
        // row before row 0 is renamed.
        Component page = open(
                store.getCurrentWorkspace().createQuery().symbols().selectByUUID(List.of(symbol.getUUID())));
        JTable table = table(page);
        await(() -> table.getModel() instanceof QueryResultModel && table.getRowCount() == 1);

        rename(page, table, 0, title);

        await(() -> store.getCurrentWorkspace().findSymbol(symbol.getUUID()).getTitle().equals(title));
    }

    @Test
    void notesOfTheHostsPresenterAreMadeRenamedAndRemovedInTheirResultPanel() throws Exception {
        String title = "Note " + UUID.randomUUID();
        // The notes content that main.notes finds for the current repository and workspace is
        // opened as a page. Its create button is found by the tooltip built from the
        // "CreateAction.pluginData" string with "Note".
        Component page = open(main.notes.findContent(store.getCurrentRepository(), store.getCurrentWorkspace()));
        JTable table = table(page);

        String create = String.format(Babel.getInstance().getString("CreateAction.pluginData"), "Note");
        JButton newNote = await(() -> button(page, create));
        // invokeLater lets the test thread go on without waiting for the click's task. That lets
        // it find and answer the option pane the click shows.
        SwingUtilities.invokeLater(newNote::doClick);
        JOptionPane ask = shownOptionPane();
        onEdt(() -> {
            // The input value is set before the OK value, in the order the option pane reads an
            // answer.
            ask.setInputValue(title);
            ask.setValue(JOptionPane.OK_OPTION);
        });
        // The store and the table must both show the new note before it is renamed.
        await(() -> notes().containsValue(title) && rowOf(table, title) >= 0);

        rename(page, table, rowOf(table, title), "Renamed " + title);
        await(() -> notes().containsValue("Renamed " + title) && !notes().containsValue(title));

        // The renamed row is selected, then the remove button is clicked with invokeLater and its
        // confirmation is answered with Yes, in the same way as the create.
        onEdt(() -> table.setRowSelectionInterval(rowOf(table, "Renamed " + title), rowOf(table, "Renamed " + title)));
        JButton remove = button(page, Babel.getInstance().getString("RemoveAction.pluginData"));
        SwingUtilities.invokeLater(remove::doClick);
        JOptionPane confirm = shownOptionPane();
        onEdt(() -> confirm.setValue(JOptionPane.YES_OPTION));
        await(() -> rowOf(table, "Renamed " + title) < 0);
        assertFalse(notes().containsValue("Renamed " + title));
    }

    /** The notes the store reads back, by UUID: their titles. */
    private static Map<String, String> notes() {
        // The plugin data of kind "note" is mapped from UUID to its presentable title.
        // Collectors.toMap throws IllegalStateException on a repeated UUID.
        return store.getCurrentRepository().findPluginData(main.notes, "note").stream().collect(Collectors.toMap(
                MTPluginData::getUUID, d -> main.notes.getPresentable(d).getTitle()));
    }

    // ---- content made through the store

    private static SymbolVariant variant(String id) {
        // The variant is searched across the variants of every symbol type, and orElseThrow fails
        // when no variant has the ID.
        return main.modelExtension.getSymbolTypes().stream().flatMap(t -> t.getVariants().stream())
                .filter(v -> v.getID().equals(id)).findFirst().orElseThrow();
    }

    /**
     * The symbol is saved and then read back from the workspace, so the caller holds the stored
     * entity. model does the same for models.
     */
    private static MTSymbol symbol(String variant, String title) throws MTRemoteChangeException {
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(variant(variant),
                UUID.randomUUID().toString());
        symbol.setTitle(title);
        symbol.save();
        return store.getCurrentWorkspace().findSymbol(symbol.getUUID());
    }

    private static MTAttributeType newAttributeType(String title) {
        // The attribute type is created with a fresh UUID, the given type string and null. It is
        // saved with its title and returned as created, not read back.
        MTAttributeType type = store.getCurrentRepository().createAttributeType(UUID.randomUUID().toString(),
                "se.pelrabex.rich.text", null);
        type.setTitle(title);
        type.save();
        return type;
    }

    /** The attribute type as the store reads it now. */
    private static MTAttributeType attributeType(String uuid) {
        // Each call reads every attribute type again, so every poll sees the store's current
        // state. orElseThrow fails if the UUID is absent.
        return store.getCurrentRepository().findAttributeTypes().stream().filter(t -> t.getUUID().equals(uuid))
                .findFirst().orElseThrow();
    }

    private static MTModel model(String title) throws MTRemoteChangeException {
        ModelType type = main.modelExtension.getModelTypes().get(0);
        MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
        model.setTitle(title);
        model.save();
        return store.getCurrentWorkspace().findModel(model.getUUID());
    }

    // ---- the actions as the result panel offers them

    /** Opens the query in a page of its own, as the shell opens one, and returns the page's component. */
    private static Component open(MTQuery query) throws Exception {
        // The new page is the first one found that was not open before the edit.
        List<Page<?>> before = main.shell.findAllPages();
        onEdt(() -> main.shell.edit(query, null));
        List<Page<?>> opened = main.shell.findAllPages();
        opened.removeAll(before);
        return opened.get(0).getComponent();
    }

    /** The table of the page's result panel. */
    private static JTable table(Component page) {
        // Takes the first result panel in the page and the first table inside it.
        QueryResultPanel panel = Popup.collect(page, QueryResultPanel.class, new ArrayList<>()).get(0);
        return Popup.collect(panel, JTable.class, new ArrayList<>()).get(0);
    }

    /** The page's toolbar button of the action of that name, or null. */
    private static JButton button(Component page, String name) {
        // Buttons are matched by tooltip text, not by label. The result is null when none matches,
        // which is what the await in the notes test waits through.
        return Popup.collect(page, JButton.class, new ArrayList<>()).stream()
                .filter(b -> name.equals(b.getToolTipText())).findFirst().orElse(null);
    }

    /** Types the title into the row's title cell, as the Rename button of the page's toolbar starts the edit. */
    private static void rename(Component page, JTable table, int row, String title) throws Exception {
        // getEditorComponent is non-null only while a cell is being edited. The button click must
        // therefore start the edit within the same task, before the text is set and the edit
        // stopped.
        String rename = Babel.getInstance().getString("ActionHandler.editTitle");
        // in one go: a change of the result model (a store event) ends the edit
        onEdt(() -> {
            table.setRowSelectionInterval(row, row);
            button(page, rename).doClick();
            ((JTextField) table.getEditorComponent()).setText(title);
            table.getCellEditor().stopCellEditing();
        });
    }

    /** The row whose title cell shows the title, or -1. */
    private static int rowOf(JTable table, String title) {
        // -1 means no row shows the title. The notes test relies on this for its ">= 0" and "< 0"
        // checks.
        return IntStream.range(0, table.getRowCount()).filter(row -> title.equals(table.getValueAt(row, 0)))
                .findFirst().orElse(-1);
    }

    /** The message dialog an action shows, once it is on screen. */
    private static JOptionPane shownOptionPane() throws InterruptedException {
        // The first JOptionPane inside any showing window is returned. The poll continues while
        // none is showing.
        return await(() -> Stream.of(Window.getWindows()).filter(Window::isShowing)
                .flatMap(w -> Popup.collect(w, JOptionPane.class, new ArrayList<>()).stream()).findFirst()
                .orElse(null));
    }

    /** A symbol selected in a result that shows it. */
    private static Selection selected(MTSymbol symbol) {
        // The query selects the symbol by UUID, and the same symbol is the single selected value.
        // The model overload below does the same.
        return new Selection(store.getCurrentWorkspace().createQuery().symbols()
                .selectByUUID(List.of(symbol.getUUID())), symbol);
    }

    private static Selection selected(MTModel model) {
        return new Selection(store.getCurrentWorkspace().createQuery().models()
                .selectByUUID(List.of(model.getUUID())), model);
    }

    private static QueryAction<?> action(Selection selection, String key) {
        // getActions returns groups of actions, which are flattened and matched by the localized
        // name. The failure message lists every name that was offered, and the action found must
        // be enabled.
        String name = Babel.getInstance().getString(key);
        List<QueryAction<?>> actions = main.queryActions.getActions(selection, selection.values).stream()
                .flatMap(List::stream).map(a -> (QueryAction<?>) a).collect(Collectors.toList());
        QueryAction<?> action = actions.stream().filter(a -> a.getName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not offered: "
                        + actions.stream().map(QueryAction::getName).collect(Collectors.toList())));
        assertTrue(action.isEnabled(), name + " is disabled");
        return action;
    }

    /** The entry of a lazy action's submenu, loaded as the context menu loads it (off the event thread). */
    private static QueryAction<?> lazy(QueryAction<?> action, String name) {
        // loadLazyActions runs on the calling test thread. The entry is matched by its name.
        assertTrue(action.isLazy());
        return action.loadLazyActions().stream().filter(a -> a.getName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + action.getName()));
    }

    /** Drags the row showing one title onto the row showing another, with the mouse on the row's handle. */
    private static void drag(Popup popup, String from, String to) throws Exception {
        // Each row wraps a JLabel, and source and target are matched by that label's text.
        RowContainer container = popup.find(RowContainer.class).get(0);
        List<RowComponent> rows = popup.find(RowComponent.class);
        RowComponent source = rows.stream().filter(r -> ((JLabel) r.getWrapped()).getText().equals(from))
                .findFirst().orElseThrow();
        RowComponent target = rows.stream().filter(r -> ((JLabel) r.getWrapped()).getText().equals(to))
                .findFirst().orElseThrow();
        onEdt(() -> {
            // The handle is the first component inside the source row whose cursor is set to
            // MOVE_CURSOR. The press is at its centre. The drag and release go to 5 pixels into
            // the target row at its vertical middle, converted from container to handle
            // coordinates.
            Component handle = Popup.collect(source, JComponent.class, new ArrayList<>()).stream()
                    .filter(c -> c.isCursorSet() && c.getCursor().getType() == Cursor.MOVE_CURSOR).findFirst()
                    .orElseThrow();
            Point start = new Point(handle.getWidth() / 2, handle.getHeight() / 2);
            Point end = SwingUtilities.convertPoint(container,
                    new Point(target.getX() + 5, target.getY() + target.getHeight() / 2), handle);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED}) {
                Point at = id == MouseEvent.MOUSE_PRESSED ? start : end;
                handle.dispatchEvent(new MouseEvent(handle, id, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1));
            }
        });
        // the rows are put in their new order when the drop animation ends
        await(() -> List.of(container.getComponents()).indexOf(source)
                > List.of(container.getComponents()).indexOf(target));
    }

    /**
     * invokeAndWait rethrows whatever the runnable throws, assertion errors included, wrapped in
     * InvocationTargetException.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Unlike FlowContent.await, this polls on the calling thread, every 50 ms for 20 seconds. A
     * value counts as met unless it is null or Boolean.FALSE, and the met value is returned. That
     * lets a poll yield a component, a row index or true.
     */
    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    /** A popup an action showed: its content, laid out in a dialog that is not shown, and its OK. */
    private static final class Popup {
        /**
         * These hold the popup's content, its OK runnable and its validity check, as handed to
         * showPopup.
         */
        final JComponent content;
        final Runnable onOk;
        final Supplier<Boolean> inputValid;

        Popup(JComponent content, Runnable onOk, Supplier<Boolean> inputValid) {
            this.content = content;
            this.onOk = onOk;
            this.inputValid = inputValid;
        }

        <C extends Component> List<C> find(Class<C> type) {
            List<C> found = new ArrayList<>();
            collect(content, type, found);
            return found;
        }

        /**
         * Walks the tree depth first like FlowContent.all, but appends to the given list and
         * returns that list.
         */
        private static <C extends Component> List<C> collect(Component c, Class<C> type, List<C> found) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    collect(child, type, found);
                }
            }
            return found;
        }

        /** OK as the popup commits it: only with valid input. */
        void ok() throws Exception {
            // A null validity check counts as valid. The check and the OK both run in one
            // event-thread task.
            onEdt(() -> {
                assertTrue(inputValid == null || inputValid.get(), "input not valid");
                onOk.run();
            });
        }
    }

    /** The result panel's side of the actions: the query, the selected values, and where popups and changes go. */
    private static final class Selection implements MTQueryActionProvider.Support {
        final MTQuery query;
        final List<Object> values;
        /**
         * Popups arrive from showPopup on whatever thread the action uses, and popup() takes them
         * with a 20 second timeout. added and errors are copy-on-write lists, so they can be read
         * while an action adds to them.
         */
        final BlockingQueue<Popup> popups = new LinkedBlockingQueue<>();
        final List<Object> added = new CopyOnWriteArrayList<>();
        final List<Throwable> errors = new CopyOnWriteArrayList<>();
        final MTRemoteChangeHandler errorHandler = new MTRemoteChangeHandler() {
            @Override
            public void remoteChangeException(MTRemoteChangeException ex) {
                errors.add(ex);
            }

            @Override
            public void unknownError(Throwable t) {
                errors.add(t);
            }
        };

        Selection(MTQuery query, Object... values) {
            this.query = query;
            // The values are copied into an ArrayList, so the list the actions receive can be
            // changed.
            this.values = new ArrayList<>(List.of(values));
        }

        /** Runs the action as its menu entry or button does, and returns the popup it shows, if any. */
        void perform(QueryAction<?> action) throws Exception {
            // The action is invoked at (10, 10) on the shell frame, with the selection's error
            // handler collecting failures.
            onEdt(() -> action.performAction(main.shell.getShellFrame(), new Point(10, 10), errorHandler));
        }

        /** Runs the action and returns the popup it shows, maybe after loading its content in the background. */
        Popup popup(QueryAction<?> action) throws Exception {
            perform(action);
            Popup popup = popups.poll(20, TimeUnit.SECONDS);
            assertNotNull(popup, action.getName() + " showed no popup");
            return popup;
        }

        /** Runs an action that first asks for confirmation in a message dialog, and answers Yes there. */
        void performConfirmed(QueryAction<?> action) throws Exception {
            // invokeLater lets the test thread find the confirmation pane and answer it with Yes
            // while the action waits for the answer.
            SwingUtilities.invokeLater(() -> action.performAction(main.shell.getShellFrame(), new Point(10, 10),
                    errorHandler));
            JOptionPane question = shownOptionPane();
            onEdt(() -> question.setValue(JOptionPane.YES_OPTION));
        }

        void assertNoErrors() {
            assertTrue(errors.isEmpty(), errors.toString());
        }

        @Override
        public Optional<String> getQueryID() {
            // An empty result here means the selection has no stored query ID.
            return Optional.empty();
        }

        @Override
        public MTQuery getQuery() {
            return query;
        }

        @Override
        public Optional<MTQueryResult> getQueryResult() {
            // Each call executes the query again.
            return Optional.of(query.execute());
        }

        @Override
        public Component getResultComponent() {
            return main.shell.getShellFrame();
        }

        @Override
        public boolean isEmptySelection() {
            return values.isEmpty();
        }

        @Override
        public List<Object> getAllValues() {
            return values;
        }

        @Override
        public MTQueryActionProvider.RevisionHandler createRevisionHandler(Component invoker, Point p) {
            // Any action that asks for a revision handler fails with
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public JDialog showPopup(JComponent content, Optional<String> description, Runnable onOk, Runnable onCancel,
                Supplier<Boolean> inputValid, Component invoker, Point p, boolean hideable) {
            // The dialog is packed so its content is laid out, but it is never shown. The
            // description, cancel runnable, invoker, point and hideable flag are not used.
            JDialog dialog = new JDialog(main.shell.getShellFrame());
            dialog.add(content);
            dialog.pack();
            popups.add(new Popup(content, onOk, inputValid));
            return dialog;
        }

        @Override
        public void showError(String errorMessage) {
            // Error messages become AssertionErrors in the same list that assertNoErrors checks.
            errors.add(new AssertionError(errorMessage));
        }

        @Override
        public void valueAdded(Object value) {
            // Created values are appended in the order they arrive. The tests read the first one.
            added.add(value);
        }

        @Override
        public void valuesUpdated(List<Object> values) {
        }

        @Override
        public void valuesRemoved(List<Object> values) {
        }

        @Override
        public void resultUpdated() {
        }
    }
}
