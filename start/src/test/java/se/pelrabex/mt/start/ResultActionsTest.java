/*
 * Drives the query-result actions (subscribers, groups, import, merge, search and replace, prefix
 * lock, permission group, export, translation status) the way the result panel does, then checks
 * their effect by reading the store again. Probe stands in for the panel: it hands the provider a
 * query and a selection, keeps each popup's content and its OK callback without showing it, and
 * records the change notifications and errors the action reports. A typical test looks up an
 * action by its localized name, runs it, fills in the popup, calls ok, waits in awaitUpdate for a
 * notification, and then rereads. The helpers at the end build store objects, find components in a
 * tree, and run calls on the event thread.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.QueryAction;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.MTGroupImpl;
import se.pelrabex.mt.store.MTLanguageImpl;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.ui.checklist.impl.ChecklistItem;

/** Actions on selected results, got and run as the result panel does, checked by reading the store again. */
class ResultActionsTest {

    @Test
    void modelSubscribersAreSetFromTheChecklist() throws Exception {
        Main main = StartFixture.main();
        MTSubscriber subscriber = subscriber(main, unique() + "@example.com");
        MTCompleteModel model = model(main, "Subscribed " + unique());
        // The probe's query selects the model by its ID, and its selection holds the model object
        // itself, as a result panel row would.
        Probe probe = new Probe(ws(main).createQuery().models().select(List.of(model.getID())), model);

        run(action(main, probe, "SubscriberAction.title"), probe);
        check(probe, subscriber.getId());
        probe.ok();

        // Waits for the action's change notification before rereading, so the assertions see the
        // saved links on both sides.
        probe.awaitUpdate();
        assertEquals(List.of(subscriber.getId()), reread(main, model).getSubscribers().stream()
                .map(MTSubscriber::getId).collect(Collectors.toList()));
        assertTrue(reread(main, subscriber).getModels().contains(model.getID()));
    }

    @Test
    void subscribersJoinAndLeaveAGroup() throws Exception {
        Main main = StartFixture.main();
        MTSubscriber member = subscriber(main, unique() + "@example.com");
        String name = "Group " + unique();
        MTSubscriber group = main.store.getServer().createSubscriberGroup(name);
        group.save();

        // Adding runs before removing; the second pass depends on the membership the first pass
        // created.
        for (String key : List.of("SubscriberGroupAction.addToGroup", "SubscriberGroupAction.removeFromGroup")) {
            // A new probe each pass, built around a freshly reread member, so the selection
            // reflects the group membership as it stands.
            Probe probe = new Probe(ws(main).createQuery().subscribers().select(List.of(member.getId())),
                    reread(main, member));
            // The group action's entries load lazily on the event thread, one per group; the entry
            // named after the new group is the one run.
            List<? extends QueryAction> entries = onEdt(() -> action(main, probe, key).loadLazyActions());
            QueryAction entry = entries.stream().filter(a -> a.getName().equals(name)).findFirst().orElseThrow();
            run(entry, probe);
            probe.awaitUpdate();
            // Expected true after addToGroup and false after removeFromGroup.
            assertEquals(key.endsWith("addToGroup"), reread(main, member).isMemberOfGroup(group), key);
        }
    }

    @Test
    void aSubscriberSubscribesToAModel() throws Exception {
        Main main = StartFixture.main();
        MTSubscriber subscriber = subscriber(main, unique() + "@example.com");
        MTCompleteModel model = model(main, "Followed " + unique());
        Probe probe = new Probe(ws(main).createQuery().subscribers().select(List.of(subscriber.getId())), subscriber);

        run(action(main, probe, "SubscribeToAction.title"), probe);
        check(probe, model.getID());
        probe.ok();

        probe.awaitUpdate();
        assertEquals(List.of(model.getID()), new ArrayList<>(reread(main, subscriber).getModels()));
        assertTrue(reread(main, model).getSubscribers().stream().anyMatch(s -> s.getId() == subscriber.getId()));
    }

    @Test
    void subscribersAreImportedFromACsvFile(@TempDir Path dir) throws Exception {
        Main main = StartFixture.main();
        String known = subscriber(main, unique() + "@example.com").getEmail();
        String added = unique() + "@example.com";
        // Four data rows: a new address, the address of the subscriber just made, an address
        // without an @, and a row with only two columns.
        Path csv = Files.writeString(dir.resolve("people.csv"), "First Name,Last Name,E-mail Address\n"
                + "Ada,Lovelace," + added + "\nKnown,Person," + known + "\nNo,Mail,not-an-address\nShort,Row\n");
        Probe probe = new Probe(ws(main).createQuery().subscribers().selectAll());

        QueryAction importAction = action(main, probe, "ImportAction.title");
        assertTrue(importAction.isEnabled());
        // Started with invokeLater because the action opens a modal file chooser, which would
        // block the event thread until approved below.
        SwingUtilities.invokeLater(() -> importAction.performAction(probe.invoker, new Point(0, 0), probe));
        JFileChooser chooser = probe.await(() -> shown(JFileChooser.class));
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(csv.toFile());
            chooser.approveSelection();
        });
        probe.awaitUpdate();
        // After the import reports its update, a summary message is shown and answered with OK so
        // it closes.
        JOptionPane summary = probe.await(() -> shown(JOptionPane.class));
        SwingUtilities.invokeAndWait(() -> summary.setValue(JOptionPane.OK_OPTION));

        List<String> emails = main.store.getNotificationStore().findSubscriberEmails();
        assertTrue(emails.contains(added), added);
        // The address already known must appear exactly once, so the import does not add it a
        // second time.
        assertEquals(1, emails.stream().filter(known::equals).count());
        assertFalse(emails.contains("not-an-address"));
    }

    @Test
    void mergeKeepsTheChosenSymbolAndDropsTheOther() throws Exception {
        Main main = StartFixture.main();
        MTCompleteSymbol kept = symbol(main, "Kept " + unique());
        MTCompleteSymbol merged = symbol(main, "Merged " + unique());
        Probe probe = new Probe(symbols(main, kept, merged), kept, merged);

        run(action(main, probe, "MergeAction.title"), probe);
        // The merge popup lists the symbols to keep; the test expects index 0 to be kept, the
        // first symbol in the selection.
        JList<?> list = find(probe.content(), JList.class);
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        probe.ok();

        probe.awaitUpdate();
        // All headers in the workspace are narrowed to the two UUIDs; only the kept one may
        // remain.
        assertEquals(List.of(kept.getUUID()), ws(main).findSymbolHeaders().stream().map(MTSymbolHeader::getUUID)
                .filter(uuid -> uuid.equals(kept.getUUID()) || uuid.equals(merged.getUUID())).collect(Collectors.toList()));
    }

    @Test
    void searchAndReplaceRewritesTheMatchingTitles() throws Exception {
        Main main = StartFixture.main();
        String id = unique();
        MTCompleteSymbol symbol = symbol(main, "Approve invoice " + id);

        // The second replacement holds a dollar sign, which is written as it stands.
        for (String[] replace : new String[][] {{"invoice", "order"}, {"order", "US$ order"}}) {
            Probe probe = new Probe(symbols(main, symbol), reread(main, symbol));
            run(action(main, probe, "SearchReplaceAction.title"), probe);
            // The first and second text fields in tree order are taken as the search and the
            // replacement text.
            List<JTextField> fields = findAll(probe.content(), JTextField.class);
            SwingUtilities.invokeAndWait(() -> {
                fields.get(0).setText(replace[0]);
                fields.get(1).setText(replace[1]);
            });
            probe.ok();

            probe.awaitUpdate();
            assertEquals("Approve " + replace[1] + " " + id, reread(main, symbol).getTitle());
        }
    }

    @Test
    void prefixLockIsSetAndCleared() throws Exception {
        Main main = StartFixture.main();
        MTCompleteSymbol symbol = symbol(main, "Locked " + unique());

        // Lock runs first, then unlock; the prefixLocked flag read from the server must be true
        // after the lock pass and false after the unlock pass.
        for (String key : List.of("LockPrefixAction.lockTitle", "LockPrefixAction.unlockTitle")) {
            Probe probe = new Probe(symbols(main, symbol), reread(main, symbol));
            run(action(main, probe, key), probe);
            probe.awaitUpdate();
            assertEquals(!key.contains("unlock"), stored(main, symbol).getBoolean("prefixLocked"), key);
        }
    }

    @Test
    void aPermissionGroupIsChosenForASymbol() throws Exception {
        Main main = StartFixture.main();
        MTCompleteSymbol symbol = symbol(main, "Guarded " + unique());
        String title = "Editors " + unique();
        // The group constructor is not public, so it is reached by reflection with the store, a
        // new UUID string and the current repository's ID.
        Constructor<MTGroupImpl> create = MTGroupImpl.class.getDeclaredConstructor(MTStoreImpl.class, String.class,
                long.class);
        create.setAccessible(true);
        MTGroupImpl editors = create.newInstance(main.store, UUID.randomUUID().toString(),
                main.store.getCurrentRepository().getID());
        editors.setTitle(title);
        editors.save();
        Probe probe = new Probe(symbols(main, symbol), symbol);

        run(action(main, probe, "GroupAction.title"), probe);
        JComboBox<?> groups = find(probe.content(), JComboBox.class);
        SwingUtilities.invokeAndWait(() -> {
            // Selects the entry whose title matches; with no break, a later match would replace an
            // earlier one.
            for (int i = 0; i < groups.getItemCount(); i++) {
                if (((MTPermissionGroup) groups.getItemAt(i)).getTitle().equals(title)) {
                    groups.setSelectedIndex(i);
                }
            }
        });
        probe.ok();

        probe.awaitUpdate();
        // The server keeps the chosen group as a nested value map whose uuid must be the new
        // group's.
        assertEquals(editors.getUUID(), stored(main, symbol).getValueMap("group").getString("uuid"));
    }

    @Test
    void exportWritesTheSelectedModelsToTheChosenFile(@TempDir Path dir) throws Exception {
        Main main = StartFixture.main();
        MTCompleteModel model = model(main, "Exported " + unique());
        Path file = dir.resolve("models.bmt");
        Probe probe = new Probe(ws(main).createQuery().models().select(List.of(model.getID())), model);

        QueryAction export = action(main, probe, "ExportAction.title");
        assertTrue(export.isEnabled());
        SwingUtilities.invokeLater(() -> export.performAction(probe.invoker, new Point(0, 0), probe));
        JFileChooser chooser = probe.await(() -> shown(JFileChooser.class));
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });

        // Waits until the file exists and ends with the closing export tag, so a partly written
        // file is not read; null keeps polling.
        String xml = probe.await(() -> Files.exists(file) && Files.readString(file).endsWith("</export>")
                ? Files.readString(file) : null);
        assertTrue(xml.contains("type=\"MTCompleteModel\"") && xml.contains("uuid=\"" + model.getUUID() + "\"")
                && xml.contains(model.getTitle()), xml);
    }

    @Test
    void translationStatusIsSetForAllLanguages() throws Exception {
        Main main = StartFixture.main();
        MTLanguage english = main.store.getCurrentLanguage();
        Constructor<MTLanguageImpl> create = MTLanguageImpl.class.getDeclaredConstructor(MTStoreImpl.class,
                String.class, String.class, String.class);
        create.setAccessible(true);
        MTLanguageImpl swedish = create.newInstance(main.store, UUID.randomUUID().toString(), "Svenska " + unique(), "sv");
        // The proxy answers false to every method returning boolean and null to all others, which
        // lets the copy from English run without a progress display.
        assertNotNull(swedish.createByCopy((ProgressCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProgressCallback.class}, (proxy, method, args) -> method.getReturnType() == boolean.class
                        ? false : null), english));
        try {
            MTCompleteSymbol symbol = symbol(main, "Translated " + unique());
            Probe probe = new Probe(symbols(main, symbol), symbol);

            run(action(main, probe, "TranslationStatusAction.title"), probe);
            String untranslated = Babel.getInstance().getString("TranslationStatusUI.untranslated");
            // The radio button is picked by its localized label, not by its position.
            JRadioButton choice = findAll(probe.content(), JRadioButton.class).stream()
                    .filter(b -> b.getText().equals(untranslated)).findFirst().orElseThrow();
            SwingUtilities.invokeAndWait(() -> choice.setSelected(true));
            probe.ok();

            probe.awaitUpdate();
            assertFalse(reread(main, symbol).isTranslated(swedish));
        } finally {
            // The new language is removed even when the test fails, so it does not stay in the
            // store.
            main.store.languageRemoved(swedish);
        }
    }

    // --- how the result panel gets and runs actions

    static String unique() {
        // The first 8 characters of a random UUID, which are hex digits with no hyphen, for
        // example "3f2a9c1e".
        return UUID.randomUUID().toString().substring(0, 8);
    }

    static MTWorkspace ws(Main main) {
        return main.store.getCurrentWorkspace();
    }

    static MTSubscriber subscriber(Main main, String email) {
        MTSubscriber subscriber = main.store.getServer().createSubscriber(email);
        subscriber.save();
        return subscriber;
    }

    static MTCompleteModel model(Main main, String title) throws MTRemoteChangeException {
        // Uses the first model type the extension offers and a new random UUID string as the
        // model's identifier.
        MTCompleteModel model = ws(main).createModel(main.modelExtension.getModelTypes().get(0),
                UUID.randomUUID().toString());
        model.setTitle(title);
        model.save();
        return model;
    }

    static MTCompleteSymbol symbol(Main main, String title) throws Exception {
        // Uses the first variant of the first symbol type the extension offers.
        MTCompleteSymbol symbol = ws(main).createSymbol(main.modelExtension.getSymbolTypes().get(0).getVariants().get(0),
                UUID.randomUUID().toString());
        symbol.setTitle(title);
        symbol.save();
        return symbol;
    }

    static MTQuery symbols(Main main, MTSymbol... symbols) {
        return ws(main).createQuery().symbols().select(Stream.of(symbols).map(MTSymbol::getID).collect(Collectors.toList()));
    }

    static MTSymbol reread(Main main, MTSymbol symbol) {
        // Runs a fresh query for the symbol's ID and returns its first hit; an empty result makes
        // next() throw NoSuchElementException.
        return symbols(main, symbol).execute().getIterator(MTSymbol.class).iterator().next();
    }

    /** The symbol as the server keeps it, past the store's cache, which holds the objects the action changed. */
    static ValueMap stored(Main main, MTSymbol symbol) {
        // A one-ID request, so the first value map is the symbol's.
        return main.store.service(SymbolService.class).getSymbols(List.of(symbol.getID())).get(0);
    }

    static MTModel reread(Main main, MTModel model) {
        return ws(main).createQuery().models().select(List.of(model.getID())).execute()
                .getIterator(MTModel.class).iterator().next();
    }

    static MTSubscriber reread(Main main, MTSubscriber subscriber) {
        return ws(main).createQuery().subscribers().select(List.of(subscriber.getId())).execute()
                .getIterator(MTSubscriber.class).iterator().next();
    }

    /** The action of that name among the groups the provider offers for the probe's selection. */
    static QueryAction action(Main main, Probe probe, String key) {
        // The provider returns groups of actions; they are flattened and matched by localized
        // name, and a missing name fails with the names that were offered.
        String name = Babel.getInstance().getString(key);
        List<QueryAction> actions = main.queryActions.getActions(probe, probe.selection).stream()
                .flatMap(List::stream).collect(Collectors.toList());
        return actions.stream().filter(a -> a.getName().equals(name)).findFirst().orElseThrow(() ->
                new AssertionError("no " + name + " among " + actions.stream().map(QueryAction::getName)
                        .collect(Collectors.toList())));
    }

    /** Runs the action on the event thread as the context menu does, enabled as the menu item would be. */
    static void run(QueryAction action, Probe probe) throws Exception {
        // isEnabled is read on the event thread, as the menu would read it. Probe's showPopup
        // packs but never shows its dialog, so invokeAndWait does not block here; actions that
        // open a modal chooser are started with invokeLater instead.
        assertTrue(onEdt(action::isEnabled), action.getName() + " enabled");
        SwingUtilities.invokeAndWait(() -> action.performAction(probe.invoker, new Point(0, 0), probe));
    }

    /** Ticks the checklist row of that id in the popup's checklist, once it shows its value. */
    static void check(Probe probe, long id) throws Exception {
        // First waits for the checklist table, then polls on the event thread for the row whose
        // item has this ID and a loaded value.
        JTable table = probe.await(() -> find(probe.content(), JTable.class));
        probe.await(() -> onEdt(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                ChecklistItem<?, ?> item = (ChecklistItem<?, ?>) table.getModel().getValueAt(row, 0);
                // The ID is boxed to Long before the equals call, and a row whose value is not yet
                // present is passed over until a later poll.
                if (Long.valueOf(id).equals(item.getID()) && item.getValue().isPresent()) {
                    item.setSelected(true);
                    return true;
                }
            }
            // null rather than false, so await keeps polling until the row is ticked.
            return null;
        }));
    }

    /** The component of that type in a window on screen, as a modal dialog shows it. */
    static <C> C shown(Class<C> type) throws Exception {
        // Scans the windows on the event thread, looks only in those showing, and returns the
        // first match in the first window that has one, or null to keep polling.
        return onEdt(() -> {
            for (Window window : Window.getWindows()) {
                C found = window.isShowing() ? find(window, type) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
    }

    /**
     * Depth-first and pre-order, including the root itself, so the list follows the order of the
     * component tree.
     */
    static <C> List<C> findAll(Component root, Class<C> type) {
        List<C> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }

    /**
     * Returns the first match in the same pre-order as findAll, or null when the tree has none.
     */
    static <C> C find(Component root, Class<C> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                C found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The lists carry the result and any exception out of the lambda; a checked or runtime
     * exception from the call is rethrown on the caller's thread as it stands. A null result is
     * kept, since ArrayList holds nulls.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        List<T> result = new ArrayList<>();
        List<Exception> failure = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                failure.add(e);
            }
        });
        if (!failure.isEmpty()) {
            throw failure.get(0);
        }
        return result.get(0);
    }

    /**
     * The result panel's side of the actions: the query and the selection, and popups shown as the panel shows them
     * (in a dialog, packed so its content loads, not shown) with their OK path kept for the test to take.
     */
    static final class Probe implements MTQueryActionProvider.Support, MTRemoteChangeHandler {
        /**
         * The query the actions read through getQuery and getQueryResult.
         */
        final MTQuery query;
        /**
         * The selected row objects, passed to the provider and returned by getAllValues.
         */
        final List<Object> selection;
        /**
         * The component handed to actions as their invoker and returned as the result component.
         */
        final JPanel invoker = new JPanel();
        /**
         * Filled from the store's notification thread and read by the test thread, hence the
         * copy-on-write lists.
         */
        final List<Object> updates = new CopyOnWriteArrayList<>();
        final List<Object> errors = new CopyOnWriteArrayList<>();
        /**
         * Written on the event thread in showPopup and read from the test thread, hence volatile.
         */
        private volatile JDialog popup;
        private volatile Runnable onOk;
        private volatile Supplier<Boolean> inputValid;

        Probe(MTQuery query, Object... selection) {
            this.query = query;
            this.selection = List.of(selection);
        }

        JComponent content() throws Exception {
            // The first component of the content pane is the content that showPopup added; null
            // keeps polling until a popup exists.
            return await(() -> popup == null ? null : (JComponent) popup.getContentPane().getComponent(0));
        }

        /** The popup's OK button, once it takes the input: the callback runs and the popup closes. */
        void ok() throws Exception {
            // Waits until a popup has given its OK callback and its input check passes on the
            // event thread; a popup with no check counts as valid.
            await(() -> onOk != null && onEdt(() -> inputValid == null || inputValid.get()));
            // Running the callback and disposing the dialog in one event-thread task mirrors a
            // press of the popup's OK button.
            SwingUtilities.invokeAndWait(() -> {
                onOk.run();
                popup.dispose();
            });
        }

        void awaitUpdate() throws Exception {
            // The list, not a boolean, ends the wait once it is non-empty; any recorded error then
            // fails the test.
            await(() -> updates.isEmpty() ? null : updates);
            assertEquals(List.of(), errors);
        }

        <T> T await(Callable<T> condition) throws Exception {
            // Polls every 50 ms for up to 20 seconds. A result counts as met unless it is null or
            // Boolean.FALSE, so a condition can return either true or the value it waits for, such
            // as a component.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            while (System.nanoTime() < end) {
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(50);
            }
            // The recorded errors go into the timeout message, since a failed action often shows
            // up only there.
            throw new AssertionError("timed out; errors: " + errors);
        }

        @Override
        public Optional<String> getQueryID() {
            // An empty ID: the probe's query has no saved ID.
            return Optional.empty();
        }

        @Override
        public MTQuery getQuery() {
            return query;
        }

        @Override
        public Optional<MTQueryResult> getQueryResult() {
            // Executes the query on every call, so each caller gets a fresh result.
            return Optional.of(query.execute());
        }

        @Override
        public Component getResultComponent() {
            return invoker;
        }

        @Override
        public boolean isEmptySelection() {
            return selection.isEmpty();
        }

        @Override
        public List<Object> getAllValues() {
            return selection;
        }

        @Override
        public MTQueryActionProvider.RevisionHandler createRevisionHandler(Component invoker, Point p) {
            // A locked revision is recorded as an error, so awaitUpdate fails on it; showing the
            // locked revisions does nothing.
            return new MTQueryActionProvider.RevisionHandler() {
                @Override
                public void addLockedRevision(Object value) {
                    errors.add(value);
                }

                @Override
                public void showLockedRevisions() {
                }
            };
        }

        @Override
        public JDialog showPopup(JComponent content, Optional<String> description, Runnable onOk, Runnable onCancel,
                Supplier<Boolean> inputValid, Component invoker, Point p, boolean hideable) {
            // An ownerless dialog, packed so its content is laid out and loads but never made
            // visible; the callback, the check and the dialog are kept for ok and content.
            JDialog dialog = new JDialog((Window) null);
            dialog.add(content);
            dialog.pack();
            this.onOk = onOk;
            this.inputValid = inputValid;
            this.popup = dialog;
            return dialog;
        }

        @Override
        public void showError(String errorMessage) {
            // A reported error message is recorded so awaitUpdate and the timeout message surface
            // it.
            errors.add(errorMessage);
        }

        @Override
        public void valueAdded(Object value) {
            updates.add(value);
        }

        @Override
        public void valuesUpdated(List<Object> values) {
            // The updated values are recorded, followed by a marker entry.
            updates.addAll(values);
            updates.add("updated");
        }

        @Override
        public void valuesRemoved(List<Object> values) {
            // Only a marker is recorded for removals; the removed values are not kept.
            updates.add("removed");
        }

        @Override
        public void resultUpdated() {
            updates.add("result");
        }

        @Override
        public void remoteChangeException(MTRemoteChangeException ex) {
            // Remote change failures go to the error list, which fails awaitUpdate.
            errors.add(ex);
        }

        @Override
        public void unknownError(Throwable t) {
            errors.add(t);
        }
    }
}
