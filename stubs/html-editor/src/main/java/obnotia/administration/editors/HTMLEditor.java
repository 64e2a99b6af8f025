// Stand-in for the commercial HTML editor component (package obnotia.administration.editors), built on Swing's HTMLEditorKit.
package obnotia.administration.editors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Visual HTML editor: an editor pane with an editing and a formatting tool bar and a context menu.
 * Items of the tool bars and the context menu have names by which they can be hidden, and action
 * commands by which they can be restyled. Links, images and tables are inserted through dialogs
 * that subclasses supply.
 */
public abstract class HTMLEditor extends JPanel implements MouseListener, MouseMotionListener, CaretListener, DocumentListener {

    private static final Logger LOG = Logger.getLogger(HTMLEditor.class.getName());
    private static final int PASTE_PLAIN_TEXT = 1;
    private static final Pattern BLOCK_TAG = Pattern.compile(
            "(?i)<(p|div|table|tr|td|th|ul|ol|li|h[1-6]|pre|blockquote|form|hr|center|dl)(\\s|>|/)");
    private static final Pattern BLOCK_CONTENT = Pattern.compile("(?is)^<(p|h[1-6]|li)(\\s[^>]*)?>(.*)</\\1>$");

    private final JEditorPane html = new JEditorPane();
    private final Kit kit = new Kit();
    private final JToolBar editingToolBar = new JToolBar();
    private final JToolBar formattingToolBar = new JToolBar();
    private JPopupMenu popupMenu;
    private final List<Component> ownPopupItems = new ArrayList<>();
    private final Set<String> removedPopupItems = new HashSet<>();
    private final List<DocumentListener> documentListeners = new ArrayList<>();
    private boolean documentEdited;
    private int preferredPasteOperation;
    private Element selectedImage;

    private final Action cut = action("cut-to-clipboard", "Cut", () -> {
        copyFormattedTextToClipboard();
        html.replaceSelection("");
    });
    private final Action copy = action("copy-to-clipboard", "Copy", this::copyFormattedTextToClipboard);
    private final Action paste = action("paste-from-clipboard", "Paste", () -> {
        if (preferredPasteOperation == PASTE_PLAIN_TEXT) {
            pastePlainTextFromClipboard(true);
        } else {
            html.paste();
        }
    });
    private final Action link = action("hyperlink-properties", "Link\u2026", this::showHyperlinkPropertiesDialog);
    private final Action image = action("insert-image", "Insert image\u2026", this::showInsertImageDialog);
    private final Action pictureProperties = action("picture properties...", "Picture properties\u2026",
            this::showPicturePropertiesDialog);
    private final Action table = action("table-insert", "Insert table\u2026", this::showInsertTableDialog);

    public HTMLEditor() {
        super(new BorderLayout());
        html.setEditorKit(kit);
        html.setText("");

        addButton(editingToolBar, "cutButton", cut);
        addButton(editingToolBar, "copyButton", copy);
        addButton(editingToolBar, "pasteButton", paste);
        editingToolBar.addSeparator();
        addButton(editingToolBar, "hyperlinkButton", link);
        addButton(editingToolBar, "insertImageButton", image);
        addButton(editingToolBar, "insertTableButton", table);

        formattingToolBar.add(combo("paragraphStyles", this::setBlockTag,
                "Normal", "Heading 1", "Heading 2", "Heading 3", "Heading 4", "Heading 5", "Heading 6"));
        formattingToolBar.add(combo("fontsList", this::setFontFamily,
                "(default font)", "SansSerif", "Serif", "Monospaced", "Arial", "Times New Roman", "Courier New", "Verdana"));
        formattingToolBar.add(combo("fontSizes", this::setFontSize,
                "(default size)", "8", "10", "12", "14", "18", "24", "36"));
        formattingToolBar.addSeparator();
        // Its action, a colour choice handed to changeFontForeground, comes from the subclass.
        createMenuButton(formattingToolBar, "Text color", "font-foreground", null);

        JPanel north = new JPanel();
        north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
        for (JComponent c : new JComponent[] {editingToolBar, formattingToolBar}) {
            c.setAlignmentX(LEFT_ALIGNMENT);
            north.add(c);
        }
        add(north, BorderLayout.NORTH);
        add(new JScrollPane(html), BorderLayout.CENTER);

        initPopupMenu();

        html.getDocument().addDocumentListener(this);
        html.addPropertyChangeListener("document", e -> {
            Document old = (Document) e.getOldValue();
            Document doc = (Document) e.getNewValue();
            if (old != null) {
                old.removeDocumentListener(this);
                documentListeners.forEach(old::removeDocumentListener);
            }
            doc.addDocumentListener(this);
            documentListeners.forEach(doc::addDocumentListener);
            selectedImage = null;
        });
        html.addCaretListener(this);
        html.addMouseListener(this);
        html.addMouseMotionListener(this);
    }

    private Action action(String command, String name, Runnable run) {
        Action a = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
                html.requestFocusInWindow();
            }
        };
        a.putValue(Action.ACTION_COMMAND_KEY, command);
        a.putValue(Action.SHORT_DESCRIPTION, name);
        return a;
    }

    private static void addButton(JToolBar bar, String name, Action action) {
        JButton button = new JButton(action);
        button.setName(name);
        button.setHideActionText(true);
        button.setFocusable(false);
        bar.add(button);
    }

    private JComboBox<String> combo(String name, ObjIntConsumer<String> onChoice, String... items) {
        JComboBox<String> box = new JComboBox<>(items);
        box.setName(name);
        box.setFocusable(false);
        box.setMaximumSize(box.getPreferredSize());
        box.addActionListener(e -> {
            if (box.getSelectedIndex() >= 0) {
                onChoice.accept((String) box.getSelectedItem(), box.getSelectedIndex());
                html.requestFocusInWindow();
            }
        });
        return box;
    }

    private EditorHTMLDocument document() {
        return (EditorHTMLDocument) html.getDocument();
    }

    private int bodyStart() {
        Element root = document().getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++) {
            if (EditorHTMLDocument.is(root.getElement(i), HTML.Tag.BODY)) {
                return root.getElement(i).getStartOffset();
            }
        }
        return 0;
    }

    // ---- configuration

    /**
     * The stand-in has no status bar and no main menu and draws no rulers; these settings change
     * nothing.
     */
    public void setStatusBarVisible(boolean visible) {
    }

    public void setMainMenuVisible(boolean visible) {
    }

    public void setShowRulers(boolean show) {
    }

    /**
     * Hides the tool bar items with these names, given separated by commas.
     */
    public void setRemovedToolbarItems(String names) {
        Set<String> removed = names(names);
        for (JToolBar bar : new JToolBar[] {editingToolBar, formattingToolBar}) {
            for (Component c : bar.getComponents()) {
                if (removed.contains(c.getName())) {
                    c.setVisible(false);
                }
            }
        }
    }

    /**
     * Keeps the context menu items with these names, given separated by commas, out of the menu
     * whenever it is built.
     */
    public void setRemovedPopupMenuItems(String names) {
        removedPopupItems.clear();
        removedPopupItems.addAll(names(names));
    }

    /**
     * Removes the context menu items with these names, given separated by commas, from the menu as
     * it is now.
     */
    public void removePopupMenuItems(String names) {
        Set<String> removed = names(names);
        for (Component c : popupMenu.getComponents()) {
            if (removed.contains(c.getName())) {
                popupMenu.remove(c);
                ownPopupItems.remove(c);
            }
        }
    }

    private static Set<String> names(String names) {
        return Arrays.stream(names.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * @param operation 1 to paste the clipboard as plain text, 0 to paste it with its formatting
     */
    public void setPreferredPasteOperation(int operation) {
        preferredPasteOperation = operation;
    }

    /**
     * Adds the style sheet at the URL to the current document; a URL that cannot be made or read
     * adds nothing.
     */
    public void loadExternalStyleSheet(String url) {
        try {
            document().getStyleSheet().importStyleSheet(new URL(url));
            html.repaint();
        } catch (MalformedURLException ex) {
            LOG.log(Level.INFO, "Style sheet not loaded: {0}", url);
        }
    }

    // ---- tool bars and menus

    public JToolBar getEditingToolBar() {
        return editingToolBar;
    }

    public JToolBar getFormattingToolBar() {
        return formattingToolBar;
    }

    public JPopupMenu getVisualEditorPopupMenu() {
        return popupMenu;
    }

    /**
     * Adds a button to the tool bar; the caller gives it its action listener.
     */
    public JButton createMenuButton(JToolBar toolBar, String toolTip, String actionCommand, ImageIcon icon) {
        JButton button = new JButton(icon);
        button.setToolTipText(toolTip);
        button.setActionCommand(actionCommand);
        button.setName(actionCommand);
        button.setFocusable(false);
        toolBar.add(button);
        return button;
    }

    /**
     * Creates the context menu. Its own items are made anew, for the place of the caret, each
     * time it opens; items that others add stay at its end.
     */
    protected void initPopupMenu() {
        popupMenu = new JPopupMenu();
        buildPopupItems();
    }

    private void buildPopupItems() {
        ownPopupItems.forEach(popupMenu::remove);
        ownPopupItems.clear();
        List<Component> items = new ArrayList<>(List.of(item("hyperlinkPropertiesMenuItem", link)));
        if (getSelectedImageElement() != null) {
            items.add(item("picturePropertiesMenuItem", pictureProperties));
        }
        int index = 0;
        for (Component c : items) {
            if (!removedPopupItems.contains(c.getName())) {
                ownPopupItems.add(c);
                popupMenu.insert(c, index++);
            }
        }
    }

    private static JMenuItem item(String name, Action action) {
        JMenuItem item = new JMenuItem(action);
        item.setName(name);
        item.setIcon(null);
        return item;
    }

    // ---- content

    public String getContent() {
        return html.getText();
    }

    /**
     * Replaces the document's content; the editor then counts as not edited.
     */
    public void setContent(String content) {
        html.setText(content);
        html.setCaretPosition(Math.min(bodyStart(), html.getDocument().getLength()));
        documentEdited = false;
    }

    /**
     * Adds a listener to the document, and to every document the editor shows later.
     */
    public void addDocumentListener(DocumentListener listener) {
        documentListeners.add(listener);
        html.getDocument().addDocumentListener(listener);
    }

    public boolean isDocumentEdited() {
        return documentEdited;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        documentEdited = true;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        documentEdited = true;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        documentEdited = true;
    }

    /**
     * Inserts HTML at the caret in place of the selection: block content (paragraphs, tables,
     * lists) as blocks of its own, other content within the paragraph.
     */
    public void insertContent(String content) {
        if (BLOCK_TAG.matcher(content).find()) {
            insertHtml(content, null);
        } else {
            insertContent_(content);
        }
    }

    /**
     * Inserts HTML at the caret in place of the selection, within the paragraph there. The text
     * gets only the formatting the HTML gives it, so a leading {@code </a>} ends a link at the
     * caret.
     */
    public void insertContent_(String content) {
        insertHtml("<span>" + content + "</span>", HTML.Tag.SPAN);
    }

    private void insertHtml(String content, HTML.Tag insertTag) {
        EditorHTMLDocument doc = document();
        html.replaceSelection("");
        int pos = Math.max(html.getCaretPosition(), bodyStart());
        int before = doc.getLength();
        try {
            kit.insertHTML(doc, pos, content, 0, 0, insertTag);
        } catch (BadLocationException | IOException ex) {
            throw new IllegalStateException("Cannot insert " + content, ex);
        }
        int inserted = doc.getLength() - before;
        if (insertTag == HTML.Tag.SPAN) {
            doc.removeCharacterAttribute(pos, pos + inserted, HTML.Tag.SPAN);
        }
        html.setCaretPosition(Math.min(doc.getLength(), pos + inserted));
    }

    /**
     * Makes the selection a link to the URL.
     */
    public void insertLink(String url) {
        int start = html.getSelectionStart();
        int end = html.getSelectionEnd();
        if (start == end) {
            insertContent_("<a href=\"" + url + "\">" + url + "</a>");
            return;
        }
        SimpleAttributeSet href = new SimpleAttributeSet();
        href.addAttribute(HTML.Attribute.HREF, url);
        SimpleAttributeSet anchor = new SimpleAttributeSet();
        anchor.addAttribute(HTML.Tag.A, href);
        document().setCharacterAttributes(start, end - start, anchor, false);
    }

    /**
     * Inserts a table of empty cells.
     *
     * @param attributes the attributes of the table tag, e.g. {@code border="1"}
     */
    public void insertTable(int rows, int columns, String attributes) {
        StringBuilder sb = new StringBuilder("<table ").append(attributes == null ? "" : attributes).append('>');
        for (int r = 0; r < rows; r++) {
            sb.append("<tr>");
            for (int c = 0; c < columns; c++) {
                sb.append("<td>&nbsp;</td>");
            }
            sb.append("</tr>");
        }
        insertContent(sb.append("</table>").toString());
    }

    public void insertImage(String url) {
        insertContent_("<img src=\"" + url + "\">");
    }

    /**
     * Inserts a space at the caret.
     */
    public void insertWhiteSpace() {
        html.replaceSelection(" ");
    }

    public void changeFontForeground(Color color) {
        new StyledEditorKit.ForegroundAction("font-foreground", color)
                .actionPerformed(new ActionEvent(html, ActionEvent.ACTION_PERFORMED, "font-foreground"));
    }

    private void applyCharacterAttributes(AttributeSet attributes) {
        int start = html.getSelectionStart();
        int end = html.getSelectionEnd();
        if (start != end) {
            document().setCharacterAttributes(start, end - start, attributes, false);
        }
        kit.getInputAttributes().addAttributes(attributes);
    }

    private void setFontFamily(String family, int index) {
        if (index == 0) {
            int start = html.getSelectionStart();
            document().removeCharacterAttribute(start, html.getSelectionEnd(), StyleConstants.FontFamily);
            kit.getInputAttributes().removeAttribute(StyleConstants.FontFamily);
        } else {
            MutableAttributeSet a = new SimpleAttributeSet();
            StyleConstants.setFontFamily(a, family);
            applyCharacterAttributes(a);
        }
    }

    private void setFontSize(String size, int index) {
        if (index == 0) {
            document().removeCharacterAttribute(html.getSelectionStart(), html.getSelectionEnd(), StyleConstants.FontSize);
            kit.getInputAttributes().removeAttribute(StyleConstants.FontSize);
        } else {
            MutableAttributeSet a = new SimpleAttributeSet();
            StyleConstants.setFontSize(a, Integer.parseInt(size.trim()));
            applyCharacterAttributes(a);
        }
    }

    /**
     * Makes the paragraph at the caret a normal paragraph (0) or a heading of that level.
     */
    private void setBlockTag(String style, int level) {
        replaceBlock(level == 0 ? "p" : "h" + level);
    }

    private void replaceBlock(String tag) {
        EditorHTMLDocument doc = document();
        Element block = doc.getParagraphElement(html.getCaretPosition());
        String content = ObnotiaUtilities.dump(doc, block.getStartOffset(), block.getEndOffset());
        Matcher m = BLOCK_CONTENT.matcher(content);
        String inner = m.matches() ? m.group(3) : content;
        try {
            doc.setOuterHTML(block, "<" + tag + ">" + inner + "</" + tag + ">");
        } catch (BadLocationException | IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- selection

    /**
     * @return the HTML of the selection with the structure around it, such as its paragraphs
     */
    public String dumpSelectedDocumentPortion() {
        return ObnotiaUtilities.dump(document(), html.getSelectionStart(), html.getSelectionEnd());
    }

    /**
     * @return the HTML of the selection; a selection within one paragraph comes without the
     *         paragraph's tags
     */
    public String dumpSelectedContentPortion() {
        String dump = dumpSelectedDocumentPortion();
        EditorHTMLDocument doc = document();
        if (doc.getParagraphElement(html.getSelectionStart()) == doc.getParagraphElement(html.getSelectionEnd())) {
            Matcher m = BLOCK_CONTENT.matcher(dump);
            return m.matches() ? m.group(3).trim() : dump;
        }
        return dump;
    }

    /**
     * @return the HTML of the element
     */
    public String dumpSelectedElementContent(Element element) {
        return ObnotiaUtilities.dump(document(), element.getStartOffset(), element.getEndOffset());
    }

    public String getSelectedPlainText() {
        String text = html.getSelectedText();
        return text == null ? "" : text;
    }

    /**
     * @return the image the user clicked, or the image the selection consists of, or null
     */
    public Element getSelectedImageElement() {
        EditorHTMLDocument doc = document();
        if (selectedImage != null && selectedImage.getDocument() == doc
                && doc.getImageElement(selectedImage.getStartOffset()) == selectedImage) {
            return selectedImage;
        }
        int start = html.getSelectionStart();
        if (html.getSelectionEnd() - start == 1) {
            return doc.getImageElement(start);
        }
        return null;
    }

    /**
     * @return the text with every character outside ASCII written as a numeric character reference
     */
    public String encodeToUnicodeChars(String text) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(c -> {
            if (c < 128) {
                sb.append((char) c);
            } else {
                sb.append("&#").append(c).append(';');
            }
        });
        return sb.toString();
    }

    // ---- clipboard

    /**
     * Copies the selection with its formatting.
     */
    protected void copyFormattedTextToClipboard() {
        html.copy();
    }

    /**
     * Pastes the text of the clipboard without formatting.
     *
     * @param convertLineBreaks whether line breaks become line breaks in the HTML
     */
    public void pastePlainTextFromClipboard(boolean convertLineBreaks) {
        try {
            String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            if (convertLineBreaks) {
                text = text.replaceAll("\r?\n", "<br>");
            }
            insertContent_(text);
        } catch (UnsupportedFlavorException | IOException ex) {
            LOG.log(Level.FINE, "No text on the clipboard", ex);
        }
    }

    // ---- dialogs

    /**
     * Dialogs the tool bar and context menu items open; the subclass supplies them.
     */
    public abstract void showInsertTableDialog();

    public abstract void showInsertImageDialog();

    public abstract void showPicturePropertiesDialog();

    public abstract void showHyperlinkPropertiesDialog();

    /**
     * Asks for the border width of the table at the caret.
     */
    public void showTablePropertiesDialog() {
        editAttribute(document().getTableElement(html.getCaretPosition()), "table", HTML.Attribute.BORDER, "Border width");
    }

    /**
     * Asks for the width of the table cell at the caret, in pixels or with %.
     */
    public void showTableCellPropertiesDialog() {
        editAttribute(document().getTableCellElement(html.getCaretPosition()), null, HTML.Attribute.WIDTH, "Cell width");
    }

    private void editAttribute(Element element, String tag, HTML.Attribute attribute, String question) {
        if (element == null) {
            return;
        }
        Object current = element.getAttributes().getAttribute(attribute);
        String value = (String) JOptionPane.showInputDialog(this, question, question, JOptionPane.PLAIN_MESSAGE, null, null,
                current);
        if (value == null) {
            return;
        }
        String name = tag != null ? tag : EditorHTMLDocument.is(element, HTML.Tag.TH) ? "th" : "td";
        String dump = ObnotiaUtilities.dump(document(), element.getStartOffset(), element.getEndOffset());
        Matcher m = Pattern.compile("(?is)^<" + name + "(\\s[^>]*)?>").matcher(dump);
        if (!m.find()) {
            return;
        }
        String attrs = (m.group(1) == null ? "" : m.group(1))
                .replaceAll("(?i)\\s" + attribute + "=(\"[^\"]*\"|\\S+)", "");
        String start = "<" + name + attrs + (value.isBlank() ? "" : " " + attribute + "=\"" + value.trim() + "\"") + ">";
        try {
            document().setOuterHTML(element, start + dump.substring(m.end()));
        } catch (BadLocationException | IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- events

    @Override
    public void caretUpdate(CaretEvent e) {
        EditorHTMLDocument doc = document();
        int start = Math.min(e.getDot(), e.getMark());
        int end = Math.max(e.getDot(), e.getMark());
        doc.selectedCells.clear();
        Element first = doc.getTableCellElement(start);
        Element last = end > start ? doc.getTableCellElement(end - 1) : null;
        if (first != null && last != null && first != last && doc.getTableElement(start) == doc.getTableElement(end - 1)) {
            Element tableElement = doc.getTableElement(start);
            for (int r = 0; r < tableElement.getElementCount(); r++) {
                Element tr = tableElement.getElement(r);
                for (int c = 0; c < tr.getElementCount(); c++) {
                    Element td = tr.getElement(c);
                    if (td.getEndOffset() > start && td.getStartOffset() < end) {
                        doc.selectedCells.add(td);
                    }
                }
            }
        }
        if (selectedImage != null && (start > selectedImage.getStartOffset() || end < selectedImage.getStartOffset())) {
            selectedImage = null;
            html.repaint();
        }
    }

    /**
     * Selects the image that was clicked.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        EditorHTMLDocument doc = document();
        int pos = html.viewToModel2D(e.getPoint());
        selectedImage = null;
        for (int p : new int[] {pos, pos - 1}) {
            Element img = p >= 0 ? doc.getImageElement(p) : null;
            if (img != null) {
                View view = ObnotiaUtilities.getViewForElement(img, html);
                try {
                    Rectangle r = html.modelToView2D(img.getStartOffset()).getBounds();
                    if (view != null) {
                        r.width = (int) view.getPreferredSpan(View.X_AXIS);
                        r.height = Math.max(r.height, (int) view.getPreferredSpan(View.Y_AXIS));
                    }
                    if (r.contains(e.getPoint())) {
                        selectedImage = img;
                    }
                } catch (BadLocationException ex) {
                    LOG.log(Level.FINE, null, ex);
                }
            }
        }
        html.repaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger() && html.isEnabled()) {
            buildPopupItems();
            popupMenu.show(html, e.getX(), e.getY());
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Editor kit whose documents are EditorHTMLDocuments and whose images are selectable.
     */
    private static class Kit extends HTMLEditorKit {

        private final ViewFactory factory = new HTMLFactory() {
            @Override
            public View create(Element elem) {
                if (EditorHTMLDocument.is(elem, HTML.Tag.IMG)) {
                    return new CustomImageView(elem);
                }
                return super.create(elem);
            }
        };

        @Override
        public Document createDefaultDocument() {
            StyleSheet styles = new StyleSheet();
            styles.addStyleSheet(getStyleSheet());
            EditorHTMLDocument doc = new EditorHTMLDocument(styles);
            doc.setParser(getParser());
            doc.setAsynchronousLoadPriority(-1);
            return doc;
        }

        @Override
        public ViewFactory getViewFactory() {
            return factory;
        }
    }
}
