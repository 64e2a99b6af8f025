/*
 * Drives UITableSearch over a JTable whose first column holds names: typed text is matched in the
 * name cells, next-match moves the focused result, matches render as span-marked HTML, and results
 * follow cell updates. Each SearchResults the renderer reports is kept in a list, and the last one
 * stands for the current state.
 */
package se.pelrabex.mt.ui.search.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.Edt;

class UITableSearchTest {

    @Test
    void typedTextIsFoundHighlightedAndFollowedThroughNextAndModelChanges() throws Exception {
        Edt.run(() -> {
            String[] names = {"Anna", "Bertil", "Hanna Janson"};
            // Column 0 holds the searchable names as strings; column 1 holds the row number as an
            // Integer.
            UIDefaultTableSearchModel model = new UIDefaultTableSearchModel() {
                public Class<?> getSearchableClass() {
                    return String.class;
                }

                public Class<?> getColumnClass(int col) {
                    return col == 0 ? String.class : Integer.class;
                }

                public int getRowCount() {
                    return names.length;
                }

                public int getColumnCount() {
                    return 2;
                }

                public Object getValueAt(int row, int col) {
                    return col == 0 ? names[row] : row;
                }
            };
            JTable table = new JTable(model);
            List<SearchResults<UIDefaultTableSearchModel.DefaultSearchResult>> seen = new ArrayList<>();
            // The renderer hands each SearchResults it sees to the list, so last(seen) is the
            // newest.
            table.setDefaultRenderer(String.class, new UIDefaultTableSearchRenderer(seen::add));
            UITableSearch<?> search = new UITableSearch<>(table, "Search", 20);

            // AN matches Anna and Hanna Janson but not Bertil, so case is ignored, and the size
            // counts rows: 2, although Hanna Janson matches twice.
            Edt.find(search, JTextField.class, f -> true).setText("AN");
            assertEquals(2, last(seen).size());
            // next-match moves the focus from the first matching row to the next one, row 2.
            search.getActionMap().get("next-match").actionPerformed(new ActionEvent(search, 0, null));
            assertEquals(2, last(seen).getFocused().get().getRow());
            String html = ((JLabel) table.prepareRenderer(table.getCellRenderer(2, 0), 2, 0)).getText();
            // Hanna Janson holds "an" twice, so the HTML has two span openings; split yields one
            // more piece than there are separators.
            assertEquals(2, html.split("<span").length - 1, html);

            names[1] = "Bertil Andersson";
            model.fireTableCellUpdated(1, 0);
            // Bertil Andersson now matches too, making three rows, while the focus stays on row 2.
            assertEquals(3, last(seen).size());
            assertEquals(2, last(seen).getFocused().get().getRow());

            // A capital whose lower case is longer keeps the highlight on the match.
            names[0] = "\u0130da Anna";
            model.fireTableCellUpdated(0, 0);
            html = ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0)).getText();
            // The span must wrap exactly "An", the start of the second word.
            assertTrue(html.contains("\">An</span>"), html);
        });
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
