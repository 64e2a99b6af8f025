// Stand-in for the commercial HTML editor component's document (package obnotia.administration.editors), built on Swing's HTMLDocument.
package obnotia.administration.editors;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * The document HTMLEditor edits: an HTMLDocument that finds the structures around a position and
 * knows the table cells selected together.
 */
public class EditorHTMLDocument extends HTMLDocument {

    /**
     * The table cells (TD or TH elements) of one table that the selection spans, in document
     * order; empty when the selection lies within one cell or outside tables.
     */
    public final List<Element> selectedCells = new ArrayList<>();

    public EditorHTMLDocument(StyleSheet styles) {
        super(styles);
    }

    /**
     * Removes the link from the text in the range, keeping its other attributes.
     */
    public void removeAnchorAttribute(int offset, int length) {
        removeCharacterAttribute(offset, offset + length, HTML.Tag.A);
    }

    void removeCharacterAttribute(int start, int end, Object key) {
        for (int pos = start; pos < end;) {
            Element e = getCharacterElement(pos);
            int s = Math.max(start, e.getStartOffset());
            int t = Math.min(end, e.getEndOffset());
            if (e.getAttributes().isDefined(key)) {
                SimpleAttributeSet attrs = new SimpleAttributeSet(e.getAttributes());
                attrs.removeAttribute(key);
                setCharacterAttributes(s, t - s, attrs, true);
            }
            pos = Math.max(t, pos + 1);
        }
    }

    /**
     * @return the outermost list (UL or OL) around the position, or null
     */
    public Element getTopListElement(int pos) {
        Element top = null;
        for (Element e = getCharacterElement(pos); e != null; e = e.getParentElement()) {
            if (is(e, HTML.Tag.UL) || is(e, HTML.Tag.OL)) {
                top = e;
            }
        }
        return top;
    }

    public Element getPreElement(int pos) {
        return enclosing(pos, HTML.Tag.PRE);
    }

    /**
     * @return the innermost table around the position, or null
     */
    public Element getTableElement(int pos) {
        return enclosing(pos, HTML.Tag.TABLE);
    }

    public Element getFormElement(int pos) {
        return enclosing(pos, HTML.Tag.FORM);
    }

    /**
     * @return the innermost table cell (TD or TH) around the position, or null
     */
    public Element getTableCellElement(int pos) {
        for (Element e = getCharacterElement(pos); e != null; e = e.getParentElement()) {
            if (is(e, HTML.Tag.TD) || is(e, HTML.Tag.TH)) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return the image at the position, or null
     */
    public Element getImageElement(int pos) {
        Element e = getCharacterElement(pos);
        return is(e, HTML.Tag.IMG) ? e : null;
    }

    Element enclosing(int pos, HTML.Tag tag) {
        for (Element e = getCharacterElement(pos); e != null; e = e.getParentElement()) {
            if (is(e, tag)) {
                return e;
            }
        }
        return null;
    }

    static boolean is(Element e, HTML.Tag tag) {
        AttributeSet attrs = e.getAttributes();
        return attrs.getAttribute(StyleConstants.NameAttribute) == tag;
    }
}
