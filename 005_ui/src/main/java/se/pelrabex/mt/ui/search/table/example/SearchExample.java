/*
 * Launches a demo window that attaches UITableSearch to a table of 100000 generated people. The
 * table's model reports String as both its column class and its searchable class, and a
 * UIDefaultTableSearchRenderer is installed for String. That match lets the search bar's check
 * succeed, so hits are highlighted and the buttons work.
 */
package se.pelrabex.mt.ui.search.table.example;

import java.awt.BorderLayout;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchRenderer;
import se.pelrabex.mt.ui.search.table.UITableSearch;

public class SearchExample {

    public static void main(String[] args) {
        UISwingUtils.initLAF(false);
        SwingUtilities.invokeLater(() -> {
            JFrame testFrame = new JFrame("Test");
            testFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            JTable table = new JTable(new TestModel());
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setViewportView(table);

            // The renderer can be set after the search bar is built, because the bar looks up the
            // renderer again each time it searches.
            var search = new UITableSearch(table, "Skriv här", 20);
            // The renderer must be registered for String because that is the class
            // getSearchableClass returns; a different class would make every search come back
            // empty.
            table.setDefaultRenderer(String.class, new UIDefaultTableSearchRenderer());

            // Layout GUI
            testFrame.setLayout(new BorderLayout());
            testFrame.add(scrollPane, BorderLayout.CENTER);
            testFrame.add(search, BorderLayout.SOUTH);

            testFrame.setSize(1000, 500);
            testFrame.setLocationRelativeTo(null);
            testFrame.setVisible(true);
        });
    }

    private static class TestModel extends UIDefaultTableSearchModel {

        /**
         * All 100000 rows are generated once when the model is built; each search then scans this
         * in-memory list.
         */
        private final List<DAOImpl> persons = Stream.generate(DAOImpl::new).limit(100000).collect(Collectors.toList());

        public TestModel() {
        }

        @Override
        public int getRowCount() {
            return persons.size();
        }

        @Override
        public int getColumnCount() {
            // The three columns are first name, last name and email, matching the cases in
            // getColumnName and getValueAt.
            return 3;
        }

        @Override
        public Class<?> getColumnClass(
                int columnIndex) {
            // Every column reports String, so single-cell updates in any column are never skipped
            // by the search bar's listener.
            return String.class;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0: return "First name";
                case 1: return "Last name";
                case 2: return "Email";
                default: throw new IndexOutOfBoundsException(columnIndex);
            }
        }

        @Override
        public Object getValueAt(int rowIndex,
                int columnIndex) {
            // Rows outside 0 to size - 1 and columns other than 0 to 2 throw
            // IndexOutOfBoundsException instead of returning null.
            if (rowIndex >= 0 && rowIndex < persons.size()) {
                var person = persons.get(rowIndex);
                switch(columnIndex) {
                    case 0: return person.getFirstName();
                    case 1: return person.getLastName();
                    case 2: return person.getDescription();
                    default: throw new IndexOutOfBoundsException(columnIndex);
                }
            } else {
                throw new IndexOutOfBoundsException(rowIndex);
            }
        }

        @Override
        public Class<?> getSearchableClass() {
            // Must match the class the renderer is registered for in main.
            return String.class;
        }
    }
}
