/*
 * Shows a panel for search and replace over a fixed list of items. It has search and replacement
 * fields, match-case and whole-word checkboxes, and a three-column result table. Any edit to
 * either field, or a toggle of either checkbox, rebuilds a regex in ReplaceTableModel. The model
 * then filters the rows to items whose text contains a match and rechecks exactly those rows.
 * SearchReplaceRenderer reads the same model's pattern and replacement to draw each item's current
 * text with matches in bold, and its new text. The caller reads back the checked items, and
 * through save the pattern and replacement, and applies the change itself.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.UISelectAllTableHeader;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class SearchReplaceUI<T> extends javax.swing.JPanel {

    private final SearchReplaceHandler<T> handler;
    /**
     * Holds all search state; the public methods of the panel only delegate to it.
     */
    private final ReplaceTableModel<T> replaceModel;

    /**
     * Supplies the text that is searched and displayed for an item, and the icon drawn beside it
     * in both title columns.
     */
    public interface SearchReplaceHandler<T> {

        String getText(T e);

        Icon getIcon(T e);
    }

    /**
     * Starts with every item listed and checked, because no pattern exists until the first edit of
     * an input.
     */
    public SearchReplaceUI(List<T> values, SearchReplaceHandler<T> handler) {
        this.handler = handler;
        initComponents();
        replaceModel = new ReplaceTableModel<>(values, handler);
        // Set before touching the column model: with JTable's default autoCreateColumnsFromModel,
        // setModel rebuilds the columns, which would drop the widths and header renderer set
        // below.
        tableResult.setModel(replaceModel);
        // Setting both maximum and minimum to 75 pins the checkbox column at 75 pixels, while the
        // two title columns share the remaining width.
        tableResult.getColumnModel().getColumn(ReplaceTableModel.COL_REPLACE).setMaxWidth(75);
        tableResult.getColumnModel().getColumn(ReplaceTableModel.COL_REPLACE).setMinWidth(75);
        tableResult.getColumnModel().getColumn(ReplaceTableModel.COL_REPLACE).setHeaderRenderer(
                new UISelectAllTableHeader(tableResult.getTableHeader()));
        scrollPaneResult.getViewport().setBackground(Color.WHITE);
        // Registered for Object.class only. The checkbox column reports Boolean.class, so it keeps
        // JTable's default Boolean renderer and only the two title columns reach
        // SearchReplaceRenderer.
        tableResult.setDefaultRenderer(Object.class, new SearchReplaceRenderer(replaceModel, handler));
        // One listener is shared by both text fields, so typing in either the search or the
        // replacement field recomputes the pattern, the rows and the checkmarks.
        UIDocumentAdapter docListener = new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                updatePattern();
            }
        };
        txtSearch.getDocument().addDocumentListener(docListener);
        txtReplace.getDocument().addDocumentListener(docListener);
        // Toggling either checkbox changes how the search text is compiled, so it triggers the
        // same full recomputation.
        ItemListener itemListener = evt -> updatePattern();
        cbMatchCase.addItemListener(itemListener);
        cbMatchEntireWord.addItemListener(itemListener);
    }

    /**
     * Returns the items checked in the table, in the original list order; while a search is
     * active, items that do not match it are never included.
     */
    public List<T> getSelectedForReplace() {
        return replaceModel.getSelectedForReplace();
    }

    /**
     * Hands the compiled pattern and the replacement text to the caller only when the search field
     * is non-empty; with no pattern the replacer is not called at all.
     */
    public void save(BiConsumer<Pattern, String> replacer) {
        replaceModel.getPattern().ifPresent(pattern -> replacer.accept(pattern, replaceModel.getReplace()));
    }

    /**
     * Reads all four inputs on every call, so the model never combines a new search text with
     * stale option values.
     */
    private void updatePattern() {
        replaceModel.updatePattern(
                txtSearch.getText(),
                cbMatchCase.isSelected(),
                cbMatchEntireWord.isSelected(),
                txtReplace.getText());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        txtSearch = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        txtReplace = new javax.swing.JTextField();
        cbMatchCase = new javax.swing.JCheckBox();
        cbMatchEntireWord = new javax.swing.JCheckBox();
        scrollPaneResult = new javax.swing.JScrollPane();
        tableResult = new javax.swing.JTable();

        jLabel1.setText(Babel.getInstance().getString("SearchReplaceUI.searchFor")); // NOI18N

        jLabel2.setText(Babel.getInstance().getString("SearchReplaceUI.replaceWith")); // NOI18N

        cbMatchCase.setText(Babel.getInstance().getString("SearchReplaceUI.matchCase")); // NOI18N

        cbMatchEntireWord.setText(Babel.getInstance().getString("SearchReplaceUI.matchWholeWords")); // NOI18N

        // The constructor replaces this model with ReplaceTableModel right after initComponents
        // returns.
        tableResult.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        scrollPaneResult.setViewportView(tableResult);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txtSearch, javax.swing.GroupLayout.PREFERRED_SIZE, 386, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtReplace, javax.swing.GroupLayout.PREFERRED_SIZE, 386, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(213, Short.MAX_VALUE))
            .addComponent(scrollPaneResult)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cbMatchEntireWord)
                    .addComponent(cbMatchCase))
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtSearch, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txtReplace, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(4, 4, 4)
                .addComponent(cbMatchCase)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbMatchEntireWord)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPaneResult, javax.swing.GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox cbMatchCase;
    private javax.swing.JCheckBox cbMatchEntireWord;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane scrollPaneResult;
    private javax.swing.JTable tableResult;
    private javax.swing.JTextField txtReplace;
    private javax.swing.JTextField txtSearch;
    // End of variables declaration//GEN-END:variables

    private class ReplaceTableModel<T> extends AbstractTableModel {

        /**
         * Column 0 holds the checkbox, column 1 the item drawn with its current text, and column 2
         * the item drawn with its new text; COL_COUNT must stay in step with these indices.
         */
        private static final int COL_COUNT = 3;
        private static final int COL_REPLACE = 0;
        public static final int COL_OLD_TITLE = COL_REPLACE + 1;
        public static final int COL_NEW_TITLE = COL_OLD_TITLE + 1;
        /**
         * The full list that every search runs over; rows is the visible subset of it, kept in the
         * same order.
         */
        private final List<T> resultList;
        /**
         * Checked state per item, keyed by the items themselves, so lookups depend on T's equals
         * and hashCode.
         */
        private Map<T, Boolean> resultMap;
        private List<T> rows;
        private final SearchReplaceHandler<T> handler;
        /**
         * Empty while the search field is empty; otherwise the compiled search, with the whole
         * match as group 1.
         */
        private Optional<Pattern> pattern;
        /**
         * Replacement text from the last updatePattern call; it is null before the first call,
         * which is also when pattern is still empty.
         */
        private String replace;

        public ReplaceTableModel(List<T> values, SearchReplaceHandler<T> handler) {
            this.pattern = Optional.empty();
            this.handler = handler;
            resultList = new ArrayList<>(values);
            // Every item starts checked; Collectors.toMap throws IllegalStateException if values
            // holds two equal items.
            resultMap = resultList.stream().collect(Collectors.toMap(e -> e, e -> true));
            rows = new ArrayList<>(values);
        }

        public Optional<Pattern> getPattern() {
            return pattern;
        }

        public String getReplace() {
            return replace;
        }

        /**
         * The renderer calls this with items taken from rows, all of which are keys of resultMap.
         */
        public boolean isSelectedForReplace(T entity) {
            return resultMap.get(entity);
        }

        /**
         * Walks the full list rather than rows, so the result keeps the original order; hidden
         * items drop out through the false entry that each non-empty search gives them.
         */
        public List<T> getSelectedForReplace() {
            return resultList.stream()
                    .filter(resultMap::get)
                    .collect(Collectors.toList());
        }

        /**
         * Rebuilds the pattern, the visible rows and the checkmarks from scratch. The search text
         * is quoted, so characters such as . or * match literally, then optionally wrapped in word
         * boundaries, then put in one capturing group. Example: search a.b with match case off and
         * whole words on becomes a.b, then \Qa.b\E, then \b\Qa.b\E\b, then (\b\Qa.b\E\b), compiled
         * case-insensitive.
         */
        public void updatePattern(String search, boolean matchCase, boolean wholeWords, String replace) {
            this.replace = replace;
            if (search.isEmpty()) {
                pattern = Optional.empty();
            } else {
                // Without match case, the text is lower-cased and the pattern is compiled with
                // CASE_INSENSITIVE and UNICODE_CASE, so letter case may differ freely, also
                // outside ASCII.
                if (!matchCase) {
                    search = search.toLowerCase();
                }
                search = Pattern.quote(search);
                if (wholeWords) {
                    search = "\\b" + search + "\\b";
                }
                // Group 1 spans the whole match; the renderer's $1 in replaceAll depends on it.
                search = "(" + search + ")";
                pattern = Optional.of(matchCase
                        ? Pattern.compile(search, Pattern.UNICODE_CASE)
                        : Pattern.compile(search, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));

            }
            // Each matching item is shown and rechecked, and each other item is hidden and
            // unchecked, so checkmarks cleared by hand are reset on the next edit of any input.
            rows = new ArrayList<>();
            if (pattern.isPresent()) {
                Pattern p = pattern.get();
                for (T value : resultList) {
                    if (p.matcher(handler.getText(value)).find()) {
                        rows.add(value);
                        resultMap.put(value, true);
                    } else {
                        resultMap.put(value, false);
                    }
                }
            } else {
                // An empty search shows every item again but leaves the checkmarks from the last
                // non-empty search as they were.
                rows = new ArrayList<>(resultList);
            }
            // The set of rows may have changed, so the whole table is refreshed rather than single
            // rows.
            fireTableDataChanged();
        }

        @Override
        public int getColumnCount() {
            return COL_COUNT;
        }

        @Override
        public Object getValueAt(int row, int col) {
            T value = getValue(row);
            switch (col) {
                case COL_REPLACE:
                    return resultMap.get(value);
                // Both title columns return the item itself; SearchReplaceRenderer derives the
                // current and new text from it.
                case COL_OLD_TITLE:
                    return value;
                case COL_NEW_TITLE:
                    return value;
                // Reached only for a column index outside 0 to 2.
                default:
                    throw new IllegalArgumentException("Invalid column number:" + col);
            }
        }

        @Override
        public void setValueAt(Object aValue, int row, int col) {
            switch (col) {
                case COL_REPLACE:
                    // The row indexes into rows, the visible subset, not into resultList; the cast
                    // relies on the checkbox column being Boolean.
                    resultMap.put(rows.get(row), (Boolean) aValue);
                    // Repaints the whole row, so the new-text cell switches between replaced and
                    // plain text together with the checkbox.
                    fireTableRowsUpdated(row, row);
                    break;
                default:
                    throw new UnsupportedOperationException("No editing allowed");
            }

        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case COL_REPLACE:
                    return " ";
                case COL_OLD_TITLE:
                    return Babel.getInstance().getString("SearchReplaceUI.currentText");
                case COL_NEW_TITLE:
                    return Babel.getInstance().getString("SearchReplaceUI.newText");
                default:
                    throw new IllegalArgumentException("Invalid column number:" + col);
            }
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        public T getValue(int row) {
            return rows.get(row);
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the checkbox can be edited, matching setValueAt, which rejects every other
            // column.
            return col == COL_REPLACE;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Boolean.class gives column 0 JTable's checkbox renderer and editor; the other
            // columns fall back to Object.class.
            return columnIndex == COL_REPLACE ? Boolean.class : super.getColumnClass(columnIndex);
        }

    }

    /**
     * Draws the two title columns, both with the item's icon; for any other column the component
     * is returned as the base class prepared it.
     */
    private class SearchReplaceRenderer<T> extends UITableCellRenderer {

        private final ReplaceTableModel<T> model;
        private final SearchReplaceHandler<T> handler;

        public SearchReplaceRenderer(ReplaceTableModel<T> model, SearchReplaceHandler<T> handler) {
            this.model = model;
            this.handler = handler;
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object cellValue, boolean isSelected, boolean hasFocus, int row, int column) {
            // Called first so the base renderer prepares the component for this cell before its
            // text and icon are overwritten.
            super.getTableCellRendererComponent(table, cellValue, isSelected, hasFocus, row, column);
            // Both title columns hold the item itself, as ReplaceTableModel.getValueAt returns it.
            T value = (T) cellValue;
            switch (column) {
                case ReplaceTableModel.COL_OLD_TITLE:
                    // With a pattern, each match is wrapped in bold through group 1 inside an html
                    // label; without one, the plain text is shown. Example: pattern (old),
                    // case-insensitive, on Old gold gives <html><b>Old</b> g<b>old</b></html>.
                    this.setText(
                            model.getPattern().map(p -> {
                                String text = handler.getText(value);
                                Matcher m = p.matcher(text);
                                return "<html>" + m.replaceAll("<b>$1</b>") + "</html>";
                            }).orElse(handler.getText(value))
                    );
                    this.setIcon(handler.getIcon(value));
                    break;
                case ReplaceTableModel.COL_NEW_TITLE:
                    // Unchecked rows show their current text unchanged in the new-text column.
                    if (model.isSelectedForReplace(value)) {
                        this.setText(model.getPattern().map(p -> {
                            String text = handler.getText(value);
                            Matcher m = p.matcher(text);
                            // quoteReplacement makes $ and \ in the replacement literal. Example:
                            // pattern (old) with replacement $5 on old hat gives <html><b>$5</b>
                            // hat</html>.
                            return "<html>" + m.replaceAll("<b>" + Matcher.quoteReplacement(model.getReplace()) + "</b>") + "</html>";
                        }).orElse(handler.getText(value)));

                    } else {
                        this.setText(handler.getText(value));
                    }
                    this.setIcon(handler.getIcon(value));
                    break;
                default:
            }
            return this;
        }
    }

}
