// Stand-in for the commercial HTML editor component's helpers (package obnotia.administration.editors), built on Swing's HTML classes.
package obnotia.administration.editors;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

/**
 * Text and element helpers for HTML fragments.
 */
public class ObnotiaUtilities {

    private static final Pattern TABLE_TAGS = Pattern.compile("(?i)</?(table|tbody|thead|tfoot|tr|td|th)(\\s[^>]*)?>");

    private ObnotiaUtilities() {
    }

    /**
     * Replaces every occurrence of the literal text.
     */
    public static String replaceAll(String text, String find, String replacement) {
        return text.replace(find, replacement);
    }

    /**
     * Replaces every start tag of the element, with any attributes, e.g. all {@code <li ...>} for
     * "li"; end tags stay.
     */
    public static String replaceAllStartTagOccurances(String html, String tag, String replacement) {
        return html.replaceAll("(?i)<" + Pattern.quote(tag) + "(\\s[^>]*)?>", Matcher.quoteReplacement(replacement));
    }

    public static String trimLeft(String text) {
        return text.stripLeading();
    }

    /**
     * @return the view that shows the element in the editor pane, or null
     */
    public static View getViewForElement(Element element, JEditorPane pane) {
        return find(pane.getUI().getRootView(pane), element);
    }

    private static View find(View view, Element element) {
        if (view.getElement() == element && view.getViewCount() == 0) {
            return view;
        }
        for (int i = 0; i < view.getViewCount(); i++) {
            View found = find(view.getView(i), element);
            if (found != null) {
                return found;
            }
        }
        return view.getElement() == element ? view : null;
    }

    /**
     * Drops the table structure around a fragment copied from within one table cell, leaving the
     * cell's content.
     */
    public static String purgeOuterTables(String html, int caretPos, EditorHTMLDocument doc) {
        if (doc.getTableCellElement(caretPos) == null) {
            return html;
        }
        return TABLE_TAGS.matcher(html).replaceAll("");
    }

    /**
     * Drops the division around a fragment when the selection covers only part of it.
     */
    public static String purgeOuterDivs(String html, int selectionStart, int selectionEnd, EditorHTMLDocument doc) {
        Element div = doc.enclosing(Math.min(selectionStart, selectionEnd), HTML.Tag.DIV);
        String trimmed = html.trim();
        if (div == null || (div.getStartOffset() >= Math.min(selectionStart, selectionEnd)
                && div.getEndOffset() <= Math.max(selectionStart, selectionEnd))) {
            return html;
        }
        Matcher open = Pattern.compile("(?is)^<div(\\s[^>]*)?>(.*)</div>$").matcher(trimmed);
        return open.matches() ? open.group(2) : html;
    }

    /**
     * @return the selected cells as a table of their own, one row for each row they come from
     */
    public static String dumpSelectedTableCells(List<Element> cells) {
        StringBuilder sb = new StringBuilder("<table border=\"1\">");
        Element row = null;
        for (Element cell : cells) {
            if (cell.getParentElement() != row) {
                sb.append(row == null ? "<tr>" : "</tr><tr>");
                row = cell.getParentElement();
            }
            String tag = EditorHTMLDocument.is(cell, HTML.Tag.TH) ? "th" : "td";
            sb.append('<').append(tag).append('>')
                    .append(TABLE_TAGS.matcher(dump((HTMLDocument) cell.getDocument(), cell.getStartOffset(),
                            cell.getEndOffset())).replaceAll(""))
                    .append("</").append(tag).append('>');
        }
        return sb.append(row == null ? "" : "</tr>").append("</table>").toString();
    }

    /**
     * @return the HTML of the range: its elements as far as they lie in it, without the html,
     *         head and body tags
     */
    static String dump(HTMLDocument doc, int start, int end) {
        StringWriter out = new StringWriter();
        try {
            new HTMLWriter(out, doc, start, end - start) {
                {
                    setLineLength(Integer.MAX_VALUE);
                    setIndentSpace(0);
                }
            }.write();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (BadLocationException ex) {
            throw new IllegalArgumentException(ex);
        }
        String s = out.toString();
        int body = s.indexOf("<body");
        if (body < 0) {
            return "";
        }
        return s.substring(s.indexOf('>', body) + 1, s.lastIndexOf("</body>")).trim();
    }
}
