/*
 * Shows a map of documents to document root variables as a read-only table with four columns: the
 * title, the current content, the root as its title with its value, and the content rewritten to
 * begin with the root's ${key} placeholder. The rows are copied from the map's entries once in the
 * constructor, so later changes to the map do not show. The model overrides no setter and
 * AbstractTableModel reports no cell as editable.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * Read-only preview of a document root match: each document with its content, the root it matches
 * and the content it will get.
 */
public class MatchDocumentRootUI extends JPanel {

    private static final Babel langBundle = Babel.getInstance();

    public MatchDocumentRootUI(Map<MTDocument, MTVariable> matches) {
        super(new BorderLayout(0, 6));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Rows follow the map's iteration order.
        final List<Map.Entry<MTDocument, MTVariable>> rows = new ArrayList<>(matches.entrySet());
        final String[] headers = {
            Column.TITLE.getTitle(),
            Column.CONTENT.getTitle(),
            langBundle.getString("MatchDocumentRootUI.root"),
            langBundle.getString("MatchDocumentRootUI.newContent")};

        final JTable table = new JTable(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return headers.length;
            }

            @Override
            public String getColumnName(int column) {
                return headers[column];
            }

            @Override
            public Object getValueAt(int row, int column) {
                final MTDocument doc = rows.get(row).getKey();
                final MTVariable root = rows.get(row).getValue();
                switch (column) {
                    case 0:
                        return doc.getTitle();
                    case 1:
                        return doc.getContent();
                    case 2:
                        // A root titled Share with the value file:/srv/share shows as "Share
                        // (file:/srv/share)".
                        return root.getTitle() + " (" + root.getValue() + ")";
                    // The first characters of the content, as many as the root value has, are
                    // replaced with ${key}: content file:/srv/share/a.pdf with root value
                    // file:/srv/share and key share gives ${share}/a.pdf.
                    default:
                        // The same rewrite MatchDocumentRootAction applies on confirm.
                        return "${" + root.getKey() + "}" + doc.getContent().substring(root.getValue().length());
                }
            }
        });
        table.setDefaultRenderer(Object.class, new UITableCellRenderer());
        table.setFillsViewportHeight(true);

        // With no matches, the label sits above an empty table.
        if (rows.isEmpty()) {
            add(new JLabel(langBundle.getString("MatchDocumentRootUI.noMatches")), BorderLayout.NORTH);
        }
        final JScrollPane scroll = new JScrollPane(table);
        // The preferred size is 700 by 300 pixels.
        scroll.setPreferredSize(new Dimension(700, 300));
        add(scroll, BorderLayout.CENTER);
    }
}
