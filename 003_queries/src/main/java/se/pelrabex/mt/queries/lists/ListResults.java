package se.pelrabex.mt.queries.lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * The results card of the list editor: runs the list and shows what it yields. A relation is run
 * for a clicked symbol of its action object's type, which the user picks here.
 */
public abstract class ListResults extends JPanel {

    private static final Babel langBundle = Babel.getInstance();

    private final Shell shell;
    private final ContentSelectorFactory contentSelector;
    private final List<MTNamedObject> results = new ArrayList<>();
    private final AbstractTableModel tableModel;
    private final JLabel lblCount = new JLabel(" ");
    private final JLabel lblClickedSymbol = new JLabel();
    private final Action chooseSymbolAction;
    private SymbolType symbolType;
    private MTSymbolHeader clickedSymbol;
    private SwingWorker<List<MTNamedObject>, Void> worker;

    /** Brings the list and the result card up to date with the editor, which then calls update. */
    public abstract void updateResults();

    /** The list as edited. */
    public abstract MTList getList();

    /** Called when the list was changed here. */
    public abstract void stateChanged();

    public abstract boolean isCompilable();

    public ListResults(MTStore store, Shell shell, ContentSelectorFactory contentSelector, AttributeHelper attributeHelper) {
        super(new BorderLayout());
        this.shell = shell;
        this.contentSelector = contentSelector;

        final UIToolBar tb = new UIToolBar(UIToolBar.HORIZONTAL);
        tb.addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/media_play.png"))) {
            {
                putValue(SHORT_DESCRIPTION, langBundle.getString("ListResults.execute"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                updateResults();
                execute();
            }
        });
        tb.addLeft(lblClickedSymbol);
        tb.addLeft(chooseSymbolAction = new AbstractAction(langBundle.getString("ListResults.chooseSymbol")) {
            {
                // A text button: the toolbar shows only the icon of other actions.
                putValue("UIToolbar.defaultStyle", Boolean.TRUE);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                chooseClickedSymbol();
            }
        });
        tb.addRight(lblCount);
        add(tb, BorderLayout.NORTH);

        tableModel = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return results.size();
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public String getColumnName(int column) {
                return Column.TITLE.getTitle();
            }

            @Override
            public Object getValueAt(int row, int column) {
                return results.get(row).getTitle();
            }
        };
        final JTable table = new JTable(tableModel);
        table.setShowGrid(false);
        table.setRowHeight(25);
        table.setFillsViewportHeight(true);
        table.setDefaultRenderer(Object.class, new UITableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setIcon(iconOf(results.get(row)));
                return this;
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                final int row = table.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0) {
                    shell.edit(results.get(row), null);
                }
            }
        });
        final JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);
        update((SymbolType) null);
    }

    /**
     * Sets the type of the clicked symbol; null for a static list, which needs none. A clicked
     * symbol of another type is dropped.
     */
    public void update(SymbolType symbolType) {
        this.symbolType = symbolType;
        if (symbolType == null || clickedSymbol != null && !clickedSymbol.getVariant().getType().equals(symbolType)) {
            clickedSymbol = null;
        }
        lblClickedSymbol.setVisible(symbolType != null);
        chooseSymbolAction.setEnabled(symbolType != null);
        lblClickedSymbol.setText(symbolType == null ? ""
                : langBundle.getString("ListEditor.clickedSymbolType") + " " + symbolType.getName());
        chooseSymbolAction.putValue(Action.NAME, clickedSymbol == null ? langBundle.getString("ListResults.chooseSymbol")
                : clickedSymbol.getTitle());
    }

    /**
     * Runs the list in the background and shows its results; a list that does not compile shows
     * none. A relation runs for the clicked symbol, when one is chosen.
     */
    public void execute() {
        if (worker != null) {
            worker.cancel(true);
        }
        if (!isCompilable()) {
            results.clear();
            tableModel.fireTableDataChanged();
            lblCount.setText(langBundle.getString("listeditor.list.compile_errormsg"));
            return;
        }
        final MTList list = getList();
        final MTSymbolHeader symbol = symbolType == null ? null : clickedSymbol;
        lblCount.setText(langBundle.getString("QueryResultPanel.loadingResults"));
        worker = new SwingWorker<List<MTNamedObject>, Void>() {
            @Override
            protected List<MTNamedObject> doInBackground() throws Exception {
                final Class<? extends MTNamedObject> type = getHeaderType(list.getResultType());
                if (type == null) {
                    return new ArrayList<>();
                }
                final String[] parameters = symbol == null ? new String[0] : new String[] {"symbol", Long.toString(symbol.getID())};
                return list.execute(type, parameters).stream().map(MTNamedObject.class::cast).collect(Collectors.toList());
            }

            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                results.clear();
                try {
                    results.addAll(get());
                    lblCount.setText(String.format(langBundle.getString("QueryResultPanel.partialResultCount"),
                            results.size(), results.size()));
                } catch (Exception ex) {
                    Logger.getLogger(ListResults.class.getName()).log(Level.WARNING, null, ex);
                    lblCount.setText(ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
                }
                tableModel.fireTableDataChanged();
            }
        };
        worker.execute();
    }

    private void chooseClickedSymbol() {
        final Window parent = SwingUtilities.getWindowAncestor(this);
        final SymbolChooserDialog chooser = new SymbolChooserDialog(parent, contentSelector, symbolType);
        chooser.setLocationRelativeTo(parent);
        chooser.setVisible(true);
        if (chooser.getSelectedSymbol() != null) {
            clickedSymbol = chooser.getSelectedSymbol();
            update(symbolType);
            execute();
        }
    }

    private static Class<? extends MTNamedObject> getHeaderType(MTListHeader.ResultType type) {
        switch (type) {
            case MODEL:
                return MTModelHeader.class;
            case SYMBOL:
                return MTSymbolHeader.class;
            case DOCUMENT:
                return MTDocumentHeader.class;
            default:
                return null;
        }
    }

    private static javax.swing.Icon iconOf(MTNamedObject value) {
        if (value instanceof MTSymbolHeader) {
            return new HiDpiIcon(URLS.createURL("type-icon:symbol/16/" + ((MTSymbolHeader) value).getVariant().getID()));
        }
        return QueryTypeFilter.getTypeIcon(16, value instanceof MTModelHeader ? QueryType.MODEL : QueryType.DOCUMENT, null, null);
    }
}
