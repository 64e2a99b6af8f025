/*
 * Swing panel that switches between two views: a one-column table of stored queries, and a
 * QueryResultList showing the results of one query. showQueries and showResults each remove all
 * children, rebuild the panel, flip showingQueries and fire a "showingQueries" property change on
 * a real switch. Most public methods check that flag to decide whether to act on the table or on
 * the result list. The table sits in a JXLayer that paints a navigation icon at each row's right
 * edge, and clicks on that strip open results instead of starting a rename. Rows come from
 * QueryListModel (insertion or alpha-numeric title order), and a TableRowSorter filters them by
 * search text and by query types ticked in a popup.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.NamedQueryProvider;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.ui.UICellEditor;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.search.UITableFilterField;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * The query viewer can show both a list of {@link StoredQuery stored queries}
 * as well as the results of one single query.
 */
public class QueryViewer extends JPanel {
    /**
     * Width in pixels of the strip at the right edge of each row that holds the "show results"
     * icon. The painter, tooltip, click handler and rename editor all use it to tell an icon hit
     * from a row hit. For example, with a 300 px table a release at x >= 274 opens results.
     */
    private static final int NAV_ICON_WIDTH = 26;
    /**
     * Icon file name appended to the icon URLs of the show-results action, both in the context
     * menu and in the painted row strip.
     */
    private static final String SHOW_RESULTS_ICON = "fit_to_height.png";

    private final MTStore store;
    private final RepositoryConfiguration configuration;
    private final Shell shell;
    private final ProviderHelper providers;
    private final AttributeHelper attributes;
    private final ServiceHandler<DocumentSource> documentSources;
    private final JScrollPane scrollPane;
    private final boolean autoSort;
    /**
     * Empty when the constructor got null, in which case every "open in editor" path silently does
     * nothing.
     */
    private final Optional<Consumer<StoredQuery>> queryConsumer;
    private final boolean showActions;
    private final PinnedQueries pinnedQueries;
    private final Supplier<List<MTQueryActionProvider>> actionProviders;
    private final ContentSelectorFactory selectorFactory;
    /**
     * Created with an empty name. updatePinAction rewrites its description, icon and enabled state
     * whenever the pinned set changes, a context menu opens or results finish loading.
     */
    private Action pinAction;

    private JTable queryTable;
    private QueryListModel queryModel;
    /**
     * Last query whose results were shown. showQueries reselects it so that going back to the list
     * keeps the user's place.
     */
    private Optional<StoredQuery> previousQuery = Optional.empty();
    private QueryResultList resultList;
    /**
     * Only meaningful while showingQueries is false; getResultQuery wraps it with Optional.of, so
     * it must be set before result mode is entered.
     */
    private StoredQuery resultQuery;
    /**
     * Created only when showActions is true; the load callbacks touch it only when refreshButton
     * is non-null, which has the same condition.
     */
    private UIBarsLoadIcon loadIcon;
    /**
     * Starts false so that the first showQueries call, from the constructor, counts as a switch
     * and fires the property change.
     */
    private boolean showingQueries;
    private Optional<Runnable> beforeLoad = Optional.empty();
    private Optional<Runnable> onLoadComplete = Optional.empty();
    /**
     * Reassigned every time the toolbar is rebuilt, because the load callbacks need the button
     * that is currently visible.
     */
    private JButton refreshButton;
    /**
     * Passed to each new result list in showResults. When showActions is true, showResults
     * overwrites it with a handler bound to its own toolbar.
     */
    private Optional<Consumer<List<MTQueryActionProvider.QueryAction>>> actionHandler = Optional.empty();
    private Action copyAction;
    private Action removeAction;
    private boolean editable;
    private final JTextField searchField;
    /**
     * Read only when showQueries rebuilds the panel, so it must be set before the list is shown to
     * take effect.
     */
    private boolean searchFieldActive = false;
    /**
     * Recreated for each new model in showQueries; updateSorter installs its filter on whichever
     * sorter is current.
     */
    private TableRowSorter<QueryListModel> sorter;
    /**
     * Query types ticked in the type popup. An empty set means no type filtering. It outlives
     * popups and rebuilds, so ticks persist between openings.
     */
    private final Set<QueryType> selectedTypes = new HashSet<>();
    private boolean isListSidebar;

    /**
     * @param queries
     *            the queries to show
     * @param autoSort
     *            flag indicating that the queries should be sorted automatically
     * @param store
     *            the store
     * @param configuration
     *            the configuration
     * @param shell
     *            the shell
     * @param providers
     *            the providers helper
     * @param actionProviders
     *            the action providers for the query results
     * @param attributes
     *            the attributes helper to use
     * @param documentSources
     *            the configured instances of {@link DocumentSource}
     * @param selectorFactory
     *            the content selector factory
     * @param queryConsumer
     *            an optional consumer that opens queries in an editor
     * @param showActions
     *            if <code>true</code> actions are shown for the selected query
     *            result in a toolbar on top of the results
     * @param pinnedQueries
     *            helper for maintaining which queries are pinned
     * @param isListSidebar
     *            if this query viewer is a sidebar for a list document.
     */
    public QueryViewer(List<StoredQuery> queries,
	           boolean autoSort,
	           MTStore store,
	           RepositoryConfiguration configuration,
	           Shell shell,
	           ProviderHelper providers,
	           Supplier<List<MTQueryActionProvider>> actionProviders,
	           AttributeHelper attributes,
	           ServiceHandler<DocumentSource> documentSources,
	           ContentSelectorFactory selectorFactory,
	           Consumer<StoredQuery> queryConsumer,
	           boolean showActions,
	           PinnedQueries pinnedQueries,
	           boolean isListSidebar) {
	this.store = store;
	this.configuration = configuration;
	this.shell = shell;
	this.providers = providers;
	this.attributes = attributes;
	this.documentSources = documentSources;
	this.selectorFactory = selectorFactory;
	this.autoSort = autoSort;
	this.queryConsumer = Optional.ofNullable(queryConsumer);
	this.showActions = showActions;
	this.pinnedQueries = pinnedQueries;
	this.actionProviders = actionProviders;
	this.searchField = new UITableFilterField();
	this.isListSidebar = isListSidebar;

	setLayout(new BorderLayout());
	scrollPane = new JScrollPane(
	        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
	        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	scrollPane.getVerticalScrollBar().setUnitIncrement(20);
	scrollPane.setBorder(null);
	// The model must exist before showQueries runs below, since showQueries installs it on the
	// table.
	this.queryModel = new QueryListModel(queries, autoSort);

	// The action's name stays empty; the context menu copies SHORT_DESCRIPTION into the item text
	// instead.
	this.pinAction = new AbstractAction("") {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		QueryViewer.this.togglePinQuery();
	    }
	};

	// add back action
	getActionMap().put("backToQueries", new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		QueryViewer.this.getResultQuery()
		        .ifPresent(r -> QueryViewer.this.showQueries());
	    }
	});
	// Bound WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so Backspace works while any child, such as the
	// table or the result list, has focus. getResultQuery is empty in list mode, so the key does
	// nothing there.
	getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
	        .put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
			"backToQueries");

	// add edit action
	getActionMap().put("editQuery", new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// getSelectedQuery is present only in list mode with exactly one selected row, so Enter
		// with zero or several rows selected does nothing.
		QueryViewer.this.getSelectedQuery()
		        .ifPresent(query -> QueryViewer.this.queryConsumer
		                .ifPresent(c -> c.accept(query)));
	    }
	});
	getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
	        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "editQuery");

	// add show results action
	getActionMap().put("showResults", new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		QueryViewer.this.getSelectedQuery()
		        .ifPresent(query -> QueryViewer.this.showResults(query));
	    }
	});
	// Ctrl+Enter opens the results of the single selected query, mirroring the accelerator shown
	// in the context menu.
	getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
	        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK),
			"showResults");

	// Pins can change from elsewhere, so the pin action's label and icon are refreshed on every
	// change of the pinned set.
	pinnedQueries.addChangeListener(evt -> updatePinAction());

	// Builds the table, sorter and layer. It must run before the viewport listener and the search
	// listener below are used, since both rely on queryTable and sorter.
	showQueries();

	// Presses on the bare viewport, below the last row, reach this listener rather than the table.
	// They commit any rename and clear the selection.
	scrollPane.getViewport().addMouseListener(new MouseAdapter() {
	    @Override
	    public void mousePressed(MouseEvent e) {
		// unfocus previously selected component
		QueryViewer.this.focusLost();
	    }
	});

	// Every keystroke in the search field reinstalls the row filter. sorter already exists here
	// because showQueries ran above.
	searchField.getDocument().addDocumentListener(new UIDocumentAdapter() {
	    protected void onChange(DocumentEvent e) {
		QueryViewer.this.updateSorter();
	    }
	});

    }

    void addDocumentSource(DocumentSource source) {
	// Any change to the document sources re-runs the shown query later on the event thread. In
	// list mode refreshResults ignores it.
	SwingUtilities.invokeLater(() -> refreshResults());
    }

    void removeDocumentSource(DocumentSource source) {
	SwingUtilities.invokeLater(() -> refreshResults());
    }

    public void setCopyAction(Action copyAction) {
	this.copyAction = copyAction;
    }

    public void setRemoveAction(Action removeAction) {
	this.removeAction = removeAction;
    }

    public void setEditable(boolean editable) {
	// Read live by QueryListModel.isCellEditable and by the context menu, which offers the rename
	// entry only when this is true.
	this.editable = editable;
    }

    /**
     * Called if this component has lost focus. This cancels an edit and
     * unselects the current selected query to make rendering of the viewer
     * consistent.
     */
    public void focusLost() {
	if (showingQueries) {
	    // Editing has to be stopped before the selection is cleared, because
	    // QueryListModel.setValueAt saves the typed title onto the currently selected query. Once
	    // the selection is cleared there is nothing to save it to.
	    if (queryTable.isEditing()) {
		queryTable.getCellEditor().stopCellEditing();
	    }
	    queryTable.clearSelection();
	    queryTable.repaint();
	} else {
	    // In result mode the call is forwarded, so callers never need to know which view is
	    // showing.
	    resultList.focusLost();
	}
    }

    /**
     * @param actionHandler
     *            an optional action handler
     */
    public void setActionHandler(
            Consumer<List<MTQueryActionProvider.QueryAction>> actionHandler) {
	this.actionHandler = Optional.ofNullable(actionHandler);
    }

    /**
     * @return <code>true</code> if the viewer is currently showing the list of
     *         queries, <code>false</code> if it shows the results of a query
     */
    public boolean isShowingQueries() {
	return showingQueries;
    }

    /**
     * @param queries
     *            the new list of queries
     */
    public void setQueries(List<StoredQuery> queries) {
	// Replaces the whole model. showQueries installs it with a fresh sorter and switches to list
	// mode, even if results were on screen.
	queryModel = new QueryListModel(queries, autoSort);
	showQueries();
    }

    /**
     * @param query
     *            to be added; it is stored at the correct position, in case
     *            autoSort is enabled.
     */
    public void addQuery(StoredQuery query) {
	// No duplicate check is made; adding a query that is already listed gives it a second row.
	queryModel.addQuery(query);
    }

    /**
     * @param query
     *            to be removed if the query was on the list. 
     */
    public boolean removeQuery(StoredQuery query) {
	return queryModel.removeQuery(query);
    }

    /**
     * @param query
     *            to be exchanged on the list if it has change.
     */    
    public void queryChanged(StoredQuery query) {
	// Removing and re-adding moves a renamed query to its new sorted position when autoSort is on.
	// Queries not in the list are ignored rather than added.
	if (removeQuery(query)) {
	    addQuery(query);
	}
    }

    /**
     * Removes data for the specified language from any queries in this viewer.
     *
     * @param language
     *            the language to remove
     */
    public void languageRemoved(MTLanguage language) {
	queryModel.languageRemoved(language);
    }

    /**
     * @param selectionMode
     *            see {@link ListSelectionModel}
     */
    public void setSelectionMode(int selectionMode) {
	// queryTable always exists here, because the constructor's showQueries call creates it and it
	// is never discarded afterwards.
	queryTable.setSelectionMode(selectionMode);
    }

    /**
     * @param l
     *            the listener to add
     */
    public void addListSelectionListener(ListSelectionListener l) {
	// Uses JComponent's own listenerList. The table's selection events are forwarded to these
	// listeners by the listener installed in showQueries.
	listenerList.add(ListSelectionListener.class, l);
    }

    /**
     * @param l
     *            the listener to remove
     */
    public void removeListSelectionListener(ListSelectionListener l) {
	listenerList.remove(ListSelectionListener.class, l);
    }

    /**
     * @param beforeLoad
     *            runnable to execute before the results are loaded
     */
    public void setBeforeLoad(Runnable beforeLoad) {
	this.beforeLoad = Optional.ofNullable(beforeLoad);
    }

    /**
     * @param onLoadComplete
     *            runnable to execute after the results are loaded
     */
    public void setOnLoadComplete(Runnable onLoadComplete) {
	this.onLoadComplete = Optional.ofNullable(onLoadComplete);
    }

    /**
     * @return if this viewer currently shows query results, then the query that
     *         was executed is returned
     */
    public Optional<StoredQuery> getResultQuery() {
	// Optional.of would throw on a null resultQuery, but result mode is only entered through
	// showResults, which sets it first.
	return showingQueries ? Optional.empty() : Optional.of(resultQuery);
    }

    /**
     * @return if this viewer currently shows the list of queries and one of
     *         them is currently selected, that query is returned
     */
    public Optional<StoredQuery> getSelectedQuery() {
	// JTable.getValueAt takes a view row and converts it through the sorter, so a filtered or
	// sorted view still yields the right query.
	if (showingQueries && queryTable.getSelectedRowCount() == 1) {
	    return Optional.of((StoredQuery) queryTable.getValueAt(
		    queryTable.getSelectedRow(),
		    0));
	}
	return Optional.empty();
    }

    /**
     * @return if this viewer currently shows the list of queries this method
     *         returns the currently selected queries
     */
    public List<StoredQuery> getSelectedQueries() {
	if (showingQueries) {
	    // Queries come back in view order, converting each selected view row through the sorter.
	    return IntStream.of(queryTable.getSelectedRows())
		    .mapToObj(row -> (StoredQuery) queryTable.getValueAt(row, 0))
		    .collect(Collectors.toList());
	}
	return new ArrayList<>();
    }

    /**
     * @return the item of the result list that are currently selected, if the
     *         viewer shows the list of queries no items are returned
     */
    public List<Object> getSelectedResults() {
	if (!showingQueries) {
	    return resultList.getSelectedResults();
	}
	return new ArrayList<>();
    }

    /**
     * Simple method to jump back to the list of queries.
     */
    public void backToQueries() {
	if (!showingQueries) {
	    showQueries();
	}
    }

    /**
     * Refreshes results if the query result are currently shown. 
     * Does nothing if list of queries are shown. 
     */
    public void refreshResults() {
	if (!showingQueries) {
	    resultList.loadResults();
	}
    }

    /**
     * Call to edit the selected result. 
     * Does nothing if list of queries are shown. 
     */
    public void editResult() {
	if (!showingQueries) {
	    resultList.editResult();
	}
    }

    /**
     * Disposes this viewer
     */
    public void dispose() {
	// resultList is null until results are first shown, hence the check.
	if (resultList != null) {
	    resultList.dispose();
	}
    }

    private boolean isShowEditActionInList() {
	// Returns false, so the second "open in editor" icon column is not reserved in the clip, not
	// painted and not hit-tested. All branches guarded by this call are skipped.
	return false;
    }

    private void showQueries() {
	// The old result list is disposed before it is removed from the panel. The next showResults
	// builds a new one.
	if (resultList != null) {
	    resultList.dispose();
	}

	removeAll();

	// The table and its listeners are built only once. The model, sorter, rename editor and layer
	// wrapper are reinstalled on every call.
	if (queryTable == null) {
	    queryTable = new JTable() {
		@Override
		public String getToolTipText(MouseEvent event) {
		    // The tooltip is shown only for the icon strip; over the rest of a row or below the
		    // rows it returns null, so no tooltip appears.
		    if (rowAtPoint(event.getPoint()) != -1) {
			int pX = event.getPoint().x;
			int w = queryTable.getWidth();
			if (pX > w - NAV_ICON_WIDTH) {
			    return Babel.getInstance().
				    getString("QueryViewer.openInSidebar");
			}
			if (QueryViewer.this.isShowEditActionInList()
			        && pX > w - 2 * NAV_ICON_WIDTH
			        && pX < w - NAV_ICON_WIDTH) {
			    return Babel.getInstance().
				    getString("QueryViewer.openInEditor");
			}
		    }
		    return null;
		}

		@Override
		public int rowAtPoint(Point location) {
		    // Adds a check on top of the standard lookup: the point must lie inside the row's
		    // first cell, so any point outside that cell counts as no row.
		    int row = super.rowAtPoint(location);
		    // make sure the point is really within the row and not
		    // below
		    if (row != -1
			    && !getCellRect(row, 0, true).contains(location)) {
			return -1;
		    }
		    return row;
		}

		@Override
		public boolean editCellAt(int row, int column, EventObject e) {
		    // Repaint is posted after the edit starts, because paintLayer switches its clipping
		    // and icon painting on isEditing.
		    boolean edited = super.editCellAt(row, column, e);
		    SwingUtilities
		            .invokeLater(() -> repaint());
		    return edited;
		}
	    };
	    queryTable.setShowGrid(false);
	    queryTable.setDefaultRenderer(Object.class, new UITableCellRenderer() {
		@Override
		public Component getTableCellRendererComponent(JTable table,
		        Object value, boolean isSelected, boolean hasFocus,
		        int row, int column) {
		    super.getTableCellRendererComponent(table, value,
		            isSelected, hasFocus, row, column);
		    // Values that are not StoredQuery keep the default rendering. Queries show their title
		    // at 14 pt with an icon.
		    if (value instanceof StoredQuery) {
			StoredQuery query = (StoredQuery) value;
			setFont(getFont().deriveFont(14f));
			setText(query.getTitle());
			// Icon choice: the query's own 24 px icon if present; otherwise, when a result type
			// exists, a generated icon (sidebar) or the type icon (regular list); otherwise a
			// magnifying glass.
			if (isListSidebar) {
                            setIcon(query.getIcon(24)
                                .orElse(query.getResultType().map(type -> 
                                NamedQueryProvider.createQueryIcon(query, QueryViewer.this.providers, 24))
                                .orElse(new HiDpiIcon(URLS.createURL("icon:t24/magnifying_glass.png")))));
			} else {
                            setIcon(query.getIcon(24)
                                .orElse(query.getResultType().map(type -> 
                                QueryTypeFilter.getTypeIcon(24, type, query.getQuery().getState().getProvider(), providers))
                                .orElse(new HiDpiIcon(URLS.createURL("icon:t24/magnifying_glass.png")))));
                        }                        
		    }
		    return this;
		}
	    });
	    // Single selection by default; callers may change it through setSelectionMode.
	    queryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    queryTable.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    if (e.getButton() == MouseEvent.BUTTON1
		            && e.getClickCount() == 2) {
			// Double left click: with Ctrl it opens the results of the clicked row (view index
			// converted to model); otherwise it hands the selected query to the editor consumer.
			int index = queryTable.rowAtPoint(e.getPoint());
			if (index >= 0) {
			    if (e.isControlDown()) {
				// open in results
				StoredQuery query = (StoredQuery) queryTable
				        .getModel().getValueAt(
				                queryTable.convertRowIndexToModel(index), 0);
				showResults(query);
			    } else {
				// Relies on the first click of the double click having already selected the row,
				// so getSelectedQuery is present.
				queryConsumer.ifPresent(c -> c.accept(
				        getSelectedQuery().get()));
			    }
			}
		    }
		}

		@Override
		public void mousePressed(MouseEvent e) {
		    // Popup triggers fire on press on some platforms and on release on others, so both
		    // handlers check.
		    if (e.isPopupTrigger()) {
			showContextMenu(e);
		    }
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		    if (e.isPopupTrigger()) {
			showContextMenu(e);
		    } else if (e.getButton() == MouseEvent.BUTTON1) {
			int row = queryTable.rowAtPoint(e.getPoint());
			// mouse not on a row
			if (row == -1) {
			    return;
			}

			// A plain left release on the icon strip opens results; for example, with width 300, x
			// = 280 satisfies 280 >= 274. Elsewhere on the row the release only selects.
			if (queryTable.getCellRect(row, 0, true)
			        .contains(e.getPoint())) {
			    // mouse is on row at x-coordinate
			    int pX = e.getPoint().x;
			    int compWidth = queryTable.getWidth();
			    StoredQuery query = (StoredQuery) queryTable.getModel()
	        			.getValueAt(queryTable.convertRowIndexToModel(row), 0);
			    if (pX >= compWidth - NAV_ICON_WIDTH) {
				showResults(query);
			    } else if (QueryViewer.this.isShowEditActionInList()
				    && pX >= compWidth - 2 * NAV_ICON_WIDTH
				    && pX < compWidth - NAV_ICON_WIDTH) {
				// show in editor
				queryConsumer.ifPresent(
					consumer -> consumer.accept(query));
			    }
			}
		    }
		}

		@Override
		public void mouseExited(MouseEvent e) {
		    queryTable.repaint();
		}

		private void showContextMenu(MouseEvent e) {
		    int row = queryTable.rowAtPoint(e.getPoint());
		    // No menu appears for clicks outside a row's cell, such as the empty area below the
		    // last row.
		    if (row == -1
		            || !queryTable.getCellRect(row, 0, true)
		                    .contains(e.getPoint())) {
			return;
		    }
		    // Items that act on one query are enabled only when exactly one row is selected, and
		    // they capture that query when the menu is built.
		    Optional<StoredQuery> singleQuery = getSelectedQuery();
		    JPopupMenu menu = new JPopupMenu();

		    // The "open" entry exists only with an editor consumer. Fixed queries get the
		    // "Fixed.open" label instead of "open in editor".
		    queryConsumer.ifPresent(
			    editor -> menu.add(new AbstractAction("",
				    new HiDpiIcon(URLS.createURL(
					    "icon:t24/window_right.png"))) {
				{
				    setEnabled(singleQuery.isPresent());
				    if (singleQuery.isPresent()
					    && singleQuery.get()
						    .isFixed()) {
					putValue(NAME,
						Babel.getInstance()
							.getString(
								"Fixed.open"));
				    } else {
					putValue(NAME,
						Babel.getInstance()
							.getString(
								"QueryViewer."
									+ "openInEditor"));
				    }
				    // The accelerator is only displayed in the menu; Enter is actually handled by
				    // the panel's editQuery binding.
				    putValue(ACCELERATOR_KEY, KeyStroke
					    .getKeyStroke(KeyEvent.VK_ENTER,
						    0));
				}

				@Override
				public void actionPerformed(ActionEvent e) {
				    editor.accept(singleQuery.get());
				}
			    }));
		    
		    if (editable) {
		        // "startEditing" is JTable's built-in action, which starts the rename editor on
		        // the lead cell.
		        menu.add(queryTable.getActionMap().get("startEditing"));
		    }

		    if (copyAction != null) {
			menu.add(copyAction);
		    }
		    if (removeAction != null) {
			menu.add(removeAction);
		    }
		    menu.addSeparator();
		    menu.add(new AbstractAction(Babel.getInstance()
		            .getString("QueryViewer.openInSidebar"),
		            new HiDpiIcon(URLS.createURL("icon:t24/" 
		                    + SHOW_RESULTS_ICON))) 
		    {
			{
			    setEnabled(singleQuery.isPresent());
			    putValue(ACCELERATOR_KEY,
				    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
					    KeyEvent.CTRL_DOWN_MASK));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
			    showResults(singleQuery.get());
			}
		    });
		    // The pin label is refreshed first so that it reflects the query selected right now.
		    if (pinAction != null) {
			updatePinAction();
			
			JMenuItem pinItem = new JMenuItem(pinAction);
			// pinAction has an empty NAME, so the item's text is set from the description written
			// by updatePinAction.
			pinItem.setText((String) pinAction.getValue(Action.SHORT_DESCRIPTION));
			menu.add(pinItem);
		    }
		    menu.show(queryTable, e.getX(), e.getY());
		}
	    });
	    // Repainting on every move keeps the hover highlight and the hover icon under the pointer.
	    queryTable.addMouseMotionListener(new MouseMotionAdapter() {
		@Override
		public void mouseMoved(MouseEvent e) {
		    queryTable.repaint();
		}
	    });
	    queryTable.getSelectionModel()
	            .addListSelectionListener(evt -> {
	                // Re-fires table selection events to listeners registered through
	                // addListSelectionListener, unchanged.
	                ListSelectionListener[] listeners = listenerList
	            		.getListeners(ListSelectionListener.class);
	                for (ListSelectionListener listener : listeners) {
	            	listener.valueChanged(evt);
	                }
	            });
	    // Rebinds Enter in the table's own map to override its default Enter handling. The table's
	    // action map has no editQuery entry, so the key goes on to this panel's binding.
	    queryTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "editQuery");
	}
	
	// Set on every call so that a model replaced by setQueries takes effect.
	queryTable.setModel(queryModel);

	// The new sorter starts with no row filter; the search and type filter is applied again once
	// updateSorter runs.
	sorter = new TableRowSorter<>(queryModel);
	queryTable.setRowSorter(sorter);

	// setup rename editor
	setupRenameEditor();

	scrollPane.setViewportView(createNavigationList(
	        queryTable,
	        scrollPane));
	add(scrollPane, BorderLayout.CENTER);
	
	// removeAll dropped the filter bar, so it is rebuilt. The same searchField instance is reused,
	// so the typed text persists.
	if(searchFieldActive) {
	    createFilter();	    
	}

	revalidate();
	repaint();

	// Restores the selection of the query whose results were last shown.
	previousQuery.ifPresent(this::setSelectedQuery);

	// Focus is needed for the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT key bindings to fire.
	queryTable.requestFocusInWindow();

	// The property change fires only on a real switch from result mode; showing the list again
	// does not fire.
	if (!showingQueries) {
	    showingQueries = true;
	    firePropertyChange("showingQueries", false, true);
	}
    }
    
    /**
     * Creates the input field to filter the list and the button to control the additional filters. 
     */
    private void createFilter() {
	// Builds the bottom bar: the search field in the centre and the type-filter button on the west
	// side.
	JPanel contentFilterPanel = new JPanel(new BorderLayout());
	JPanel filterButtonContainer = new JPanel(new HorizontalLayout());
	int buttonSize = 28;

	JButton typeButton = new JButton(new AbstractAction("",
	        new HiDpiIcon(URLS.createURL("icon:t16/funnel_popup.png"))) 
	{

	    @Override
	    public void actionPerformed(ActionEvent e) {
		// A new panel is built for each opening. Its checkboxes read selectedTypes, so earlier
		// ticks are shown again.
		TypeFilterPanel typeFilterPanel = new TypeFilterPanel(
		        contentFilterPanel);
		JPopupMenu menu = new JPopupMenu();

		JScrollPane scrollPane = new JScrollPane(typeFilterPanel,
		        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(null);

		menu.add(scrollPane);
		// The popup opens just below the button container, offset by the button height of 28 px.
		menu.show(filterButtonContainer, filterButtonContainer.getX(),
		        filterButtonContainer.getY() + buttonSize);

	    }
	});
	typeButton.setPreferredSize(new Dimension(buttonSize, buttonSize));
	typeButton.setBorderPainted(false);
	contentFilterPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

	contentFilterPanel.add(searchField);

	filterButtonContainer.add(typeButton);
	filterButtonContainer.add(Box.createHorizontalStrut(5));

	contentFilterPanel.add(filterButtonContainer, BorderLayout.WEST);
	add(contentFilterPanel, BorderLayout.SOUTH);
    }

    /**
     * Scrollable so that the popup's scroll pane limits the checkbox grid to a third of the screen
     * instead of its full preferred size.
     */
    private final class TypeFilterPanel extends JPanel implements Scrollable {

	private final Component invoker;

	private final Font CONTROL_FONT = new JLabel().getFont()
	        .deriveFont(16f);

	public TypeFilterPanel(Component invoker) {
	    this.invoker = invoker;

	    setLayout(new VerticalLayout());
	    setBorder(BorderFactory.createEmptyBorder(5, 6, 4, 6));
	    Icon typeIcon = new HiDpiIcon(URLS.createURL("icon:t24/tag.png"));
	    JLabel label = new JLabel(
		    Babel.getInstance()
		            .getString("QueryViewer.ListTypeSubFilter.title"),
		    typeIcon, SwingConstants.LEADING);
	    label.setFont(CONTROL_FONT);
	    add(label);
	    add(Box.createVerticalStrut(5));
	    add(new JSeparator(SwingConstants.HORIZONTAL));

	    List<JComponent> selectorComponents = new ArrayList<>();
	    // One checkbox per enabled QueryType, pre-ticked from selectedTypes. Ticking adds the type
	    // to the shared set and refilters.
	    Stream.of(QueryType.values())
	            .filter(this::isEnabled)
	            .forEach(type -> selectorComponents.add(
		    createSelector(
			    QueryTypeFilter.getTypeName(type, null, null),
			    QueryTypeFilter.getTypeIcon(24, type, null, null),
			    selectedTypes.contains(type), selected -> {
				if (selected) {
				    selectedTypes.add(type);
				} else {
				    selectedTypes.remove(type);
				}
			    })));
	    add(createSelectorsPanel(selectorComponents));
	}

	/**
	 * The listed types are left out of the popup; every other type gets a checkbox.
	 */
	private boolean isEnabled(QueryType type) {
	    switch (type) {
	    case COLOR_SCHEME:
	    case LAYER_TYPE:
            case LIST:
	    case TIMESTAMP:
	    case PUBLISH_PROFILE:
	    case IMAGE:
	    case USER:
	    case PLUGIN_DATA:
	    case SUBSCRIBER:
		return false;
	    default:
		return true;
	    }
	}

	private JComponent createSelectorsPanel(
	        List<JComponent> selectorComponents) {
	    // Wraps the selectors into columns of at most 25: a new column starts at indices 0, 25,
	    // 50… For example, 30 selectors give columns of 25 and 5.
	    final int MAX_ROWS = 25;
	    JPanel panel = new JPanel(new HorizontalLayout());
	    JPanel column = null;
	    for (int i = 0; i < selectorComponents.size(); i++) {
		if (i % MAX_ROWS == 0) {
		    column = new JPanel(new VerticalLayout());
		    panel.add(column);
		}
		column.add(selectorComponents.get(i));
	    }

	    return panel;
	}

	private JComponent createSelector(String title, Icon icon,
	        boolean selected, Consumer<Boolean> onSelectorChange) {
	    JPanel row = new JPanel(new HorizontalLayout());
	    JLabel iconLabel = new JLabel(icon);
	    row.add(iconLabel);
	    JCheckBox checkBox = new JCheckBox(title, selected);
	    checkBox.setBorder(BorderFactory.createEmptyBorder(5, 6, 5, 0));
	    checkBox.setFont(CONTROL_FONT);
	    checkBox.setIconTextGap(10);
	    // The set is updated before updateSorter runs, so the new filter already sees the change.
	    checkBox.addItemListener(evt -> {
		onSelectorChange
		        .accept(evt.getStateChange() == ItemEvent.SELECTED);
		updateSorter();
	    });
	    row.add(checkBox);
	    return row;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
	    // Uses the display mode of the screen the filter bar is on. On a 1920×1080 screen the
	    // viewport is capped at 640×360.
	    DisplayMode dm = invoker.getGraphicsConfiguration()
	            .getDevice().getDisplayMode();

	    int screenWidth = dm.getWidth();
	    int screenHeight = dm.getHeight();

	    int relation = 3;
	    Dimension dimension = getPreferredSize();
	    if (dimension.width > (screenWidth / relation)) {
		dimension.width = screenWidth / relation;
	    }
	    if (dimension.height > (screenHeight / relation)) {
		dimension.height = screenHeight / relation;
	    }

	    return dimension;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
	        int orientation, int direction) {
	    // A fixed 10 px step in both directions, for both unit and block scrolling.
	    return 10;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
	        int orientation, int direction) {
	    return 10;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
	    return false;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
	    return false;
	}

    }

    /**
     * Filters the list by the search text and the selected query types.
     */
    private void updateSorter() {
	// Replaces the row filter. A row passes when its title contains the search text, ignoring
	// case, and, if any type is ticked, its result type is one of them. Queries without a result
	// type map to null and are hidden once any type is ticked. For example, text "sal" keeps
	// "Sales Q1".
	sorter.setRowFilter(new RowFilter<QueryListModel, Integer>() {
	    @Override
	    public boolean include(Entry entry) {
		StoredQuery query = (StoredQuery) entry.getValue(0);
		boolean selected = true;
		if (!selectedTypes.isEmpty()) {
		    selected = selectedTypes.contains(query.getResultType().orElse(null));
		}
		return query.getTitle().toLowerCase().contains(
		        searchField.getText().toLowerCase())
		        && selected;
	    }
	});
    }
    
    /**
     * @param searchFieldActive if true, creates an input field with JTextfield to filter the list, otherwise not.
     */
    public void setSearchFieldActive(boolean searchFieldActive) {
	// Takes effect the next time showQueries rebuilds the panel.
	this.searchFieldActive = searchFieldActive;
    }

    private void setupRenameEditor() {
	// The rename editor shows the query's title rather than the StoredQuery object. The committed
	// text goes to QueryListModel.setValueAt.
	UICellEditor renameEditor = new UICellEditor(queryTable,
	        new JTextField()) {
	    @Override
	    public Component getTableCellEditorComponent(JTable table,
	            Object value, boolean isSelected, int row, int column) {
		if (value instanceof StoredQuery) {
		    value = ((StoredQuery) value).getTitle();
		}
		return super.getTableCellEditorComponent(table, value,
		        isSelected, row, column);
	    }

	    @Override
	    public void cancelCellEditing() {
		super.cancelCellEditing();
		// Repainted so the layer restores its clipping and icons once editing ends.
		queryTable.repaint();
	    }

	    @Override
	    public boolean stopCellEditing() {
		boolean stopped = super.stopCellEditing();
		queryTable.repaint();
		return stopped;
	    }

	    @Override
	    public boolean isCellEditable(EventObject anEvent) {
		// Clicks on the icon strip never start a rename, so the release handler can open results
		// instead.
		if (anEvent instanceof MouseEvent) {
		    MouseEvent e = (MouseEvent) anEvent;
		    if (e.getX() > (queryTable.getWidth() - NAV_ICON_WIDTH)) {
			return false;
		    }
		}
		return super.isCellEditable(anEvent);
	    }
	};

	queryTable.getColumnModel().getColumn(0).setCellEditor(renameEditor);

    }

    private void setSelectedQuery(StoredQuery query) {
	// Does nothing when the query is not in the model, such as after the list was replaced.
	int index = queryModel.indexOf(query);
	if (index != -1) {
	    queryTable.getSelectionModel().setSelectionInterval(index, index);
	}
    }

    private void showResults(StoredQuery query) {
	// Both fields are set before the view switches: getResultQuery needs resultQuery, and
	// returning to the list restores previousQuery.
	resultQuery = query;
	previousQuery = Optional.of(query);
	if (queryTable != null) {
	    // The selection is cleared so that a rename cannot commit onto a hidden row. showQueries
	    // later restores it from previousQuery.
	    queryTable.clearSelection();
	}
	removeAll();

	// The toolbar is built only with showActions. It holds refresh on the left, edit on the right
	// when an editor consumer exists, and result actions added by the handler.
	if (showActions) {

	    // toolbar
	    loadIcon = new UIBarsLoadIcon(new Dimension(24, 24), 4);

	    UIToolBar toolBar = new UIToolBar(SwingConstants.HORIZONTAL);
	    toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
	    add(toolBar, BorderLayout.NORTH);

	    Action editAction = new AbstractAction("",
		    new HiDpiIcon(URLS.createURL("icon:t24/window_right.png"))) 
	    {
		{
		    putValue(SHORT_DESCRIPTION, 
		            Babel.getInstance().getString("QueryViewer.openInEditor"));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
		    queryConsumer.ifPresent(c -> c.accept(query));
		}
	    };

	    if (queryConsumer.isPresent()) {
		toolBar.addRight(editAction);
	    }

	    Action refreshAction = new AbstractAction("",
		    new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))) 
	    {
		{
		    putValue(SHORT_DESCRIPTION,
		            Babel.getInstance().getString("QueryViewer.refresh"));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
		    refreshResults();
		}
	    };
	    refreshButton = toolBar.addLeft(refreshAction);

	    // Installs a handler bound to this toolbar, replacing any earlier one. On each call it
	    // clears the toolbar, re-adds edit and refresh, then the result actions.
	    setActionHandler(actions -> {
		toolBar.removeAll();

		if (queryConsumer.isPresent()) {
		    toolBar.addRight(editAction);
		}
		// refreshButton must point at the newly added button, since the load callbacks swap its
		// icon.
		refreshButton = toolBar.addLeft(refreshAction);

		ActionHandler.addActionsToToolbar(toolBar, actions, this);
		toolBar.revalidate();
		toolBar.repaint();
	    }); // end of action handler
	}

	// The first callback runs before loading and swaps the refresh icon for the animated one. The
	// second restores it, refreshes the pin action and runs onLoadComplete.
	resultList = new QueryResultList(query, store, configuration, shell, providers, actionProviders, attributes,
		documentSources, selectorFactory, () -> {
		    if (refreshButton != null) {
			refreshButton.setIcon(loadIcon);
			loadIcon.start(refreshButton);
		    }
		    beforeLoad.ifPresent(Runnable::run);
		}, () -> {
		    if (refreshButton != null) {
			refreshButton.setIcon(
				new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));
			loadIcon.stop();
		    }
		    updatePinAction();
		    onLoadComplete.ifPresent(Runnable::run);
		});
	add(resultList, BorderLayout.CENTER);

	// Wired after the list exists, so results that are loaded can report their actions.
	actionHandler.ifPresent(resultList::setActionHandler);

	revalidate();
	repaint();

	if (showingQueries) {
	    showingQueries = false;
	    firePropertyChange("showingQueries", true, false);
	}

	// Loading starts last, after showingQueries is false. That way updatePinAction in the
	// completion callback resolves resultQuery instead of a table selection.
	resultList.loadResults();
    }

    private void updatePinAction() {
	if (pinAction != null) {
	    // In list mode this uses the single selected query; in result mode getSelectedQuery is
	    // empty, so it falls back to resultQuery. Without a query the action is disabled and
	    // labelled "pin".
	    StoredQuery query = getSelectedQuery()
		    .orElse(isShowingQueries() ? null : resultQuery);
	    boolean isPinned = query == null ? false
		    : pinnedQueries.isPinned(query);
	    pinAction.putValue(Action.SHORT_DESCRIPTION,
		    Babel.getInstance().getString(isPinned
			    ? "QueryViewer.unpinQuery"
			    : "QueryViewer.pinQuery"));
	    pinAction.putValue(Action.SMALL_ICON,
		    isPinned ? new HiDpiIcon(
			    URLS.createURL(
				    "icon:t24/window_sidebar_left_delete.png"))
			    : new HiDpiIcon(
				    URLS.createURL(
					    "icon:t24/window_sidebar_left_add.png")));
	    // Enabled only when a query exists and pinnedQueries reports it may be unpinned.
	    pinAction.setEnabled(query != null && pinnedQueries.isUnpinnable(query));
	}
    }

    private void togglePinQuery() {
	// Resolves the query the same way as updatePinAction and flips its pinned state, then
	// refreshes the label at once.
	StoredQuery query = getSelectedQuery()
	        .orElse(isShowingQueries() ? null : resultQuery);
	if (query != null) {
	    if (pinnedQueries.isPinned(query)) {
		pinnedQueries.unpinQuery(query);
	    } else {
		pinnedQueries.pinQuery(query);
	    }
	    updatePinAction();
	}
    }

    private Optional<QueryDataProvider> getDataProvider() {
	// Takes any QueryDataProvider among the providers; renames fall back to query.save when there
	// is none.
	return providers.getDataProviders().stream()
		.filter(p -> p instanceof QueryDataProvider)
		.map(QueryDataProvider.class::cast)
		.findAny();
    }

    private JComponent createNavigationList(JTable table, JScrollPane scroll) {
	// Gray and black variants of the results icon, used for the normal and hover states, are
	// loaded once per layer.
	Image navIcon = new HiDpiIcon(URLS.createURL(
	        "icon:t16/color1=777777&color2=777777/"
	                + SHOW_RESULTS_ICON)).getImage();
	Image hoverNavIcon = new HiDpiIcon(
	        URLS.createURL("icon:t16/color1=000000&color2=000000/" 
	                + SHOW_RESULTS_ICON)).getImage();
	Image openIcon = new HiDpiIcon(URLS.createURL(
	        "icon:t16/color1=000000&color2=000000/window_right.png"))
	                .getImage();
	Image hoverOpenIcon = new HiDpiIcon(URLS.createURL(
	        "icon:t16/color1=888888&color2=888888/window_right.png"))
	                .getImage();
	JXLayer<JTable> layer = new JXLayer<>(table, new AbstractLayerUI<JTable>() {

	    @Override
	    protected void paintLayer(Graphics2D g2, JXLayer<JTable> jxl) {
		// keep the table from painting under the icons unless editing
		Rectangle oldClip = null;
		if (!table.isEditing()) {
		    oldClip = g2.getClipBounds();
		    Rectangle clip = new Rectangle(oldClip);
		    clip.width -= NAV_ICON_WIDTH - 5;
		    if (QueryViewer.this.isShowEditActionInList()) {
			clip.width -= NAV_ICON_WIDTH;
		    }
		    g2.setClip(clip);
		}

		super.paintLayer(g2, jxl);

		// oldClip is only set when not editing, so it is restored under the same condition.
		if (!table.isEditing()) {
		    g2.setClip(oldClip);
		}
		
		if (table.isEditing()) {
		    return;
		}
		
		// The selection colour is filled over the icon strip, because the clip kept the table from
		// painting that area.
		int row = table.getSelectedRow();
		if (row != -1) {
		    fillBackground(g2, row, UIColorScheme.PELRABEX_SELECTION);
		}

		// Hovered rows that are not selected get the hover colour, so hover and selection never
		// paint over each other.
		IntStream.range(0, queryTable.getRowCount())
	                .filter(idx -> !queryTable.getSelectionModel().isSelectedIndex(idx))
	                .filter(idx -> UITableCellRenderer.isHover(queryTable, idx))
	                .forEach(idx -> fillBackground(g2, idx, UIColorScheme.PELRABEX_ITEM_HOVER));

		for (int i = 0; i < table.getRowCount(); i++) {
		    Rectangle cellBounds = table.getCellRect(i, 0, true);

		    boolean hoversNav = false;
		    boolean hoversOpen = false;
		    // The pointer position is read from MouseInfo rather than an event, because painting
		    // has no event. It is null when no mouse is present, which leaves every icon in its
		    // normal state.
		    PointerInfo pi = MouseInfo.getPointerInfo();
		    Point pointOnList = null;
		    if (pi != null) {
			pointOnList = pi.getLocation();
		    }
		    // row is reused here to mean the hovered row, and is -1 when the pointer is off the
		    // table.
		    row = -1;
		    if (pointOnList != null) {
			SwingUtilities.convertPointFromScreen(pointOnList, table);
			row = table.rowAtPoint(pointOnList);
		    }
		    if (row != -1 && row == i
			    && table.getCellRect(row, 0, true).contains(
				    pointOnList)) {
			int pX = pointOnList.x;
			int compWidth = table.getWidth();
			if (pX > compWidth - NAV_ICON_WIDTH) {
			    hoversNav = true;
			} else if (QueryViewer.this.queryConsumer.isPresent() 
			        && pX > compWidth - 2 * NAV_ICON_WIDTH
				&& pX < compWidth - NAV_ICON_WIDTH) {
			    hoversNav = false;
			    hoversOpen = true;
			}
		    }

		    Image im = hoversNav ? hoverNavIcon : navIcon;
		    int imageW = im.getWidth(null);
		    int imageH = im.getHeight(null);
		    // Centres the icon in the strip. For example, a cell at x 0 with width 300 and a 16 px
		    // image gives x = 300 - 26 + 5 = 279.
		    int x = cellBounds.x + cellBounds.width - NAV_ICON_WIDTH
			    + (NAV_ICON_WIDTH - imageW) / 2;
		    int y = cellBounds.y
			    + (cellBounds.height - imageH) / 2;
		    // Keeps the icon on screen when the table is narrower than the strip.
		    x = x < 0 ? 0 : x;
		    y = y < 0 ? 0 : y;
		    g2.drawImage(im, x, y, null);
		    
		    if (QueryViewer.this.isShowEditActionInList()) {
            		im = hoversOpen ? hoverOpenIcon : openIcon;
            		imageW = im.getWidth(null);
            		imageH = im.getHeight(null);
            		x = cellBounds.width - 2 * NAV_ICON_WIDTH
            			+ (NAV_ICON_WIDTH - imageW) / 2;
            		y = cellBounds.y
            			+ (cellBounds.height - imageH) / 2;
            		x = x < 0 ? 0 : x;
            		y = y < 0 ? 0 : y;
            		g2.drawImage(im, x, y, null);
		    }
		}
	    }
	    
	    protected void processMouseWheelEvent(MouseWheelEvent mwe,
	    	    JXLayer<JTable> jxl) {
	        Adjustable adj = scroll.getVerticalScrollBar();
	        // Only unit wheel scrolls are handled. They move the outer scroll bar by units × unit
	        // increment; with the 20 px increment set in the constructor, 3 units scroll 60 px.
	        if (mwe.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
	            int totalScrollAmount = mwe.getUnitsToScroll()
	        	    * adj.getUnitIncrement();
	            adj.setValue(adj.getValue() + totalScrollAmount);
	        }
	    }

	    private void fillBackground(Graphics2D g2, int row, Color color) {
		// fill background
		g2.setColor(color);
		Rectangle cellBounds = table.getCellRect(row, 0, true);
		// Fills the 26 px strip plus 5 px of margin. Width and height are one pixel smaller than
		// the cell so neighbouring rows' fills do not touch.
		int width = NAV_ICON_WIDTH + 5;
		if (QueryViewer.this.isShowEditActionInList()) {
		    width += NAV_ICON_WIDTH;
		}
		g2.fillRect(cellBounds.x + cellBounds.width - width,
			cellBounds.y,
			width - 1,
			cellBounds.height - 1);
	    }

	});

	layer.setOpaque(false);
	// Wraps the layer so that the scroll pane asks the table for its scrolling sizes and
	// increments.
	JPanel scrollable = new QueryListScrollable(table);
	scrollable.add(layer);

	return scrollable;
    }

    /**
     * Scrollable wrapper for the query specific navigation list that is
     * supported by the query viewer.
     */
    private class QueryListScrollable extends JPanel implements Scrollable {

	private final JTable table;

	public QueryListScrollable(JTable list) {
	    this.table = list;
	    setLayout(new BorderLayout());
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
	    return table.getPreferredScrollableViewportSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
	        int orientation, int direction) {
	    return table.getScrollableUnitIncrement(visibleRect, orientation,
		    direction);
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
	        int orientation, int direction) {
	    return table.getScrollableBlockIncrement(visibleRect, orientation,
		    direction);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
	    // Tracks the viewport width only when the viewport is wider than the content, so the table
	    // stretches to fill it; a narrower viewport gets a scroll bar instead.
	    if (getParent() instanceof JViewport) {
		return ((JViewport) getParent())
		        .getWidth() > getPreferredSize().width;
	    }
	    return false;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
	    // The same rule applies vertically, so a short list fills the viewport height and empty
	    // space below still belongs to the panel.
	    if (getParent() instanceof JViewport) {
		return ((JViewport) getParent())
		        .getHeight() > getPreferredSize().height;
	    }
	    return false;
	}
    }

    /**
     * Single-column model whose rows are StoredQuery objects. It is the only place the list
     * contents live.
     */
    private class QueryListModel extends AbstractTableModel {

	private final List<StoredQuery> queries = new ArrayList<>();
	private final boolean autoSort;
	private final AlphaNumComparator comparator = new AlphaNumComparator();

	public QueryListModel(List<StoredQuery> queries, boolean autoSort) {
	    this.autoSort = autoSort;
	    // Each query goes through addQuery so autoSort places it. The caller's list is copied, not
	    // kept.
	    queries.stream().forEach(this::addQuery);
	}

	@Override
	public int getColumnCount() {
	    return 1;
	}

	@Override
	public int getRowCount() {
	    return queries.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
	    // columnIndex is ignored because the model has exactly one column.
	    return queries.get(rowIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    // Reads the viewer's editable flag on each call, so toggling it affects existing rows
	    // immediately.
	    return editable;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	    // Renames the currently selected query rather than the query at rowIndex. Unchanged titles
	    // skip the save.
	    QueryViewer.this.getSelectedQuery().ifPresent(query -> {
		if (!query.getTitle().equals(aValue)) {
		    // save asynchronous
		    new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
			    // Title change and save run on a worker thread, through the data provider when one
			    // exists and otherwise through the query itself.
			    query.setTitle((String) aValue);
			    Optional<QueryDataProvider> dataProvider = getDataProvider();
			    if (dataProvider.isPresent()) {
				dataProvider.get().saveQuery(query);
			    } else {
				query.save();
			    }
			    return null;
			}

			@Override
			protected void done() {
			    // get() on the event thread rethrows any save failure as a RuntimeException
			    // instead of letting it vanish.
			    try {
				get();
			    } catch (ExecutionException | InterruptedException ex) {
				throw new RuntimeException(ex);
			    }
			}
		    }.execute();
		}
	    });
	}

	public int indexOf(StoredQuery query) {
	    return queries.indexOf(query);
	}

	public void addQuery(StoredQuery query) {
	    // With autoSort the query goes before the first title that compares greater or equal, so
	    // equal titles put the new query first. For example, in ["A","C"], "B" stops at index 1,
	    // giving ["A","B","C"]. Without autoSort it is appended.
	    int index = queries.size();
	    if (autoSort) {
		for (index = 0; index < queries.size(); index++) {
		    StoredQuery storedQuery = queries.get(index);
		    if (comparator.compare(query.getTitle(),
		                           storedQuery.getTitle()) <= 0) {
			break;
		    }
		}
	    }
	    queries.add(index, query);
	    fireTableRowsInserted(index, index);
	}
	
	public boolean removeQuery(StoredQuery query) {
	    // Lookup uses equals; only the first match is removed and reported as a deleted row.
	    int index = queries.indexOf(query);
	    if (index >= 0) {
		queries.remove(index);
		fireTableRowsDeleted(index, index);
		return true;
	    }
	    return false;	    
	}
	
	public void queryChanged(StoredQuery query) {
	    if (removeQuery(query)) {
		addQuery(query);
	    }
	}

	public void languageRemoved(MTLanguage language) {
	    // Drops the title for the language from every query in the model, including rows currently
	    // filtered out of view.
	    queries.forEach(query -> query.removeTitle(language));
	}

    }
}
