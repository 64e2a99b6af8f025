/*
 * Provides a search bar for a JTable: a text field whose typed text runs the table model's search,
 * plus previous and next buttons that move a focused hit through the results. A search only runs
 * when the table model is a UITableSearchModel and the table's default renderer for that model's
 * searchable class is a UITableSearchRenderer; otherwise the results stay empty. Each search or
 * navigation replaces currentSearch, and onSearchUpdate then pushes it to the renderer, scrolls
 * the focused cell into view, repaints and enables or disables the buttons. Changes to the model's
 * data and replacement of the whole model both rerun the search.
 */
package se.pelrabex.mt.ui.search.table;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * T is the hit type carried by the SearchResults that this bar hands to the renderer.
 */
public final class UITableSearch<T extends SearchResults.SearchResult> extends JPanel {

    private final JTable table;

    private final JTextField searchField;

    /**
     * The original border wrapped with a SearchBorder that shows the hint text. It is used while
     * the field is unfocused and empty.
     */
    private final Border hintBorder;

    /**
     * The field's own border, saved before the hint border replaces it.
     */
    private final Border normalBorder;

    private final Action prevAction;

    private final Action nextAction;

    /**
     * Null whenever the table's current model is not a UITableSearchModel; syncWithTable sets it.
     */
    private UITableSearchModel model;

    /**
     * Cached by validateModelAndRendererTypes and cleared there when the types don't match, so it
     * is only non-null after a successful check.
     */
    private UITableSearchRenderer renderer;

    /**
     * Never null: it starts as an empty search and is replaced, not edited, on every search or
     * navigation step.
     */
    private SearchResults<T> currentSearch;

    /**
     * Held as one instance so syncWithTable can remove it from the old model before adding it to a
     * new one.
     */
    private final TableModelListener listener;

    public UITableSearch(JTable table,
            String hintText,
            int columns) {
        this.table = table;
        this.searchField = createSearchField(columns);
        // An empty starting result lets the paint code and the button logic read sizes before any
        // search has run.
        this.currentSearch = new SearchResults<T>("", new ArrayList<>(), null);
        this.listener = evt -> {
            if(table.getModel() instanceof UITableSearchModel) {
                // Full-row updates and insert or delete events always rerun the search; only a
                // single-cell update in a column of another class is skipped.
                if (evt.getType() == TableModelEvent.UPDATE && evt.getColumn() != TableModelEvent.ALL_COLUMNS) {
                    // If the update event affects a single cell in a column
                    // whose class isn't the one searched for,
                    // don't update the search.
                    if(((UITableSearchModel) table.getModel()).getSearchableClass() != table.getModel().getColumnClass(evt.getColumn())) {
                        return;
                    }
                }
            }
            // Passing updated=true keeps the current focused hit, and the delete flag lets search
            // drop the focus when that hit sat at either end of the list.
            search(true, evt.getType() == TableModelEvent.DELETE);
        };
        // False is needed here because a search ends in onSearchUpdate, which uses prevAction and
        // nextAction, and those are only assigned further down.
        syncWithTable(false);
        // When the table gets a new model, the renderer's old hits are cleared first so it stops
        // highlighting cells of the old data. Then the bar rebinds and runs a fresh search.
        table.addPropertyChangeListener("model", evt -> {
            if(this.renderer != null) {
                this.renderer.setSearchResults(new SearchResults<T>("", new ArrayList<>(), null));
            }
            syncWithTable(true);
        });
        // Column 0 grows to hold the field, a 5-pixel gap follows, and column 1 holds the buttons
        // at their preferred size.
        setLayout(new MigLayout("fill, insets 0", "[grow, fill]5[]", "[]"));
        UIToolBar buttons = new UIToolBar(UIToolBar.HORIZONTAL);
        buttons.add(this.prevAction = new AbstractAction("",
                new HiDpiIcon(getClass().getResource("/icons/tiny/navigate_up.png"))) {

            {
                // The action stays disabled until a search finds at least two hits; see
                // onSearchUpdate.
                setEnabled(false);
                putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("UIStrings").getString("tablesearch.previous.button"));
            }

            @Override
            public void actionPerformed(
                    ActionEvent e) {
                // The check runs again on every press because the table's default renderer may
                // have been swapped since the last search.
                if(validateModelAndRendererTypes()) {
                    currentSearch = currentSearch.previousFocused();
                    onSearchUpdate();
                }
            }
        });
        buttons.add(this.nextAction = new AbstractAction("",
                new HiDpiIcon(getClass().getResource("/icons/tiny/navigate_down.png"))) {
            {
                setEnabled(false);
                putValue(SHORT_DESCRIPTION, ResourceBundle.getBundle("UIStrings").getString("tablesearch.next.button"));
            }

            @Override
            public void actionPerformed(
                    ActionEvent e) {
                if(validateModelAndRendererTypes()) {
                    currentSearch = currentSearch.nextFocused();
                    onSearchUpdate();
                }
            }
        });
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(
                    DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(
                    DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(
                    DocumentEvent e) {
                update();
            }

            private void update() {
                if(validateModelAndRendererTypes()) {
                    // Every edit, including a deletion down to empty text, runs a new search with
                    // no focused hit carried over.
                    var result = model.search(searchField.getText());
                    currentSearch = new SearchResults<>(searchField.getText(), result, null);
                    onSearchUpdate();
                }
            }
        });
        // The border must be read before setBorder replaces it, or the hint border would wrap
        // itself.
        this.normalBorder = searchField.getBorder();
        this.hintBorder = BorderFactory.createCompoundBorder(this.normalBorder, new SearchBorder(hintText));
        searchField.setBorder(this.hintBorder);
        searchField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(
                    FocusEvent e) {
                searchField.setBorder(normalBorder);
                // The existing query is selected so that typing replaces it in one go.
                searchField.selectAll();
            }

            @Override
            public void focusLost(
                    FocusEvent e) {
                // The hint comes back only if the field is left empty, so it never overlaps a real
                // query.
                if(searchField.getText().isEmpty()) {
                    searchField.setBorder(hintBorder);
                } else {
                    searchField.setBorder(normalBorder);
                }
            }
        });
        add(searchField, "cell 0 0");
        add(buttons, "cell 1 0");
        // WHEN_IN_FOCUSED_WINDOW makes F3, Shift+F3 and Ctrl+F work wherever the focus is in the
        // window. Binding the same Action objects means a disabled button also blocks its key,
        // because Swing does not fire disabled actions from key bindings.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "next-match");
        getActionMap().put("next-match", nextAction);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK), "previous-match");
        getActionMap().put("previous-match", prevAction);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "find");
        getActionMap().put("find", new AbstractAction() {
            @Override
            public void actionPerformed(
                    ActionEvent e) {
                searchField.requestFocusInWindow();
            }
        });
        // Escape only acts while the field itself has focus. Clearing the text fires removeUpdate,
        // which runs an empty search.
        searchField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clear");
        searchField.getActionMap().put("clear", new AbstractAction() {
            @Override
            public void actionPerformed(
                    ActionEvent e) {
                searchField.setText("");
            }
        });
    }

    private JTextField createSearchField(int columns) {
        // Paints a "position / total" counter at the right edge of the field, but only while the
        // text is not blank. For example, with seven hits and focused index 2 it shows "3 / 7",
        // and with no hits it shows "0 / 0". The baseline (height + ascent - descent) / 2 centres
        // the text vertically, and the 5-pixel inset keeps it off the border.
        return new JTextField(columns) {
            @Override
            protected void paintComponent(
                    Graphics g) {
                super.paintComponent(g);
                if(!getText().isBlank()) {
                    ((Graphics2D) g).addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
                    g.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
                    g.setFont(g.getFont().deriveFont(12.0f));
                    FontMetrics fm = g.getFontMetrics(g.getFont());
                    String text = currentSearch.size() == 0 ? "0 / 0" : (currentSearch.getFocusedIndex() + 1) + " / " + currentSearch.size();
                    int width = fm.stringWidth(text);
                    g.drawString(text, getWidth() - width - 5, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                }
            }
        };
    }

    /**
     * Called after every change to currentSearch. It updates the renderer before repainting the
     * table so the repaint shows the new highlights.
     */
    private void onSearchUpdate() {
        if(this.renderer != null) {
            this.renderer.setSearchResults(currentSearch);
        }
        currentSearch.getFocused().ifPresent(focused -> table.scrollRectToVisible(table.getCellRect(focused.getRow(), focused.getColumn(), false)));
        table.repaint();
        searchField.repaint();
        // With a single hit there is nowhere to move, so both buttons need at least two hits.
        prevAction.setEnabled(currentSearch.size() > 1);
        nextAction.setEnabled(currentSearch.size() > 1);
    }

    /**
     * updated is true when the table data changed and false for a fresh search. For an update, the
     * old focused hit is handed to the new SearchResults. On a delete it is dropped when it was
     * first or last: with 5 hits and focus at index 4, a row deletion gives null, while focus at
     * index 2 is kept.
     */
    private void search(boolean updated, boolean isDelete) {
        if(validateModelAndRendererTypes()) {
            var result = model.search(searchField.getText());
            if(updated) {
                SearchResults.SearchResult focusedResult = currentSearch.getFocused().orElse(null);
                if(isDelete && (currentSearch.getFocusedIndex() + 1 == currentSearch.size() || currentSearch.getFocusedIndex() == 0)) {
                    focusedResult = null;
                }
                currentSearch = new SearchResults<>(searchField.getText(), result, focusedResult);
                onSearchUpdate();
                return;
            }
            currentSearch = new SearchResults<>(searchField.getText(), result, null);
        } else {
            // Without a valid model and renderer pair the results are cleared, so the counter
            // shows no hits and both buttons become disabled.
            currentSearch = new SearchResults<T>("", new ArrayList<>(), null);
        }
        onSearchUpdate();
    }

    /**
     * Returns true only when a search model is bound and the table's default renderer for that
     * model's searchable class implements UITableSearchRenderer. As a side effect it caches that
     * renderer, or clears the cache on failure.
     */
    private boolean validateModelAndRendererTypes() {
        if(this.model != null) {
            TableCellRenderer rend = table.getDefaultRenderer(this.model.getSearchableClass());
            if(rend instanceof UITableSearchRenderer) {
                this.renderer = (UITableSearchRenderer) rend;
                return true;
            }
            this.renderer = null;
        } else {
            this.renderer = null;
        }
        return false;
    }

    /**
     * Detaches the listener from the previous model first, so edits to a model the table no longer
     * shows cannot trigger searches. It then attaches the listener to the new model when that
     * model supports searching.
     */
    private void syncWithTable(boolean newSearch) {
        TableModel tm = table.getModel();
        if(model != null) {
            model.removeTableModelListener(this.listener);
        }
        if(tm instanceof UITableSearchModel) {
            this.model = (UITableSearchModel) tm;
            this.model.addTableModelListener(this.listener);
        } else {
            this.model = null;
            this.renderer = null;
        }
        if(newSearch) {
            search(false,false);
        }
    }

    /**
     * A bare demo: a plain JTable's default model is not a UITableSearchModel, so typing finds
     * nothing and the buttons stay disabled.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().setLayout(new BorderLayout());

            JTable table = new JTable();
            frame.getContentPane().add(table, BorderLayout.CENTER);
            
            JPanel bottom = new JPanel(new FlowLayout());
            frame.getContentPane().add(bottom, BorderLayout.SOUTH);
            
            UITableSearch<?> search = new UITableSearch<>(table, "Search in table", 30);
            bottom.add(search);
            
            frame.setSize(500, 500);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
