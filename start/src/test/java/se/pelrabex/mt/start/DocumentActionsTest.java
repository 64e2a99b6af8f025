/*
 * Runs each repository-document action of the result panel end to end, using the helpers shared
 * from ResultActionsTest. A test stores documents or document roots, wraps a query over them in a
 * Probe, and looks the action up by its resource key. It then sets the popup's widgets on the
 * event dispatch thread and commits through `probe.ok()`. After that it waits for the probe's
 * update and rereads the document from the document store, because the objects created here do not
 * show what the action saved. Link creation instead goes through the shell's document editor,
 * opened from the Create menu on a temporary window.
 */
package se.pelrabex.mt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.start.ResultActionsTest.action;
import static se.pelrabex.mt.start.ResultActionsTest.find;
import static se.pelrabex.mt.start.ResultActionsTest.findAll;
import static se.pelrabex.mt.start.ResultActionsTest.onEdt;
import static se.pelrabex.mt.start.ResultActionsTest.run;
import static se.pelrabex.mt.start.ResultActionsTest.shown;
import static se.pelrabex.mt.start.ResultActionsTest.unique;
import static se.pelrabex.mt.start.ResultActionsTest.ws;

import java.awt.Point;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.QueryAction;
import se.pelrabex.host.HostDocumentEditor;
import se.pelrabex.mt.documents.metadata.LinkType;
import se.pelrabex.mt.queries.actions.DuplicatePanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.start.ResultActionsTest.Probe;
import se.pelrabex.mt.ui.UIImageList;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.images.UIImageChooser;

/** The actions the result panel offers for repository documents, run as their popups commit them. */
class DocumentActionsTest {

    @Test
    void aDocumentTypeIsTicked() throws Exception {
        Main main = StartFixture.main();
        String title = "Policy " + unique();
        MTDocumentType type = main.store.getCurrentRepository().createDocumentType(UUID.randomUUID().toString());
        type.setTitle(title);
        type.save();
        MTDocument document = document(main, "https://example.com/" + unique());
        Probe probe = new Probe(documents(main, document), document);

        run(action(main, probe, "DocumentTypeAction.title"), probe);
        // The checkbox is matched by the new type's title; orElseThrow fails the test if the popup
        // does not offer it.
        UIMultiValueCheckBox box = findAll(probe.content(), UIMultiValueCheckBox.class).stream()
                .filter(b -> b.getText().equals(title)).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(() -> box.setState(UIMultiValueCheckBox.State.SELECTED));
        probe.ok();

        probe.awaitUpdate();
        // Exactly one type ID is expected: the one just ticked.
        assertEquals(List.of(type.getID()), reread(main, document).getDocumentTypes().stream()
                .map(MTDocumentTypeHeader::getID).collect(Collectors.toList()));
    }

    @Test
    void aDocumentRootIsPutInFrontOfTheLink() throws Exception {
        Main main = StartFixture.main();
        MTVariable root = root(main, "https://intranet.example/" + unique());
        // The link starts with the root's value, so the action can replace that prefix with the
        // root's key.
        MTDocument document = document(main, root.getValue() + "/handbook.pdf");
        // A link under another root keeps all that follows its placeholder, braces too.
        MTDocument moved = document(main, "${old}/{2024}/policy.pdf");
        Probe probe = new Probe(documents(main, document, moved), document, moved);

        run(action(main, probe, "DocumentRootAction.title"), probe);
        JComboBox<?> roots = find(probe.content(), JComboBox.class);
        SwingUtilities.invokeAndWait(() -> roots.setSelectedItem(root));
        probe.ok();

        probe.awaitUpdate();
        assertEquals("${" + root.getKey() + "}/handbook.pdf", reread(main, document).getContent());
        assertEquals("${" + root.getKey() + "}/{2024}/policy.pdf", reread(main, moved).getContent());
    }

    @Test
    void linksAreMatchedToTheirRoots() throws Exception {
        Main main = StartFixture.main();
        MTVariable root = root(main, "https://wiki.example/" + unique());
        MTDocument document = document(main, root.getValue() + "/start");
        Probe probe = new Probe(documents(main, document), document);

        run(action(main, probe, "MatchDocumentRootAction.title"), probe);
        // The one document whose link starts with the root's value shows as the only row before
        // commit.
        assertEquals(1, find(probe.content(), JTable.class).getRowCount());
        probe.ok();

        probe.awaitUpdate();
        assertEquals("${" + root.getKey() + "}/start", reread(main, document).getContent());
    }

    @Test
    void copyOnPublishAndShowInPanelAreSwitchedOn() throws Exception {
        Main main = StartFixture.main();
        MTDocument document = document(main, "https://example.com/" + unique());

        for (String key : List.of("CopyOnPublishAction.title", "ShowInPanelAction.title")) {
            // Each pass gets a fresh Probe built over a reread document, so the second action
            // starts from what the first saved.
            Probe probe = new Probe(documents(main, document), reread(main, document));
            run(action(main, probe, key), probe);
            JComboBox<?> onOff = find(probe.content(), JComboBox.class);
            // The combo's items are Booleans, so `true` switches the flag on.
            SwingUtilities.invokeAndWait(() -> onOff.setSelectedItem(true));
            probe.ok();
            probe.awaitUpdate();
        }
        assertTrue(reread(main, document).isCopyOnPublish());
        assertTrue(reread(main, document).isShowInPanel());
    }

    @Test
    void checkLinksRewritesAFilePathAsAFileUrl() throws Exception {
        Main main = StartFixture.main();
        String name = unique();
        // A Windows path with a space and no scheme.
        MTDocument document = document(main, "C:\\Docs\\Hand book " + name + ".pdf");
        Probe probe = new Probe(documents(main, document), document);

        run(action(main, probe, "CheckLinksAction.title"), probe);
        JTable rows = find(probe.content(), JTable.class);
        // The row count and enabled state are read on the event dispatch thread, and the test
        // waits until the single row is ready to tick.
        probe.await(() -> onEdt(() -> rows.getRowCount() == 1 && rows.isEnabled()));
        // Ticks column 0 of the only row, which marks it for rewriting.
        SwingUtilities.invokeAndWait(() -> rows.getModel().setValueAt(true, 0, 0));
        probe.ok();

        String fixed = "file:///C:/Docs/Hand%20book%20" + name + ".pdf";
        // Polls the stored content instead of waiting for the probe's update.
        probe.await(() -> fixed.equals(reread(main, document).getContent()));
    }

    @Test
    void duplicatesAreReplacedByTheDocumentKept() throws Exception {
        Main main = StartFixture.main();
        String link = "https://example.com/" + unique();
        MTDocument kept = document(main, link);
        // Both documents carry the same link, which is what makes them duplicates.
        MTDocument duplicate = document(main, link);
        Probe probe = new Probe(documents(main, kept, duplicate), kept, duplicate);

        run(action(main, probe, "DocumentFindDuplicatesAction.title"), probe);
        // Commits only once the duplicate panel has been built.
        probe.await(() -> find(probe.content(), DuplicatePanel.class));
        probe.ok();

        probe.awaitUpdate();
        // Only one of the two IDs is still found after the merge.
        assertEquals(1, main.store.getDocumentStore().findDocuments(List.of(kept.getID(), duplicate.getID())).size());
    }

    @Test
    void anIconIsChosenFromTheLibrary() throws Exception {
        Main main = StartFixture.main();
        MTDocument document = document(main, "https://example.com/" + unique());
        Probe probe = new Probe(documents(main, document), document);

        QueryAction iconAction = action(main, probe, "DocumentIconAction.title");
        assertTrue(iconAction.isEnabled());
        // Queued with invokeLater so the test thread is free to find the chooser while the action
        // is still running.
        SwingUtilities.invokeLater(() -> iconAction.performAction(probe.invoker, new Point(0, 0), probe));
        UIImageChooser chooser = probe.await(() -> shown(UIImageChooser.class));
        // Waits until the image list is showing and holds at least one image, and returns null
        // until then.
        UIImageList icons = probe.await(() -> onEdt(() -> {
            UIImageList list = find(chooser, UIImageList.class);
            return list != null && list.isShowing() && list.getModel().getSize() > 0 ? list : null;
        }));
        // Selecting, closing with `true` and reading the chosen URL run in one event-dispatch
        // task, so nothing changes the selection in between.
        URL icon = onEdt(() -> {
            icons.setSelectedIndex(0);
            chooser.close(true);
            return (URL) icons.getSelectedValue();
        });

        probe.awaitUpdate();
        assertEquals(icon.toString(), reread(main, document).getIcon().toString());
    }

    /** The link is substituted and checked before the desktop's browser gets it; one that is no URL is refused. */
    @Test
    void openLinkRefusesALinkThatIsNoUrl() throws Exception {
        Main main = StartFixture.main();
        // A UNC path, "\\fileserver\…\handbook.pdf".
        MTDocument document = document(main, "\\\\fileserver\\" + unique() + "\\handbook.pdf");
        Probe probe = new Probe(documents(main, document), document);

        run(action(main, probe, "OpenLinkAction.title"), probe);
        JOptionPane message = probe.await(() -> shown(JOptionPane.class));
        // The message must be exactly the resource string for an invalid URL.
        assertEquals(Babel.getInstance().getString("OpenLinkAction.invalidUrl"), message.getMessage());
        // Setting the value answers the option pane so its dialog closes.
        SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
    }

    /** "Link to a document" opens the shell's editor; a link another document has warns; Save adds the document. */
    @Test
    void aNewLinkIsWarnedOfAndSaved() throws Exception {
        Main main = StartFixture.main();
        String link = "https://example.com/" + unique();
        MTDocument other = document(main, link);
        String title = "Linked " + unique();
        // A query over all document sources, with no documents behind the probe.
        Probe probe = new Probe(ws(main).createQuery().documentSources().selectAll());

        HostDocumentEditor editor = newLinkEditor(main, probe);
        List<JTextField> fields = findAll(editor, JTextField.class);
        // Field 0 takes the title and field 1 the link. postActionEvent fires the link field's
        // action as Enter would, which makes the editor check the link against stored documents.
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(title);
            fields.get(1).setText(link);
            fields.get(1).postActionEvent();
        });
        // A label must name the stored document that already has this link.
        assertTrue(findAll(editor, JLabel.class).stream().anyMatch(l -> l.getText().contains(other.getTitle())));

        Document saved = save(editor, probe);
        assertEquals(title, saved.getTitle());
        assertEquals(link, main.store.getDocumentStore().findDocuments(List.of(DocumentBridge.asMTDocument(saved)
                .get().getID())).get(0).getContent());
    }

    /**
     * A root chosen in the editor starts the link as its key, so the root's query lists the document; the icon
     * follows the link's extension.
     */
    @Test
    void aNewLinkTakesTheChosenRootAndTheIconOfItsExtension() throws Exception {
        Main main = StartFixture.main();
        MTVariable root = root(main, "https://intranet.example/" + unique());
        LinkType linkType = (LinkType) main.documentSource.getMetaData().type(LinkType.ID);
        Probe probe = new Probe(ws(main).createQuery().documentSources().selectAll());
        // The editor's root choices come from the link type's prefixes, so the test waits until
        // the new root's "${key}" is among them.
        probe.await(() -> linkType.getInputDescriptor().get().getPrefixes().stream()
                .anyMatch(prefix -> prefix.getKey().equals("${" + root.getKey() + "}")));

        HostDocumentEditor editor = newLinkEditor(main, probe);
        JTextField link = findAll(editor, JTextField.class).get(1);
        SwingUtilities.invokeAndWait(() -> {
            // Choosing the root puts its key into the link field, and the path is appended to that
            // text.
            find(editor, JComboBox.class).setSelectedItem(root.getTitle());
            link.setText(link.getText() + "/handbook.pdf");
        });
        MTDocument pdf = DocumentBridge.asMTDocument(save(editor, probe)).get();
        assertEquals("${" + root.getKey() + "}/handbook.pdf", reread(main, pdf).getContent());
        assertEquals("icon:16/pdf.png", reread(main, pdf).getIcon().toString());
        // Querying by this document root must list the new document and no other.
        assertEquals(List.of(pdf.getID()), ws(main).createQuery().documents().selectAll()
                .withDocumentRoots(false, root).execute().getIDs(MTDocument.class));

        // save() returns the first recorded update, so the earlier one must be cleared first.
        probe.updates.clear();
        HostDocumentEditor second = newLinkEditor(main, probe);
        SwingUtilities.invokeAndWait(() -> findAll(second, JTextField.class).get(1).setText("https://example.com/notes.txt"));
        // A ".txt" link gets no icon, unlike ".pdf".
        assertEquals(null, reread(main, DocumentBridge.asMTDocument(save(second, probe)).get()).getIcon());
    }

    /** "Link to a document" as the result panel's Create menu offers it: the shell's editor, once shown. */
    private static HostDocumentEditor newLinkEditor(Main main, Probe probe) throws Exception {
        // A temporary shown window gives the invoker a screen to show the Create menu on; it is
        // disposed once the editor is up.
        JFrame window = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            window.add(probe.invoker);
            window.pack();
            window.setVisible(true);
        });
        run(action(main, probe, "CreateAction.document"), probe);
        // The menu item is matched by its localized text from the DocumentStrings bundle.
        String kind = ResourceBundle.getBundle("DocumentStrings").getString("Link.create.title");
        FlowContent.clickShown(JMenuItem.class, kind);
        HostDocumentEditor editor = probe.await(() -> shown(HostDocumentEditor.class));
        window.dispose();
        return editor;
    }

    /** Save in the editor: the document as the result panel is given it once stored. */
    private static Document save(HostDocumentEditor editor, Probe probe) throws Exception {
        // The Save button is found by its text, and orElseThrow fails the test if it is absent.
        SwingUtilities.invokeAndWait(() -> findAll(editor, JButton.class).stream()
                .filter(b -> b.getText().equals("Save")).findFirst().orElseThrow().doClick());
        return (Document) probe.await(() -> probe.updates.isEmpty() ? null : probe.updates.get(0));
    }

    /**
     * Stores a document with a random ID, a unique title and the given link as content.
     */
    static MTDocument document(Main main, String link) {
        MTDocument document = main.store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
        document.setTitle("Document " + unique());
        document.setContent(link);
        document.save();
        return document;
    }

    static MTVariable root(Main main, String value) {
        // A variable of kind "mtDocumentRoot" under a unique key, holding the given value.
        MTVariable root = main.store.getCurrentRepository().createVariable("mtDocumentRoot", unique());
        root.setValue(value);
        root.save();
        return root;
    }

    static MTQuery documents(Main main, MTDocument... documents) {
        // Selects exactly the given documents by ID.
        return ws(main).createQuery().documents()
                .select(Stream.of(documents).map(MTDocument::getID).collect(Collectors.toList()));
    }

    static MTDocument reread(Main main, MTDocument document) {
        // `get(0)` throws if the document is no longer stored.
        return main.store.getDocumentStore().findDocuments(List.of(document.getID())).get(0);
    }
}
