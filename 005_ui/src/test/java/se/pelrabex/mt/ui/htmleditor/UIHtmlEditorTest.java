/*
 * Edits an HTML document through UIHtmlEditor's own calls and checks the markup getFixedContent
 * returns: a link set on a selected word, an image and a 2 by 3 table inserted at the caret, and
 * an empty paragraph kept as a non-breaking space. It then checks that the remove-hyperlink button
 * is enabled only while the selection lies on the link, and that pressing it strips the anchor but
 * keeps the text. Everything runs on the event thread in one Edt.run block.
 */
package se.pelrabex.mt.ui.htmleditor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.Edt;

class UIHtmlEditorTest {

    @Test
    void insertedLinkImageAndTableComeBackInTheContentAndTheLinkCanBeRemoved() throws Exception {
        Edt.run(() -> {
            UIHtmlEditor editor = new UIHtmlEditor(false, null, null);
            JEditorPane pane = Edt.find(editor, JEditorPane.class, p -> true);
            editor.setContent("<html><body><p>See the model here</p><p></p></body></html>");
            // Offsets come from the document's plain text, not the HTML, because select and
            // setCaretPosition count the document's characters.
            int model = text(pane).indexOf("model");

            pane.select(model, model + 5);
            editor.insertLink("http://example.org/model");
            // Puts the caret just after "here", at the end of the first paragraph, so the image
            // and the table go in there.
            pane.setCaretPosition(text(pane).indexOf("here") + 4);
            editor.insertImage("http://example.org/logo.png");
            editor.insertTable(2, 3, "border=\"1\"");

            String content = editor.getFixedContent();
            assertTrue(content.contains("<a href=\"http://example.org/model\">model</a>"), content);
            assertTrue(content.contains("<img src=\"http://example.org/logo.png\""), content);
            assertTrue(content.matches("(?s).*<table border=\"1\">(\\s*<tr>(\\s*<td>.*?</td>){3}\\s*</tr>){2}\\s*</table>.*"), content);
            // The empty second paragraph comes back holding &nbsp; rather than nothing.
            assertTrue(content.matches("(?s).*<p>\\s*&nbsp;\\s*</p>.*"), content);

            JButton removeLink = Edt.find(editor, JButton.class, b -> "remove-hyperlink".equals(b.getName()));
            // Characters 0 to 3 hold "See", outside the link, so the button is off; selecting
            // "model" again turns it on.
            pane.select(0, 3);
            assertFalse(removeLink.isEnabled());
            pane.select(model, model + 5);
            assertTrue(removeLink.isEnabled());
            removeLink.doClick();
            content = editor.getFixedContent();
            assertFalse(content.contains("<a"), content);
            assertTrue(content.contains("See the model here"), content);
        });
    }

    /**
     * The whole document as plain text; BadLocationException is wrapped in an unchecked exception
     * so the helper needs no throws clause.
     */
    private static String text(JEditorPane pane) {
        try {
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
