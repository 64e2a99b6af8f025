/*
 * Shows a query's results in a JTable whose model is a query result model, a translation model
 * derived from it, or an empty DefaultTableModel placeholder. update runs the query on a
 * SwingWorker and cancels earlier workers. It installs the result through setModel, which moves
 * the model listener, renderer, column widths, count label and translation action to the new
 * model. The ActionHandler reaches panel state through the Support from createSupport. Drag and
 * drop, copy and file export are answered by the current model. Column reordering in the header
 * and edits in the column filter popup are written to the model and reported as a "columnFilter"
 * property change.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.actions.LockedRevisionsUI;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.queries.ui.models.QueryResultModelFactory;
import se.pelrabex.mt.queries.ui.models.TranslationModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * The panel showing the result of a search query. It offers the content of the
 * query by means of a table and also adds actions in the context menu. Such
 * actions are handled by the {@link ActionHandler}.
 */
@SuppressWarnings("PMD.GodClass")
public class QueryResultPanel extends javax.swing.JPanel {

    /**
     * Supplies the current languages, the workspace and its lock state, and the workspace query
     * used for exports; it is also handed to the model factory on every reload.
     */
    private final MTStore store;

    private final Shell shell;

    private final MTExportService exportService;

    /**
     * Passed to QueryResultModelFactory on every reload in update.
     */
    private final ProviderHelper providers;

    /**
     * get() is called inside doInBackground, so a fresh value is fetched on the worker thread for
     * each reload.
     */
    private final ServiceHandler<DocumentSource> documentSources;

    private final RepositoryConfiguration configuration;

    /**
     * Source of the query for every reload triggered from this panel. getAttributeHelper casts it
     * to QueryBuilderImpl, so it must be that type when a reload runs.
     */
    private final QueryBuilder queryBuilder;

    /**
     * Toggles translation mode. SELECTED_KEY is true while a translation model is shown and null
     * otherwise; setModel keeps both the enabled state and the selection in step with the model.
     */
    private final Action translationAction;

    /**
     * Assigned only when the store reported more than one current language during construction;
     * otherwise it stays null.
     */
    private JButton translationButton;

    /**
     * Its visibility follows columnsEditable.
     */
    private final JButton columnFilterButton;

    private final ActionHandler actionHandler;

    /**
     * Stays null until the user changes languages in the translation column filter. setModel
     * filters the list against the store's current languages each time a translation model is
     * installed.
     */
    private List<MTLanguage> translationLanguages;

    /**
     * Only stored here, and read back through getPriorityFilter.
     */
    private Optional<ActionPriorityFilter> priorityFilter = Optional.empty();

    /**
     * Empty until setQueryId is called; exposed to action providers through Support.getQueryID.
     */
    private Optional<String> queryId = Optional.empty();

    /**
     * Workers started by update that have not yet run done(). Every access synchronizes on the set
     * itself, because cancellation and done() both remove entries.
     */
    private final Set<SwingWorker> loadWorkers = new HashSet<>();

    private boolean active;

    /**
     * Kept so that setModel can reapply the reordering flag to each newly installed query model.
     */
    private boolean columnsEditable = true;

    /**
     * The model that currently carries modelListener. It is tracked so the listener can be removed
     * before a new model is installed; otherwise a replaced model would keep updating the label
     * and cancelling edits.
     */
    private QueryResultModel<?, ?> listenedModel;

    private TableModelListener modelListener;

    /**
     * Creates new form QueryResultPanel
     *
     * @param store
     * @param shell
     * @param queryBuilder
     * @param actionProviders
     * @param exportService The export service required to handle file exports
     * originating from this panel.
     * @param providers Entity provider help where required.
     * @param configuration
     * @param actionToolbar
     */
    public QueryResultPanel(final MTStore store, final Shell shell, final QueryBuilder queryBuilder,
        final Supplier<List<MTQueryActionProvider>> actionProviders, final MTExportService exportService,
        final ProviderHelper providers, final ServiceHandler<DocumentSource> documentSources,
        final RepositoryConfiguration configuration, final UIToolBar actionToolbar) {
        this.store = store;
        this.documentSources = documentSources;
        this.shell = shell;
        this.queryBuilder = queryBuilder;
        this.exportService = exportService;
        this.providers = providers;
        this.configuration = configuration;
        // The handler gets this panel, the external toolbar and the provider supplier. It is
        // created before initComponents, so at that moment the table does not exist yet.
        this.actionHandler = new ActionHandler(store, this, actionToolbar, actionProviders);

        // Creates the table, labels and toolbar. Every table setting below depends on this call
        // running first.
        initComponents();
        jScrollPane1.setBorder(BorderFactory.createEmptyBorder());
        table.setShowGrid(false);
        table.setRowHeight(25);
        // With auto resize off, the min and max widths from the model stay as set, and a wide
        // result widens the table inside the scroll pane instead of squeezing the columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Adds 2 px between cells horizontally and none vertically, which together with the hidden
        // grid is the only gap between cells.
        table.setIntercellSpacing(new Dimension(2, 0));

        // init the drag and drop support
        // we use a transferhandler to external drop and export operations
        // at the model and therefore we need one that deals with the QueryResultModel.
        table.setDragEnabled(true);
        // Drops land on an existing row rather than between rows; canImportData and importData
        // read the row under the drop point.
        table.setDropMode(DropMode.ON);
        // The handler answers through panel callbacks: the transferable and icon for the
        // selection, the import check, the import itself, a file exporter and a plain text export.
        table.setTransferHandler(
            new QueryTransferHandler(this::getTransferable, this::getTransferableIcon, this::canImportData,
                this::importData, this::getExporter, this::getTextExporter));

        // allow drops on the empty area below the rows
        table.setFillsViewportHeight(true);

        // handle copy events
        final ActionMap map = table.getActionMap();
        // Registers Swing's standard copy action under its own name, so that the name bound to
        // ctrl C below resolves to an action in the table's map.
        map.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());

        final InputMap imap = getInputMap();
        // Uses the panel's WHEN_FOCUSED input map, which binds the key under the copy action's
        // name.
        imap.put(KeyStroke.getKeyStroke("ctrl C"), TransferHandler.getCopyAction().getValue(Action.NAME));

        // The callback offers editTitle as a Runnable only for the TITLE column of a query model
        // and returns empty for every other column and model. The predicate is true for any model
        // that is not a query model, and the last function returns the value unchanged.
        table.setDefaultEditor(Object.class, new QueryResultEditor(table, (model, column) -> {
            if (model instanceof QueryResultModel) {
                final String columnId = ((QueryResultModel) model).getColumnId(column);
                return Column.TITLE.equalsId(columnId) ? Optional.of((Runnable) this::editTitle) : Optional.empty();
            }
            return Optional.empty();
        }, model -> !(model instanceof QueryResultModel), (text, value) -> value));

        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent e) {
                // A double click on a row of a query model hands the edit to the model. The column
                // passed is the view index from columnAtPoint.
                if (table.getModel() instanceof QueryResultModel && e.getClickCount() == 2) {
                    final Point p = e.getPoint();
                    final int row = table.rowAtPoint(p);
                    final int column = table.columnAtPoint(p);
                    if (row >= 0) {
                        // Converts p in place, so editResult receives screen coordinates for
                        // placing its popup.
                        SwingUtilities.convertPointToScreen(p, table);
                        ((QueryResultModel) table.getModel()).editResult(row, column, table, p);
                    }
                }
            }

            @Override
            public void mousePressed(final MouseEvent e) {

                // The popup trigger is checked on both press and release because platforms differ
                // in which of the two events reports it.
                if (e.isPopupTrigger()) {
                    final int row = table.rowAtPoint(e.getPoint());
                    // A right click on an unselected row replaces the selection with that row. A
                    // click on an already selected row keeps a multi-row selection, so the actions
                    // apply to all selected rows. A click below the rows (row -1) leaves the
                    // selection unchanged.
                    if (row != -1 && !table.getSelectionModel().isSelectedIndex(row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                    showActions(e.getPoint());
                }
            }

            @Override
            public void mouseReleased(final java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    final int row = table.rowAtPoint(e.getPoint());
                    if (row != -1 && !table.getSelectionModel().isSelectedIndex(row)) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                    }
                    showActions(e.getPoint());
                }
            }

            private void showActions(final Point p) {
                actionHandler.showActions(table, p);
            }
        });

        // Each selection change refreshes the enabled state of the actions and the "(n selected)"
        // suffix of the count label.
        table.getSelectionModel().addListSelectionListener((evt) -> {
            actionHandler.updateActions();
            updateCountLabel(table.getModel());
        });

        // add the column filter button to the top of the toolbar
        columnFilterButton = ((UIToolBar) toolbar).addTop(new AbstractAction("",
            new HiDpiIcon(URLS.createURL("icon:t24/table_selection_column2.png"))) {

            {
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("QueryResultPanel.columns"));
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (table.getModel() instanceof QueryResultModel) {
                    final QueryResultModel<?, ?> model = (QueryResultModel) table.getModel();
                    final JPopupMenu menu = new JPopupMenu();
                    // A one-element array serves as a mutable flag that the lambda can set; the
                    // filter sets it when the user changes anything.
                    final boolean[] edited = {false};
                    final QueryColumnFilter filter = new QueryColumnFilter(model, f -> edited[0] = true);

                    menu.add(filter);

                    // The popup is the filter's width plus 30 and at most 400 high. A filter of
                    // 250 by 600 gives a 280 by 400 popup.
                    menu.setPopupSize(filter.getPreferredSize().width + 30,
                        Math.min(400, filter.getPreferredSize().height + 10));
                    // The x offset right-aligns the popup with the button and lets it extend to
                    // the left. With a 36 px button and a 250 px filter, x is 36 - 250 - 30 =
                    // -244, so the 280 px popup ends exactly at the button's right edge.
                    menu.show(columnFilterButton,
                        columnFilterButton.getWidth() - filter.getPreferredSize().width - 30, columnFilterButton.getHeight());
                    menu.addPopupMenuListener(new PopupMenuListener() {
                        @Override
                        @SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
                        public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
                            // NO LOGIC needed here
                        }

                        @Override
                        @SuppressWarnings({"PMD.AvoidCatchingGenericException", "PMD.AvoidPrintStackTrace"})
                        public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
                            // The model changes only if the user edited something. The old filter
                            // is read before setColumnFilter, so listeners receive both the old
                            // and the new filter in the "columnFilter" event.
                            if (edited[0]) {
                                try {
                                    final Function<String, Optional<Integer>> oldFilter = model.getColumnFilter();
                                    final Function<String, Optional<Integer>> newFilter = filter.getFilter();
                                    model.setColumnFilter(newFilter);
                                    QueryResultPanel.this.firePropertyChange("columnFilter", oldFilter, newFilter);
                                } catch (final Exception ex) {
                                    // A failure is rethrown as a RuntimeException in a later event
                                    // on the dispatch thread instead of inside the popup listener.
                                    SwingUtilities.invokeLater(() -> {
                                        throw new RuntimeException(ex);
                                    });
                                }
                            }
                        }

                        @Override
                        @SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
                        public void popupMenuCanceled(final PopupMenuEvent e) {
                            // NO LOGIC needed here
                        }
                    });
                } else if (table.getModel() instanceof TranslationModel) {
                    final TranslationModel<?, ?> model = (TranslationModel) table.getModel();
                    final JPopupMenu menu = new JPopupMenu();
                    // The filter gets its own copy of the store's current languages to choose
                    // from.
                    final TranslationColumnFilter filter =
                        new TranslationColumnFilter(new ArrayList<>(store.getCurrentLanguages()), model);

                    menu.add(filter);

                    // pack sizes the menu to the filter. The x offset aligns the popup's right
                    // edge with the button's.
                    menu.pack();
                    menu.show(columnFilterButton,
                        columnFilterButton.getWidth() - filter.getPreferredSize().width, columnFilterButton.getHeight());
                    menu.addPopupMenuListener(new PopupMenuListener() {

                        @Override
                        @SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
                        public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
                            // NO LOGIC needed here
                        }

                        @Override
                        public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
                            // The chosen languages are stored, and the same model is installed
                            // again so that setModel passes them to the model through
                            // setLanguages.
                            if (filter.isEdited()) {
                                translationLanguages = new ArrayList<>(filter.getLanguages());
                                setModel(model);
                            }
                        }

                        @Override
                        @SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
                        public void popupMenuCanceled(final PopupMenuEvent e) {
                            // NO LOGIC needed here
                        }
                    });
                }
            }

        });

        // we take a special table header to manage column layouting
        table.setTableHeader(
            new QueryResultTableHeader(table.getColumnModel(), (oldVal, newVal) -> firePropertyChange("columnFilter", oldVal, newVal)));
        // The renderer has to go on the header just installed; a renderer set before
        // setTableHeader would have stayed with the replaced header.
        table.getTableHeader().setDefaultRenderer(createTableHeaderRenderer());
        table.getTableHeader().setBackground(java.awt.Color.WHITE);

        // A click on the column already sorted reverses its direction, and a click on any other
        // column sorts it ascending. For example, with the title sorted ascending, one click makes
        // it descending, and a click on another column switches to that column ascending.
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (table.getModel() instanceof QueryResultModel) {
                    final QueryResultModel model = (QueryResultModel) table.getModel();
                    int col = table.columnAtPoint(e.getPoint());
                    // Columns may have been reordered, so the view index is mapped to the model
                    // index before the column id is looked up.
                    col = table.convertColumnIndexToModel(col);
                    final String columnId = model.getColumnId(col);
                    if (Objects.equals(columnId, model.getSortColumn())) {
                        model.setSortColumn(columnId, !model.isSortAscending());
                    } else {
                        model.setSortColumn(columnId, true);
                    }
                    // Repaints the header so the renderer redraws the sort arrow.
                    table.getTableHeader().repaint();
                }
            }
        });

        // The action starts disabled and unselected; each setModel call decides whether it is
        // enabled.
        translationAction = new AbstractAction("",
            new HiDpiIcon(URLS.createURL("icon:t24/environment_edit.png"))) {

            {
                putValue(Action.SHORT_DESCRIPTION, Babel.getInstance().getString("QueryEditor.editTranslations"));
                // null, not false, is the unselected value used throughout this class.
                putValue(Action.SELECTED_KEY, null);
                setEnabled(false);
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                toggleTranslationMode();
            }
        };

        // The button and its shortcut are added only if the store has more than one language when
        // the panel is built; a later change in languages does not add them.
        if (store.getCurrentLanguages().size() > 1) {
            translationButton = ((UIToolBar) toolbar).addTop(translationAction);
            // WHEN_IN_FOCUSED_WINDOW lets ctrl T work from any component in the window, not only
            // from the table.
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK),
                "translate");
            getActionMap().put("translate", translationAction);
        }

        ((UIHyperlinkLabel) showAllLink).setAction(new AbstractAction() {

            @Override
            @SuppressWarnings("PMD.AccessorMethodGeneration")
            public void actionPerformed(final ActionEvent e) {
                // Reruns the current query with showAll set and the column filter of the current
                // model.
                update(queryBuilder.getQuery(), getColumnFilter(), true);
            }
        });

        // when we click the gray space of a viewport, clear the
        // selection and so trigger a list dselection event to trigger
        // disabling of all actions.
        jScrollPane1.getViewport().addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(final java.awt.event.MouseEvent e) {
                table.clearSelection();
            }
        });

        // add the clear selection action and bind it to ESC
        getActionMap().put("clear-selection", new AbstractAction() {

            @Override
            public void actionPerformed(final java.awt.event.ActionEvent e) {
                table.clearSelection();
            }
        });
        // The binding applies anywhere in the focused window, so ESC clears the selection even
        // when the table lacks focus.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            "clear-selection");
        // Replaces the 4 x 4 placeholder from initComponents and runs it through setModel, which
        // disables the translation action and clears the count label.
        setModel(new DefaultTableModel());
    }

    /**
     * Toggle column editing by the user. If set to true, the user can reorder
     * the columns and choose the visible columns.
     *
     * @param editable
     */
    public void setColumnsEditable(final boolean editable) {
        // A translation model always turns reordering off, whatever this flag says.
        this.columnsEditable = editable;
        columnFilterButton.setVisible(columnsEditable);
        table.getTableHeader().setReorderingAllowed(columnsEditable);
    }

    /**
     * Mark this query panel as active. This specifies that the User is at the
     * moment viewing the query.
     *
     * @param active
     */
    public void setActive(final boolean active) {
        this.active = active;
    }

    /**
     * Return the ActionHandler associated with this panel.
     *
     * @return
     */
    public ActionHandler getActionHandler() {
        return actionHandler;
    }

    /**
     * Enable or disable the translation button. When the Button gets enabled,
     * the user may toggle the edit view.
     *
     * @param enabled set to true if translation actions should be enabled.
     */
    public void setTranslationEnabled(final boolean enabled) {
        translationAction.setEnabled(enabled);
    }

    /**
     * The query associated with this panel.
     *
     * @param queryId
     */
    public void setQueryId(final String queryId) {
        // A null id is stored as empty.
        this.queryId = Optional.ofNullable(queryId);
    }

    /**
     * Iff the table contains a {@link QueryResultModel} inform the table that
     * the language has changed and also update the table header to repaint.
     */
    public void languageChanged() {
        if (table.getModel() instanceof QueryResultModel) {
            ((QueryResultModel) table.getModel()).languageChanged();
            // Header texts come from the model's column names, which may change with the language,
            // so the header is resized as well as repainted.
            table.getTableHeader().resizeAndRepaint();
        }
    }

    /**
     * Set a priority filter for actions on the content queried by this panel.
     *
     * @param priorityFilter
     */
    public void setPriorityFilter(final Optional<ActionPriorityFilter> priorityFilter) {
        this.priorityFilter = priorityFilter;
    }

    /**
     * Switch translation mode of this table panel.
     */
    public void toggleTranslationMode() {
        // The switch happens only if the query model allows translation. The selected state is
        // then forced on for the action either way.
        if (table.getModel() instanceof QueryResultModel) {
            final QueryResultModel model = (QueryResultModel) table.getModel();
            if (model.isTranslationEnabled()) {
                setModel(model.getTranslationModel());
            }
            translationAction.putValue(Action.SELECTED_KEY, true);
            translationButton.repaint();
        } else if (table.getModel() instanceof TranslationModel) {
            // Installs the default model behind the translation model. Through setModel this also
            // re-enables the query model's listener, renderer and column layout.
            setModel(((TranslationModel) table.getModel()).getDefaultModel());
            translationAction.putValue(Action.SELECTED_KEY, null);
            translationButton.repaint();
        }
    }

    /**
     * Programmatically initiate an edit on the title column (where this column
     * exists and is editable)
     */
    public void editTitle() {
        // Runs only with exactly one selected row, when the title is editable for that value and
        // model column 0 is the TITLE column. The edit is then started on view column 0.
        if (getSelectedValues().size() == 1 && table.getModel() instanceof QueryResultModel) {
            final QueryResultModel model = (QueryResultModel) table.getModel();
            if (model.isTitleEditable(Optional.of(getSelectedValues().get(0))) && Column.TITLE
                .equalsId(model.getColumnId(0))) {
                table.editCellAt(table.getSelectedRow(), 0);
                // Moves keyboard focus into the editor that was just started, so typing goes
                // straight into the title.
                table.getEditorComponent().requestFocusInWindow();
            }
        }
    }

    /**
     * Detaches the query model of the table.
     * <p>
     * Call this method if the table and the model will no longer be used
     * </p>
     */
    public void dispose() {
        // Only a query model is detached; a placeholder or translation model in the table is left
        // untouched.
        if (table.getModel() instanceof QueryResultModel) {
            ((QueryResultModel) table.getModel()).detach();
        }
    }

    /**
     * Return the error handler for this table.
     *
     * @param invoker
     * @param p
     * @return
     */
    public MTRemoteChangeHandler getErrorHandler(final Component invoker, final Point p) {
        // The returned handler posts to the event dispatch thread and shows a
        // QueryRemoteChangePanel for the exception at p on invoker. Both confirm and cancel reload
        // the query with the current column filter and without showAll, and the input check always
        // passes.
        return ex -> SwingUtilities.invokeLater(() -> {
            final QueryRemoteChangePanel errorPanel = new QueryRemoteChangePanel(ex);
            createSupport().showPopup(errorPanel, Optional.empty(),
                () -> update(queryBuilder.getQuery(), getColumnFilter(), false),
                () -> update(queryBuilder.getQuery(), getColumnFilter(), false), () -> true,
                invoker, p);
        });
    }

    /**
     * Return the row ids of all rows that are currently selected in the table,
     * as given by the {@link QueryResultModel} of the table.
     *
     * @return
     */
    public Collection<QueryBuilder.RowId> getSelectedRowIds() {
        final Collection<QueryBuilder.RowId> result = new ArrayList<>();
        if (table.getModel() instanceof QueryResultModel) {
            final QueryResultModel<?, ?> model = (QueryResultModel) table.getModel();
            // No RowSorter is installed on the table, so the selected view rows are also model
            // rows.
            for (final int row : table.getSelectedRows()) {
                result.add(model.getRowId(row));
            }
        }
        return result;
    }

    /**
     * Runs the given query in the background and sets the resulting model.
     *
     * @param query
     * @param columnFilter The function to be used to determine the width of the
     * columns associated with the individual query result columns. A null value
     * keeps the filter of the current model if the query type is unchanged.
     * @param showAll
     */
    @SuppressWarnings("unchecked")
    public void update(final MTQuery query, final Function<String, Optional<Integer>> columnFilter,
        final boolean showAll) {

        // create the model based on the query result type
        final Collection<Class> resultTypes = query.getResultTypes();
        // A query with no result type, or with more than one, is logged and ignored, and the table
        // keeps its current model.
        if (resultTypes.isEmpty()) {
            Logger.getLogger(QueryResultPanel.class.getName()).log(Level.SEVERE, "Query has no result type: {0}",
                query.toString());
            return;
        }
        if (resultTypes.size() > 1) {
            Logger.getLogger(QueryResultPanel.class.getName()).log(Level.INFO,
                "Query has more than one result types: {0}", query.toString());
            return;
        }
        final Class resultType = resultTypes.iterator().next();
        // Exactly one result type remains, and it selects which kind of model the factory builds.
        final QueryBuilderFactory.QueryType newQueryType = QueryBuilderFactory.QueryType.valueOf(resultType);

        // perform this in background and avoid to block the ui
        final boolean translationMode = table.getModel() instanceof TranslationModel;
        final boolean queryMode = table.getModel() instanceof QueryResultModel;
        // queryModel is the underlying query model in both modes and null for the placeholder.
        final QueryResultModel queryModel = translationMode ? ((TranslationModel) table.getModel()).getDefaultModel() :
            queryMode ? (QueryResultModel) table.getModel() : null;
        final QueryBuilderFactory.QueryType currentQueryType = queryModel == null ? null
            : QueryBuilderFactory.QueryType.valueOf(queryModel.getResultType());
        final Function<String, Optional<Integer>> currentColumnFilter = getColumnFilter();
        // An explicit filter always wins. Otherwise the current one is kept only while the query
        // type stays the same, and null lets the factory choose. For example, reloading a query of
        // the same type with a null filter keeps the user's widths, while a query of a different
        // type starts fresh.
        final Function<String, Optional<Integer>> newColumnFilter = columnFilter != null ?
            columnFilter : currentQueryType == newQueryType ? currentColumnFilter : null;

        // we clean up the old model if we keep some references
        if (queryModel != null) {
            // The old model is detached before being dropped, so it stops reacting to store
            // changes.
            queryModel.detach();
        }
        // Installing the placeholder clears the count label through updateCountLabel, so the
        // loading text has to be set after this call and not before.
        setModel(new DefaultTableModel());
        lblCount.setText(Babel.getInstance().getString("QueryResultPanel.loadingResults"));
        final SwingWorker<QueryResultModel<?, ?>, Void> w = new SwingWorker<QueryResultModel<?, ?>, Void>() {

            @Override
            @SuppressWarnings("PMD.AccessorMethodGeneration")
            protected QueryResultModel<?, ?> doInBackground() throws Exception {
                // Runs off the event dispatch thread. documentSources.get() and getAttributeHelper
                // are therefore evaluated on the worker thread.
                return QueryResultModelFactory.newInstance().createModel(newQueryType, store,
                    configuration, shell, providers, getAttributeHelper(), documentSources.get(), query, newColumnFilter,
                    showAll, false);
            }

            @Override
            @SuppressWarnings({"PMD.AccessorMethodGeneration", "PMD.AvoidCatchingGenericException"})
            protected void done() {
                try {
                    // done() runs on the event dispatch thread after the worker finishes or is
                    // cancelled, and it removes the worker under the same lock that update uses.
                    synchronized (loadWorkers) {
                        loadWorkers.remove(this);
                    }
                    // A cancelled worker installs nothing, so only the result of the most recent
                    // update reaches the table.
                    if (!isCancelled()) {
                        // Detaches any query model shown at this moment before it is replaced.
                        if (getModel() instanceof QueryResultModel) {
                            ((QueryResultModel) getModel()).detach();
                        }
                        // get() rethrows a failure from doInBackground as an exception, which the
                        // catch below turns into a log entry and an empty placeholder table.
                        final QueryResultModel<?, ?> model = get();
                        // The chosen filter is applied again to the finished model before it is
                        // installed.
                        if (newColumnFilter != null) {
                            model.setColumnFilter(newColumnFilter);
                        }
                        setModel(model);
                        // The query model is installed first, so its listener, renderer and layout
                        // are set up, and then the table switches to its translation model if
                        // translation mode was on and the new model supports it.
                        if (translationMode && model.isTranslationEnabled()) {
                            setModel(model.getTranslationModel());
                        }
                    }
                } catch (final Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    setModel(new DefaultTableModel());
                }
            }

        };
        synchronized (loadWorkers) {
            // A copy: cancelling on this thread runs the worker's done(), which removes it from the set.
            new ArrayList<>(loadWorkers).forEach(runningWorker -> runningWorker.cancel(true));
            // The new worker is registered before execute, so the next update call can cancel it.
            loadWorkers.add(w);
            w.execute();
        }
    }

    /**
     * Return the current column order of this model.
     *
     * @return The result column ids according to the current ui order.
     */
    public List<String> getResultColumns() {
        // Empty for the placeholder and for translation mode.
        if (table.getModel() instanceof QueryResultModel) {
            return ((QueryResultModel) table.getModel()).getResultColumns();
        }
        return new ArrayList<>();
    }

    /**
     * Return the column filter currently associated with this panel.
     *
     * @return Return the column filter currently associated with this panel.
     * Returns an all column filter, where nothing is specified.
     */
    public Function<String, Optional<Integer>> getColumnFilter() {
        if (table.getModel() instanceof QueryResultModel) {
            return ((QueryResultModel) table.getModel()).getColumnFilter();
        }
        // For any model other than a query model, the fallback returns empty for every column id.
        return column -> Optional.empty();
    }

    /**
     * Show a popup containing the given component.
     *
     * @param content
     * @param description An optional string shown above the content of the
     * popup.
     * @param onOk The code to execute when the ok button is pressed.
     * @param onCancel A cancel operation to be executed when the user invokes
     * cancellation of the operation.
     * @param inputValid A check whether the current state of the popup allows
     * to confirm the operation.
     * @param invoker
     * @param p
     * @return
     */
    public JDialog showPopup(final JComponent content, final Optional<String> description, final Runnable onOk,
        final Runnable onCancel, final Supplier<Boolean> inputValid, final Component invoker, final Point p) {
        // Each call builds a fresh Support and forwards to its showPopup.
        return createSupport().showPopup(content, description, onOk, onCancel, inputValid, invoker, p);
    }

    private void updateCountLabel(final javax.swing.table.TableModel model) {
        if (model instanceof QueryResultModel) {
            final QueryResultModel<?, ?> qm = (QueryResultModel) model;
            // Shows loaded rows against the total. With 50 of 120 rows loaded and 3 rows selected,
            // the formatted count text gets " (3 " plus the "selected" string and ")"; exactly one
            // selected row uses the singular key instead.
            String text =
                String.format(Babel.getInstance().getString("QueryResultPanel.partialResultCount"), qm.getRowCount(),
                    qm.getTotalCount());
            if (table.getSelectedRowCount() > 0) {
                text +=
                    " (" + table.getSelectedRowCount() + " " + Babel.getInstance().getString(
                        table.getSelectedRowCount() == 1 ? "QueryResultPanel.oneSelected" : "QueryResultPanel.selected") + ")";
            }
            lblCount.setText(text);
            // The show-all link is hidden once the model already holds everything, and shown while
            // the result is partial.
            if (qm.isShowAll()) {
                showAllLink.setVisible(false);
            } else {
                showAllLink.setVisible(true);
            }
        } else if (!(model instanceof TranslationModel)) {
            lblCount.setText("");
            showAllLink.setVisible(false);
        }
    }

    private boolean isWorkspaceEditable() {
        final MTWorkspace ws = store.getCurrentWorkspace();
        // A missing workspace counts as not editable, just like a locked one.
        return ws != null && !ws.isLocked();
    }

    TableModel getModel() {
        return table.getModel();
    }

    private void setModel(final TableModel model) {
        // table.setModel rebuilds the table's columns, so widths, editors and renderers have to be
        // applied after this call.
        table.setModel(model);
        if (model instanceof QueryResultModel) {
            final QueryResultModel<?, ?> qm = (QueryResultModel) model;
            // Remote change errors from the model open the error popup at the panel's top-left
            // corner.
            qm.setErrorHandler(error -> getErrorHandler(this, new Point(0, 0)).remoteChangeException(error));
            updateColumnLayout(qm);
            // Removes the listener from the previous query model before it is attached to this
            // one.
            if (listenedModel != null) {
                listenedModel.removeTableModelListener(modelListener);
            }
            listenedModel = qm;
            modelListener = evt -> {
                // A header-row UPDATE means the column structure changed. The layout is reapplied
                // in a later event, after the table has handled the same event and rebuilt its
                // columns.
                if ((evt.getType() == TableModelEvent.UPDATE) && (evt.getFirstRow() == TableModelEvent.HEADER_ROW)) {
                    SwingUtilities.invokeLater(() -> updateColumnLayout(qm));
                }
                // Every model change refreshes the count and cancels any running cell edit, so an
                // editor never writes into a row that has moved or changed.
                updateCountLabel(qm);
                final TableCellEditor editor = table.getDefaultEditor(Object.class);
                if (editor != null) {
                    editor.cancelCellEditing();
                }
            };
            qm.addTableModelListener(modelListener);
            table.setDefaultRenderer(Object.class, new UITableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(final JTable table, final Object value,
                    final boolean isSelected, final boolean hasFocus, final int row, final int column) {
                    // hasFocus is passed as false, so no cell shows a focus border.
                    super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                    final int modelColumn = table.convertColumnIndexToModel(column);
                    final QueryResultModel qm = (QueryResultModel) model;
                    // While a column is being dragged the icon is looked up with the view column
                    // index; at all other times the model index is used.
                    if (((QueryResultTableHeader) table.getTableHeader()).isDragging()) {
                        setIcon(qm.getIcon(row, column));
                    } else {
                        setIcon(qm.getIcon(row, modelColumn));
                    }
                    // Rows the model reports as not editable are drawn gray.
                    setForeground(qm.isEditable(row) ? UIColorScheme.PELRABEX_TEXT_COLOR : UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
                    // The model may adjust the font for each cell, starting from the renderer's
                    // font at 14 pt.
                    setFont(qm.getFont(getFont().deriveFont(14f), row, modelColumn));
                    return this;
                }
            });
            table.getTableHeader().setReorderingAllowed(columnsEditable);
            // Translation is offered only if the workspace exists, is not locked and the model
            // supports it. The action is always shown unselected for a query model.
            translationAction.setEnabled(isWorkspaceEditable() && qm.isTranslationEnabled());
            translationAction.putValue(Action.SELECTED_KEY, null);
        } else if (model instanceof TranslationModel) {
            final TranslationModel tm = (TranslationModel) model;
            // Translation columns can never be reordered.
            table.getTableHeader().setReorderingAllowed(false);
            // The user's chosen languages are kept in their order, but only those the store still
            // offers. Chosen A and B with current languages A and C gives A; with no choice made,
            // all current languages are used.
            tm.setLanguages(translationLanguages == null ? store.getCurrentLanguages() :
                translationLanguages.stream().filter(lang -> store.getCurrentLanguages().contains(lang)).collect(
                    Collectors.toList()));
            translationAction.setEnabled(isWorkspaceEditable());
            translationAction.putValue(Action.SELECTED_KEY, true);
            // Applied after table.setModel above created the columns, so each translation column
            // is at least 350 px wide.
            for (int i = 0; i < tm.getColumnCount(); i++) {
                final int col = i;
                table.getColumnModel().getColumn(col).setMinWidth(350);
            }
            table.setDefaultRenderer(Object.class, new UITableCellRenderer() {
                @SuppressWarnings("PMD.AccessorMethodGeneration")
                @Override
                public Component getTableCellRendererComponent(final JTable table, final Object value,
                    final boolean isSelected, final boolean hasFocus, final int row, final int column) {
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                    final TranslationModel tm = (TranslationModel) model;

                    // The text comes from the model for this row and column rather than from the
                    // value argument.
                    setText(tm.getValueAt(row, column));
                    setForeground(tm.isEditable(row) ? Color.BLACK : UIColorScheme.PELRABEX_GRAY_MEDIUM);

                    // Translated cells show a check icon and untranslated cells a different icon;
                    // a new icon object is created for every rendered cell.
                    if (tm.isTranslated(row, column)) {
                        setIcon(new HiDpiIcon(URLS.createURL("icon:t16/check.png")));
                    } else {
                        setIcon(new HiDpiIcon(URLS.createURL("icon:t16/environment.png")));
                    }

                    setFont(getFont().deriveFont(14f));
                    return this;
                }
            });
        } else {
            // The placeholder never allows translation.
            translationAction.putValue(Action.SELECTED_KEY, null);
            translationAction.setEnabled(false);
        }
        // Runs for every model type, so the label and the action states always match the installed
        // model.
        updateCountLabel(model);
        actionHandler.updateActions();
    }

    private void updateColumnLayout(final QueryResultModel<?, ?> qm) {
        // A deferred call can arrive after the model was replaced; the guard skips it in that
        // case.
        if (table.getModel() == qm) {
            for (int i = 0; i < qm.getColumnCount(); i++) {
                final int col = i;
                qm.getMinWidth(i).ifPresent(width -> table.getColumnModel().getColumn(col).setMinWidth(width));
                qm.getMaxWidth(i).ifPresent(width -> table.getColumnModel().getColumn(col).setMaxWidth(width));
                // An empty editor from the model becomes null, and JTable then falls back to the
                // default editor by class, which is the QueryResultEditor installed in the
                // constructor.
                table.getColumnModel().getColumn(col).setCellEditor(qm.getCellEditor(table, col).orElse(null));
            }
        }
    }

    /**
     * Builds a new Support on each call. Its methods read the live panel state when they are
     * called, not when the Support is created.
     */
    MTQueryActionProvider.Support createSupport() {
        return new MTQueryActionProvider.Support() {

            @Override
            public Optional<String> getQueryID() {
                return queryId;
            }

            @Override
            public MTQuery getQuery() {
                return queryBuilder.getQuery();
            }

            @Override
            public Optional<MTQueryResult> getQueryResult() {
                // A query result exists only while a query model is shown.
                if (table.getModel() instanceof QueryResultModel) {
                    return Optional.of(((QueryResultModel) table.getModel()).getQueryResult());
                }
                return Optional.empty();
            }

            @Override
            public Component getResultComponent() {
                return QueryResultPanel.this;
            }

            @Override
            public boolean isEmptySelection() {
                return table.getSelectedRowCount() == 0;
            }

            @Override
            public List<Object> getAllValues() {
                return QueryResultPanel.this.getAllValues();
            }

            @Override
            public MTQueryActionProvider.RevisionHandler createRevisionHandler(final Component invoker,
                final Point p) {
                return new LockedRevisionsUI(this, store, shell, invoker, p);
            }

            @Override
            public UIPopup showPopup(final JComponent content, final Optional<String> description,
                final Runnable onOk, final Runnable onCancel, final Supplier<Boolean> inputValid,
                final Component invoker, final Point p, final boolean hideable) {
                // Tells the popup whether an ok and a cancel callback exist; the overrides below
                // run them only when they are non-null.
                final UIPopup popup = new UIPopup(SwingUtilities.getWindowAncestor(QueryResultPanel.this),
                    onOk != null, onCancel != null, hideable) {
                    @Override
                    protected void onCancel() {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }

                    @Override
                    protected void onConfirm() {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }

                    @Override
                    protected void onHide() {
                    }

                    @Override
                    protected boolean isInputValid() {
                        // A null validity supplier makes the input always valid.
                        return inputValid == null || inputValid.get();
                    }
                };
                description.ifPresent(text -> {
                    // The description is wrapped in HTML so that it is centered and can wrap above
                    // the content.
                    final JLabel label = new JLabel("<html><center>" + text + "</center></html>",
                        SwingConstants.CENTER);
                    label.setFont(label.getFont().deriveFont(16f));
                    label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                    popup.add(label, BorderLayout.NORTH);
                });
                popup.add(content);
                popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                // A popup that cannot be hidden is made document modal.
                if (!hideable) {
                    popup.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
                    popup.setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
                }
                // p is relative to invoker.
                popup.show(invoker, p.x, p.y, true);
                return popup;
            }

            @Override
            public void showError(final String errorMessage) {
                // Shows the message as a warning notification in the shell instead of as a popup.
                shell.addNotification(
                    ShellNotification.newShellNotification(ShellNotification.Category.WARN,
                        Babel.getInstance().getString("QueryResultPanel.error"),
                        errorMessage, false, 16000L));
            }

            @Override
            public void valueAdded(final Object value) {
                // Additions and removals go through invokeLater, so the model is changed on the
                // event dispatch thread. valuesUpdated only repaints.
                SwingUtilities.invokeLater(() -> {
                    if (table.getModel() instanceof QueryResultModel) {
                        ((QueryResultModel) table.getModel()).addValue(value, true);
                    }
                });
            }

            @Override
            public void valuesUpdated(final List<Object> values) {
                QueryResultPanel.this.repaint();
            }

            @Override
            public void valuesRemoved(final List<Object> values) {
                SwingUtilities.invokeLater(() -> {
                    if (table.getModel() instanceof QueryResultModel) {
                        ((QueryResultModel) table.getModel()).removeValues(values);
                    }
                });
            }

            @Override
            public void resultUpdated() {
                // Reloads the query with the current column filter and without showAll.
                QueryResultPanel.this.update(queryBuilder.getQuery(), QueryResultPanel.this.getColumnFilter(), false);
            }
        };
    }

    List<Object> getAllValues() {
        final List<Object> result = new ArrayList<>();
        if (table.getModel() instanceof QueryResultModel) {
            // Walks every row through the model's one-argument getValueAt; any model other than a
            // query model yields an empty list.
            for (int row = 0; row < table.getRowCount(); row++) {
                result.add(((QueryResultModel) table.getModel()).getValueAt(row));
            }
        }
        return result;
    }

    List<Object> getSelectedValues() {
        final List<Object> result = new ArrayList<>();
        if (table.getModel() instanceof QueryResultModel) {
            for (final int row : table.getSelectedRows()) {
                // Selected view rows are used directly as model rows, since no sorter is
                // installed.
                result.add(((QueryResultModel) table.getModel()).getValueAt(row));
            }
        }
        return result;
    }

    Optional<ActionPriorityFilter> getPriorityFilter() {
        return this.priorityFilter;
    }

    private JTable createTable() {
        // Refers to the panel's table field, which initComponents sets to this very instance.
        // Values over 70 characters are wrapped in a 300 px HTML paragraph, so a 100-character
        // value wraps and a 40-character value shows as a single line. A point outside any row
        // gives no tooltip.
        final JTable result = new JTable() {
            @Override
            public String getToolTipText(final MouseEvent event) {
                final Point p = event.getPoint();
                final int row = table.rowAtPoint(p);
                final int column = table.convertColumnIndexToModel(table.columnAtPoint(p));
                if (row >= 0) {
                    final String value = Objects.toString(table.getModel().getValueAt(row, column), "");
                    return value.length() > 70 ? "<html><p width=\"300\">" + value + "</p></html>" : value;
                }
                return null;
            }
        };
        return result;
    }

    private TableCellRenderer createTableHeaderRenderer() {
        return new UITableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(javax.swing.JTable table, java.lang.Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                // The header may be reordered, so the model index is used for all model lookups.
                column = table.convertColumnIndexToModel(column);

                setFont(getFont().deriveFont(16f));
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_GRAY_MEDIUM),
                        BorderFactory.createEmptyBorder(0, 0, 5, 0)));
                if (table.getModel() instanceof QueryResultModel) {
                    final QueryResultModel model = (QueryResultModel) table.getModel();
                    setIcon(model.getColumnIcon(column));

                    final String columnId = model.getColumnId(column);
                    String text = model.getResultColumnName(columnId);
                    // Only the sorted column gets an arrow, a down arrow for ascending and an up
                    // arrow for descending, in a smaller HTML span after the name.
                    if (Objects.equals(columnId, model.getSortColumn())) {
                        text = "<html>" + text
                                + "<span style=\"font-family:Arial;font-size:14px;\">" + (model.isSortAscending() ? " ↓" : " ↑") + "</span></html>";
                    }
                    setText(text);
                } else if (table.getModel() instanceof TranslationModel) {
                    final TranslationModel model = (TranslationModel) table.getModel();
                    setText(model.getColumnName(column));
                    setIcon(model.getColumnIcon(column));
                }

                return this;
            }
        };
    }

    private Optional<Transferable> getTransferable() {
        final List values = getSelectedValues();
        // With no selection or no query model, there is nothing to drag or copy.
        if (!values.isEmpty() && table.getModel() instanceof QueryResultModel) {
            final QueryResultModel<?, ?> model = (QueryResultModel) table.getModel();
            return model.getTransferable(values);
        }
        return Optional.empty();
    }

    private boolean canImportData(final TransferHandler.TransferSupport support) {
        final int dropIndex = table.rowAtPoint(support.getDropLocation().getDropPoint());
        // During a drag, hovering over an unselected row moves a single selection to that row.
        // With two or more rows selected, hovering over an unselected row refuses the drop. For
        // example, with rows 2 and 5 selected, row 3 is refused and row 5 is accepted for both
        // rows.
        if (dropIndex >= 0 && !table.isRowSelected(dropIndex)) {
            if (table.getSelectedRowCount() >= 2) {
                // avoid drop on distinct selection
                return false;
            }
            table.getSelectionModel().setSelectionInterval(dropIndex, dropIndex);
        }
        // A drop below the last row passes an empty list, so the model treats it as a drop
        // unrelated to any row.
        final List values = dropIndex >= 0 ? getSelectedValues() : new ArrayList<>();
        if (table.getModel() instanceof QueryResultModel) {
            final QueryResultModel<?, ?> model = (QueryResultModel) table.getModel();
            try {
                return model.canImportData(support, values, Optional.of(createSupport()));
            } catch (final Exception ex) {
                // Checked exceptions from the model are wrapped, because the transfer handler
                // callback cannot throw them.
                throw new RuntimeException(ex);
            }
        }
        return false;
    }

    private boolean importData(final TransferHandler.TransferSupport transferSupport) {
        if (transferSupport.isDrop() && table.getModel() instanceof QueryResultModel) {
            // since we are dropping onto a drop component we need to distinguish
            // import on selection and on individual entries. If we drop into position
            // without relation to any entry, all selections present will be ignored.
            final int dropIndex = table.rowAtPoint(transferSupport.getDropLocation().getDropPoint());
            final List values = dropIndex >= 0 ? getSelectedValues() : new ArrayList<>();
            final QueryResultModel<?, ?> model = (QueryResultModel) table.getModel();
            try {
                // The error handler shows any remote change error at the drop point.
                return model.importData(new TransferData(transferSupport), values, Optional.of(createSupport()),
                    getErrorHandler(table, transferSupport.getDropLocation().getDropPoint()));
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return false;
    }

    private Optional<Consumer<Path>> getExporter() {
        final List values = getSelectedValues();
        if (!values.isEmpty() && table.getModel() instanceof QueryResultModel) {

            final QueryResultModel<?, ?> model = (QueryResultModel) table.getModel();
            // An exporter exists only when the model has an export type. The returned consumer
            // writes the selected values to the given path with all current languages and without
            // removal history, using a query built in the current workspace.
            return Optional.ofNullable(model.getExportType()).map(exportType -> path -> {
                try {
                    final MTExportConfig config = exportService.createConfig();
                    config.setExportFile(path.toFile());
                    config.setExportRemovalHistory(false);
                    config.setLanguages(store.getCurrentLanguages());
                    final MTQuery query = store.getCurrentWorkspace().createQuery();
                    config.addContent(exportType, model.getQuery(query, values));
                    exportService.runExport(config);
                } catch (final XMLStreamException | IOException ex) {
                    // Export failures are rethrown unchecked, because the Consumer cannot throw
                    // checked exceptions.
                    throw new RuntimeException(ex);
                }
            });
        }
        return Optional.empty();
    }

    private Optional<String> getTextExporter() {
        // Both model kinds can export their selected rows as text; with nothing selected there is
        // no text.
        if (table.getSelectedRowCount() > 0) {
            if (table.getModel() instanceof QueryResultModel) {
                return ((QueryResultModel) table.getModel()).exportAsText(table.getSelectedRows());
            } else if (table.getModel() instanceof TranslationModel) {
                return ((TranslationModel) table.getModel()).exportAsText(table.getSelectedRows());
            }
        }
        return Optional.empty();
    }

    private Icon getTransferableIcon() {
        if (table.getModel() instanceof QueryResultModel) {
            // For any model other than a query model there is no drag icon.
            return ((QueryResultModel) table.getModel()).getTransferableIcon();
        }
        return null;
    }

    private AttributeHelper getAttributeHelper() {
        // Fails with a ClassCastException if the panel was given a different QueryBuilder
        // implementation.
        return ((QueryBuilderImpl) queryBuilder).getAttributeHelper();
    }

    /**
     * This accounts for manual changes to the table header. The column order is
     * recorded when a column drag starts. When the drag finishes with a changed
     * order, the new order is applied to the model and the change of the column
     * filter is reported.
     */
    static class QueryResultTableHeader extends JTableHeader {

        /**
         * Column ids in view order, captured when a drag starts.
         */
        private final List<String> headerOrderOnDragStart = new ArrayList<>();

        private final BiConsumer<Function<String, Optional<Integer>>, Function<String, Optional<Integer>>> propertyChange;

        /**
         * True while no drag is in progress; the first setDraggedColumn call of a drag sets it to
         * false.
         */
        private boolean firstDragEvent = true;

        public QueryResultTableHeader(final TableColumnModel cm,
            final BiConsumer<Function<String, Optional<Integer>>, Function<String, Optional<Integer>>> propertyChange) {
            super(cm);
            this.propertyChange = propertyChange;
        }

        /**
         * Iff true, the user is currently dragging (or selected) a column. So
         * the model displays are in draggin and the appropriate renderes need
         * to produce fully customized visuals.
         *
         * @return
         */
        public boolean isDragging() {
            return !firstDragEvent;
        }

        @Override
        public void setDraggedColumn(final TableColumn column) {
            // If reordering is off, the call is ignored entirely and even super is not called.
            if (!getReorderingAllowed()) {
                return;
            }
            // Only a query model tracks the order; for other models the dragged column is never
            // recorded.
            if (table.getModel() instanceof QueryResultModel) {

                // Computed before super replaces draggedColumn: a drag ends when a non-null column
                // is replaced by null.
                final boolean finished = draggedColumn != null && column == null;
                super.setDraggedColumn(column);
                // The first call of a drag snapshots the current order of column ids.
                if (firstDragEvent) {
                    firstDragEvent = false;

                    // a drag has started
                    final QueryResultModel model = (QueryResultModel) table.getModel();

                    // collect the current ui order
                    headerOrderOnDragStart.clear();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        final int col = table.convertColumnIndexToModel(i);
                        headerOrderOnDragStart.add(model.getColumnId(col));
                    }
                } else if (finished) {
                    // Resets the flag so that the next drag takes a new snapshot.
                    firstDragEvent = true;

                    // the drag has finished
                    final QueryResultModel model = (QueryResultModel) table.getModel();

                    // collect the current ui order
                    final List<String> order = new ArrayList<>();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        final int col = table.convertColumnIndexToModel(i);
                        order.add(model.getColumnId(col));
                    }

                    // only react if the column order has changed
                    if (!headerOrderOnDragStart.equals(order)) {
                        final Function<String, Optional<Integer>> oldFilter = model.getColumnFilter();
                        model.setOrder(order);
                        final Function<String, Optional<Integer>> newFilter = model.getColumnFilter();
                        // The old and new filters are read around setOrder, and the panel's
                        // callback passes both on as a "columnFilter" property change.
                        propertyChange.accept(oldFilter, newFilter);
                    }
                }
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        // Uses the table with the custom tooltip.
        table = createTable();
        lblCount = new javax.swing.JLabel();
        showAllLink = new UIHyperlinkLabel();
        // Created as a UIToolBar, which the constructor's casts rely on.
        toolbar = new UIToolBar(javax.swing.SwingConstants.VERTICAL);

        // Placeholder model; the constructor replaces it with an empty DefaultTableModel.
        table.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }));
        jScrollPane1.setViewportView(table);

        lblCount.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14)); // NOI18N
        lblCount.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblCount.setText("0 results.");

        showAllLink.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        showAllLink.setText(Babel.getInstance().getString("QueryResultPanel.showAll")); // NOI18N

        toolbar.setFloatable(false);
        toolbar.setOrientation(javax.swing.SwingConstants.VERTICAL);
        toolbar.setRollover(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(lblCount, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(showAllLink, javax.swing.GroupLayout.DEFAULT_SIZE, 671, Short.MAX_VALUE)
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(toolbar, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
                                .addComponent(toolbar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblCount, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(showAllLink)
                        .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables

    private javax.swing.JScrollPane jScrollPane1;

    /**
     * Shows the row count, the selection count or the loading text.
     */
    private javax.swing.JLabel lblCount;

    /**
     * Declared as JLabel but created as a UIHyperlinkLabel, which the constructor casts to in
     * order to attach the show-all action.
     */
    private javax.swing.JLabel showAllLink;

    private javax.swing.JTable table;

    /**
     * Declared as JToolBar but created as a UIToolBar, which addTop requires.
     */
    private javax.swing.JToolBar toolbar;
    // End of variables declaration//GEN-END:variables
}
