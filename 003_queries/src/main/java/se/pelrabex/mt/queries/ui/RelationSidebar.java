/*
 * Shows the repository's non-static relation lists in a one-column table sorted by title, and
 * opens each one in a list editor page through the binder on double-click or Enter. Store list
 * events and repository state events are passed to the event thread with invokeLater. List events
 * reload the whole table, opening a repository or workspace rebuilds the toolbar and reloads, and
 * closing a repository empties both. Loading and removal run in SwingWorkers, and their done()
 * methods update Swing state on the event thread. The refresh button is always shown, while the
 * add and remove buttons appear only when isEditable() holds, so removeAction may be null.
 * dispose() must be called to unregister the two store listeners the constructor adds.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.lists.ListEditor;
import se.pelrabex.mt.queries.lists.ListEditorModel;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.TypeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.tpp2.interpreter.InterpretationException;

/**
 * Panel of the relations sidebar: the relation lists of the repository, each opened in a list
 * editor page. Relations can be created and removed when lists are editable.
 */
public class RelationSidebar extends JPanel {

    private static final Logger LOG = Logger.getLogger(RelationSidebar.class.getName());

    /** A new relation starts from the clicked process symbol. */
    private static final String NEW_RELATION_SCRIPT = "list {\n"
            + "    actionobject is s@PROCESS;\n"
            + "    show all matching (s1);\n"
            + "    filter s1 {\n"
            + "        sequence selecting any process\n"
            + "    }\n"
            + "}\n";

    private final Shell shell;
    private final QueryDataProvider dataProvider;
    private final Binder binder;
    private final TypeHelper typeHelper;
    private final ContentSelectorFactory contentSelector;
    private final DrawableIconFactory iconFactory;
    private final WidgetFactory widgets;
    private final AttributeHelper attributeHelper;
    private final RepositoryConfiguration configuration;
    /**
     * Backing list of the table, where a table row index is the index in this list. It is replaced
     * only on the event thread, either in the load worker's done() or when the repository closes.
     */
    private final List<MTList> relations = new ArrayList<>();
    private final AbstractTableModel tableModel;
    private final JTable table;
    private final UIToolBar toolbar = new UIToolBar(SwingConstants.HORIZONTAL);
    private final MTListListener listListener;
    private final MTRepositoryStateListener repositoryStateListener;
    /**
     * Null whenever the toolbar has no remove button, that is when lists are not editable or after
     * the repository closed. The selection listener checks for null before enabling it.
     */
    private Action removeAction;

    public RelationSidebar(Shell shell, QueryDataProvider dataProvider, Binder binder, TypeHelper typeHelper,
            ContentSelectorFactory contentSelector, DrawableIconFactory iconFactory, WidgetFactory widgets,
            AttributeHelper attributeHelper, RepositoryConfiguration configuration) {
        // The 10-pixel vertical gap separates the toolbar in NORTH from the table in CENTER.
        super(new BorderLayout(0, 10));
        this.shell = shell;
        this.dataProvider = dataProvider;
        this.binder = binder;
        this.typeHelper = typeHelper;
        this.contentSelector = contentSelector;
        this.iconFactory = iconFactory;
        this.widgets = widgets;
        this.attributeHelper = attributeHelper;
        this.configuration = configuration;
        setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

        // The model reads straight from relations and never copies it, so every change to
        // relations must be followed by fireTableDataChanged. The single column's value is the
        // MTList itself, which the renderer below turns into its title.
        tableModel = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return relations.size();
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public Object getValueAt(int row, int column) {
                return relations.get(row);
            }
        };
        table = new JTable(tableModel);
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setRowHeight(28);
        // The table stretches to fill the scroll pane even when it has few rows, so clicks on the
        // empty area below the rows still reach the table's mouse listener.
        table.setFillsViewportHeight(true);
        // The cast to MTList holds because the model returns an MTList for every cell. The super
        // call first sets the selection and focus colours, and the font, text and icon are then
        // overridden.
        table.setDefaultRenderer(Object.class, new UITableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setFont(getFont().deriveFont(14f));
                setText(((MTList) value).getTitle());
                setIcon(new HiDpiIcon(URLS.createURL("icon:t24/graph_connection_directed.png")));
                return this;
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint gives -1 for a point below the last row. The row >= 0 check therefore
                // makes a double-click on the empty area do nothing instead of failing in
                // relations.get.
                final int row = table.rowAtPoint(e.getPoint());
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && row >= 0) {
                    openRelation(relations.get(row));
                }
            }
        });
        // Remove is enabled only while at least one row is selected. Clearing the selection, as
        // focusLost and fireTableDataChanged do, disables it again.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (removeAction != null) {
                removeAction.setEnabled(table.getSelectedRowCount() > 0);
            }
        });
        // Enter opens every selected relation. Each one gets its own page, or its existing page is
        // brought to the front.
        getActionMap().put("openRelation", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getSelectedRelations().forEach(RelationSidebar.this::openRelation);
            }
        });
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openRelation");

        final JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(null);
        toolbar.setFloatable(false);
        add(toolbar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);

        // Relations come and go with the store's list events; static lists are not shown.
        getStore().addListListener(listListener = new MTListListener() {
            @Override
            public void listAdded(MTList list, MTRepository repository) {
                // Every add, change or remove triggers a full reload rather than a single-row
                // patch. invokeLater ensures loadRelations, which reads the table selection and
                // starts a worker, runs on the event thread.
                SwingUtilities.invokeLater(() -> loadRelations());
            }

            @Override
            public void listChanged(MTList list, ListChangeEvent event) {
                SwingUtilities.invokeLater(() -> loadRelations());
            }

            @Override
            public void listRemoved(MTList list, MTRepository repository) {
                SwingUtilities.invokeLater(() -> loadRelations());
            }
        });
        getStore().addRepositoryStateListener(repositoryStateListener = new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // Editability depends on the current workspace and user, so opening a repository
                // or switching workspace rebuilds the toolbar as well as reloading the list.
                SwingUtilities.invokeLater(() -> initWorkspace());
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                SwingUtilities.invokeLater(() -> initWorkspace());
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // Setting removeAction to null together with removeAll keeps the selection
                // listener from enabling a button that is no longer in the toolbar.
                SwingUtilities.invokeLater(() -> {
                    relations.clear();
                    tableModel.fireTableDataChanged();
                    toolbar.removeAll();
                    removeAction = null;
                    toolbar.revalidate();
                    toolbar.repaint();
                });
            }
        });
        // Covers a repository that is already open when the panel is created. With none open,
        // loadRelations returns at once and only the refresh button is shown.
        initWorkspace();
    }

    /**
     * Unregisters the two listeners added in the constructor. Until this is called, the store
     * keeps notifying, and referencing, this panel.
     */
    public void dispose() {
        getStore().removeListListener(listListener);
        getStore().removeRepositoryStateListener(repositoryStateListener);
    }

    public void focusLost() {
        table.clearSelection();
        table.repaint();
    }

    /**
     * Brings the relation's editor page to the front, opening one if there is none. A relation
     * whose script cannot be read is reported and not opened.
     */
    public void openRelation(MTList relation) {
        // A page that already shows this list is reused, so opening a relation twice brings one
        // page forward instead of creating a duplicate.
        Page<?> page = binder.findPageByContent(relation);
        if (page == null) {
            try {
                // Building the editor model interprets the relation's script, which is where an
                // InterpretationException comes from. In that case the error dialog is shown and
                // nothing is opened.
                page = new ListEditor(new ListEditorModel(getStore(), attributeHelper, relation), iconFactory, widgets,
                        typeHelper, getStore(), contentSelector, shell, attributeHelper);
            } catch (InterpretationException ex) {
                LOG.log(Level.WARNING, null, ex);
                JOptionPane.showMessageDialog(this, Babel.getInstance().getString("listeditor.customrelation.compile_errormsg"),
                        Babel.getInstance().getString("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        binder.openPage(page);
    }

    private MTStore getStore() {
        // The store is fetched from the session on every call rather than kept in a field, so each
        // use reaches the session's current store.
        return dataProvider.getSession().getStore();
    }

    private List<MTList> getSelectedRelations() {
        final List<MTList> result = new ArrayList<>();
        // No row sorter is installed, so the selected view rows can index relations directly.
        for (int row : table.getSelectedRows()) {
            result.add(relations.get(row));
        }
        return result;
    }

    /**
     * Relations are edited only with lists enabled, an unlocked workspace and the MANAGE_LISTS
     * privilege.
     */
    private boolean isEditable() {
        final MTWorkspace ws = getStore().getCurrentWorkspace();
        return configuration.isListsEnabled() && ws != null && !ws.isLocked()
                && getStore().getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS);
    }

    /**
     * Runs on the event thread, either from the constructor or from the invokeLater calls in the
     * state listener. The toolbar is cleared first so that repeated calls do not stack buttons.
     */
    private void initWorkspace() {
        toolbar.removeAll();
        toolbar.addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))) {
            {
                putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QueryViewer.refresh"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                loadRelations();
            }
        });
        // Reset before the editability check, so a workspace that turned read-only leaves no stale
        // action behind.
        removeAction = null;
        if (getStore().getCurrentWorkspace() != null && isEditable()) {
            toolbar.addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {
                {
                    putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QuerySidebar.newList"));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    createRelation();
                }
            });
            toolbar.addLeft(removeAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
                {
                    putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QuerySidebarPanel.removeFilters"));
                    // Starts disabled even if rows are already selected; only a later selection
                    // change enables it.
                    setEnabled(false);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    removeRelations();
                }
            });
        }
        toolbar.revalidate();
        toolbar.repaint();
        // Reloads after every toolbar rebuild, so a newly opened workspace shows its own
        // relations.
        loadRelations();
    }

    private void loadRelations() {
        if (getStore().getCurrentRepository() == null) {
            return;
        }
        // findRelations runs off the event thread, and done() swaps the result into relations on
        // the event thread.
        new SwingWorker<List<MTList>, Void>() {
            @Override
            protected List<MTList> doInBackground() throws Exception {
                final AlphaNumComparator comparator = new AlphaNumComparator();
                // Static lists are dropped, and the rest are ordered by title with
                // AlphaNumComparator.
                return dataProvider.findRelations().stream()
                        .filter(list -> !list.isStatic())
                        .sorted((a, b) -> comparator.compare(a.getTitle(), b.getTitle()))
                        .collect(Collectors.toList());
            }

            @Override
            protected void done() {
                try {
                    // The selection is captured before the data change, because
                    // fireTableDataChanged clears it. It is then restored by matching lists with
                    // indexOf, so a selected list that moved from row 1 to row 2 after the reload
                    // is selected again at row 2. A list that no longer exists is simply left out.
                    final List<MTList> selected = getSelectedRelations();
                    relations.clear();
                    relations.addAll(get());
                    tableModel.fireTableDataChanged();
                    for (MTList list : selected) {
                        final int row = relations.indexOf(list);
                        if (row >= 0) {
                            table.addRowSelectionInterval(row, row);
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    /** The new relation gets its title, and is saved, in its editor. */
    private void createRelation() {
        // Creates a list in the current repository with a random UUID string as the second
        // argument, sets the starting script and marks it as UI-generated. Since no page holds
        // this new list, openRelation builds a fresh editor for it.
        final MTList relation = getStore().getCurrentRepository().createList(false, UUID.randomUUID().toString());
        relation.setScript(NEW_RELATION_SCRIPT);
        relation.setUIGenerated(true);
        openRelation(relation);
    }

    private void removeRelations() {
        // Acts on the selection at the moment the button is pressed; with nothing selected no
        // dialog is shown.
        final List<MTList> toRemove = getSelectedRelations();
        if (toRemove.isEmpty()) {
            return;
        }
        final String title;
        final String message;
        // Several relations get a generic message, while a single one is named. For a list titled
        // Orders, for example, the message ends with a space followed by "Orders"?.
        if (toRemove.size() > 1) {
            title = Babel.getInstance().getString("QuerySidebar.removeMultipleTitle");
            message = Babel.getInstance().getString("QuerySidebar.removeMultipleMessage");
        } else {
            title = Babel.getInstance().getString("QuerySidebar.removeSingleTitle");
            message = Babel.getInstance().getString("QuerySidebar.removeSingleMessage") + " \"" + toRemove.get(0).getTitle() + "\"?";
        }
        // Any answer other than OPTION_REMOVE, including closing the dialog, cancels without
        // removing anything.
        if (RemoveDialog.showDialog(shell.getShellFrame(), title, message, false) != RemoveDialog.OPTION_REMOVE) {
            return;
        }
        // Found before the removal, which resets each list's ID that the pages are matched by.
        final List<Page<?>> pages = toRemove.stream().map(binder::findPageByContent).filter(page -> page != null)
                .collect(Collectors.toList());
        // Removal runs off the event thread, and pages are closed in done() only after get()
        // succeeds. If a remove fails, the exception is logged and every editor page stays open.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Each list is removed in selection order. An exception from one list ends the
                // loop, so the lists after it are not removed.
                toRemove.forEach(MTList::remove);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Editors of removed relations are closed; the list follows the store's events.
                    pages.forEach(page -> binder.closePage(page, false, null));
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }
}
