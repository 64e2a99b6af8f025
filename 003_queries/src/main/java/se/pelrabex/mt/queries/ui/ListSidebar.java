/*
 * Builds the Swing side panel that lists the stored queries of the current workspace and lets the
 * user open, create, copy, remove and pin them, or switch to a result view. The constructor places
 * a QueryViewer in the content panel and registers listeners on the data provider, the store, the
 * pinned queries and the provider helper. Repository state events toggle workspaceActive and call
 * initWorkspace, which computes listsEditable, rebuilds the toolbar and reloads the list. Store
 * calls run in SwingWorkers whose done step applies results only while a workspace is still
 * active. The toolbar is rebuilt whenever the viewer switches between list and result mode, and
 * dispose detaches the store, data provider and document source listeners.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.QueryListener;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * This is the panel that is display in the "Lists" side bar.
 */
public class ListSidebar extends JPanel implements ServiceHandler.ServiceListener<DocumentSource> {
    
    private static final Logger LOG = Logger.getLogger(ListSidebar.class.getName());
    private final Shell shell;
    private final QueryDataProvider dataProvider;
    private final Binder binder;
    private final QueryBuilderFactory builderFactory;
    private final MTExportService exportService;

    private final QueryListener dataProviderListener;
    private final MTLanguageListener languageListener;
    private final MTRepositoryStateListener repositoryStateListener;
    
    private Action copyAction;
    private Action deleteAction;
    private Action createAction;
    /**
     * Only read by updatePinAction, which does nothing while this is null.
     */
    private Action pinAction;
    /**
     * Replaced on every toolbar rebuild; loadQueries and the viewer's load hooks read it at run
     * time, so it must be set by updateToolbar before any of them run.
     */
    private JButton refreshButton;
    /**
     * Shared animated icon that the viewer's before-load and load-complete hooks swap onto the
     * refresh button; loadQueries uses its own separate instance.
     */
    private final UIBarsLoadIcon loadIcon;
    private final Supplier<List<MTQueryActionProvider>> actionProviders;
    private final ProviderHelper providerHelper;
    private final RepositoryConfiguration configuration;
    private final QueryViewer viewer;
    private final PinnedQueries pinnedQueries;
    private final ServiceHandler<DocumentSource> documentSources;
    /**
     * True only when lists are enabled, the workspace is unlocked and the user holds MANAGE_LISTS;
     * recomputed in initWorkspace and used to enable create, copy and delete and to set the
     * editable flag of newly opened editors.
     */
    private boolean listsEditable;
    /**
     * Set true when a workspace opens and false when the repository starts closing; every listener
     * and worker checks it so that no list is shown for a closed workspace.
     */
    private boolean workspaceActive;
    private final DocumentCacheControl documentCacheControl;
    /**
     * Pages that already carry a change listener from this sidebar; the weak-keyed set lets closed
     * pages be collected and stops a reopened page from getting a second listener.
     */
    private final Set<Page> listenedPages = Collections.newSetFromMap(new WeakHashMap<>());
    
    /**
     * Create new panel instance.
     * @param shell reference to the {@link Shell} instance
     * @param dataProvider reference to the {@link QueryDataProvider} instance
     * @param builderFactory reference to the {@link QueryBuilderFactory} instance
     * @param binder reference to the {@link Binder} instance
     * @param actionProviders the {@link List} of {@link MTQueryActionProvider}s
     * @param exportService reference to the {@link MTExportService}
     * @param documentSources reference to the {@link ServiceHandler} document
     *                        sources.
     * @param providerHelper reference to {@link ProviderHelper}
     * @param selectorFactory reference to the {@link ContentSelectorFactory}
     * @param configuration pass {@link RepositoryConfiguration}
     * @param pinnedQueries reference to {@link PinnedQueries}
     * @param documentCacheControl passes the {@link DocumentCacheControl}
     *                             instance
     */
    public ListSidebar(
            Shell shell,
            QueryDataProvider dataProvider,
            QueryBuilderFactory builderFactory,
            Binder binder,
            Supplier<List<MTQueryActionProvider>> actionProviders,
            MTExportService exportService,
            ServiceHandler<DocumentSource> documentSources,
            ProviderHelper providerHelper,
            ContentSelectorFactory selectorFactory,
            RepositoryConfiguration configuration,
            PinnedQueries pinnedQueries,
            DocumentCacheControl documentCacheControl
    ) {
        this.configuration = configuration;
        this.providerHelper = providerHelper;
        this.dataProvider = dataProvider;
        this.binder = binder;
        this.builderFactory = builderFactory;
        this.actionProviders = actionProviders;
        this.exportService = exportService;
        this.shell = shell;
        this.pinnedQueries = pinnedQueries;
        this.documentSources = documentSources;
        this.documentCacheControl = documentCacheControl;
        // Must run first because the viewer and breadcrumb below are added to panels created here.
        initComponents();
        
        loadIcon = new UIBarsLoadIcon(new Dimension(24, 24), 4);
        // The viewer starts empty and calls back into openQuery when the user opens an entry.
        viewer = new QueryViewer(
                new ArrayList<>(),
                true,
                dataProvider.getSession().getStore(),
                configuration,
                shell,
                providerHelper,
                actionProviders,
                getAttributeHelper(),
                documentSources,
                selectorFactory,
                this::openQuery,
                false,
                pinnedQueries,
                true
        );
        viewer.setSearchFieldActive(true);
        pnlContent.add(viewer);
        // The breadcrumb sits above the toolbar in the outer panel's north slot, while the toolbar
        // and content fill its centre.
        pnlOuter.add(new QueryBreadcrumb(viewer, Babel.getInstance().getString("ListSidebar.title")), BorderLayout.NORTH);

        // hook up listeners:
        // react to query events and update viewer:
        dataProvider.addListener(this.dataProviderListener = new QueryListener() {
            @Override
            public void querySaved(final StoredQuery query) {
                // Events are ignored while no workspace is open or lists are disabled, and the
                // viewer update is deferred onto the Swing event thread.
                if (workspaceActive && configuration.isListsEnabled()) {
                    SwingUtilities.invokeLater(() -> {
                        // Removing before adding keeps a saved query from appearing twice and puts
                        // the new state in its place.
                        viewer.removeQuery(query);
                        viewer.addQuery(query);
                    });
                }
            }

            @Override
            public void queryRemoved(final StoredQuery query) {
                if (workspaceActive && configuration.isListsEnabled()) {
                    SwingUtilities.invokeLater(() -> {
                        viewer.removeQuery(query);
                    });
                }
            }

            @Override
            public void queriesUpdated() {
                if (workspaceActive && configuration.isListsEnabled()) {
                    SwingUtilities.invokeLater(() -> {
                        // A bulk update is answered with a full reload rather than per-entry
                        // changes.
                        loadQueries();
                    });
                }
            }
        });
        // when languages change update the library
        dataProvider.getSession().getStore().addLanguageListener(languageListener = new MTLanguageListener() {
            @Override
            public void languageAdded(MTLanguage language) {
                // A new language changes the titles the list can show, so the whole list is
                // reloaded.
                loadQueries();
            }

            @Override
            public void languageEdited(MTLanguage language) {
            }

            @Override
            public void languageRemoved(MTLanguage language) {
                viewer.languageRemoved(language);
            }

            @Override
            public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
            }
        });
        dataProvider.getSession().getStore().addRepositoryStateListener(repositoryStateListener = new MTRepositoryStateListener()
        {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                // The flag is set before initWorkspace so that the loadQueries it starts finds the
                // workspace active.
                workspaceActive = true;
                initWorkspace();
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // Clearing the flag first makes any worker still running discard its result, both
                // in doInBackground and in done.
                workspaceActive = false;
                SwingUtilities.invokeLater(() -> {
                    viewer.setQueries(new ArrayList<>());
                });
            }
        });
        
        // enable multi selections
        viewer.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // and react to selection changes
        viewer.addListSelectionListener(e -> {
            // Actions are null until updateToolbar creates them in list mode, so each is checked
            // before use.
            if (copyAction != null) {
                copyAction.setEnabled(
                    listsEditable &&
                    viewer.getSelectedQuery().isPresent()
                );
            }
            if (deleteAction != null) {
                int count = viewer.getSelectedQueries().size();
                deleteAction.setEnabled(
                    listsEditable && count > 0                
                );
                // The label follows the selection size: with three queries selected it reads the
                // plural removeFilters text, with one the removeSingleFilter text.
                String title;
                title = Babel.getInstance().getString(count > 1 ? "QuerySidebarPanel.removeFilters" : "QuerySidebarPanel.removeSingleFilter");
                deleteAction.putValue(Action.NAME, title);
                deleteAction.putValue(Action.SHORT_DESCRIPTION, title);
                // Re-registered on each selection change so the Delete key fires the deleteAction
                // built by the most recent toolbar rebuild.
                getActionMap().put("delete", deleteAction);
                getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
            }
            updatePinAction();
        });

        // react to the viewer's mode being switched
        viewer.addPropertyChangeListener("showingQueries", evt -> {
            // The instanceof test also covers a null new value; only a switch into list mode stops
            // the shared load icon.
            if (evt.getNewValue() instanceof Boolean && (Boolean) evt.getNewValue()) {
                loadIcon.stop();
            }
            if (createAction != null) {
                createAction.setEnabled(
                        listsEditable &&
                        viewer.isShowingQueries()
                );
            }
            
            // Each mode switch rebuilds the toolbar, since list mode and result mode show
            // different buttons.
            updateToolbar();
        });
        // The viewer hands in extension actions for a result through setResultActions.
        viewer.setActionHandler(this::setResultActions);
        pinnedQueries.addChangeListener(evt -> {
            updatePinAction();
        });
        providerHelper.addChangeListener(evt -> {
            if (workspaceActive) {
                // Changes from the provider helper reload the list only while a workspace is open.
                loadQueries();
            }
        });
        
        // if we have something active, init currently active repo
        if (dataProvider.getSession().getStore().getCurrentWorkspace() != null) {
            workspaceActive = true;
            initWorkspace();
        }
    }
    
    /**
     * Notifies the viewer that the sidebar lost focus.
     */
    public void focusLost() {
        viewer.focusLost();
    }

    /**
     * Removes listeners and resources that were used by the view.
     */
    public void dispose() {
        // Removes the three listeners registered in the constructor and the service listener added
        // in initWorkspace.
        dataProvider.removeListener(dataProviderListener);
        dataProvider.getSession().getStore().removeLanguageListener(languageListener);
        dataProvider.getSession().getStore().removeRepositoryStateListener(repositoryStateListener);
        documentSources.removeServiceListener(this);
    }
    
    /**
     * Open the {@link StoredQuery} in a new or existing {@link Page} and
     * display it.
     * @param query query to open
     */
    public void openQuery(final StoredQuery query) {
        openQuery(query, QueryEditState.Mode.VIEW);
    }
    
    /**
     * Open the {@link StoredQuery} in a new or existing {@link Page} and
     * display it with the given initial editor mode.
     * @param query query to open
     * @param mode initial editor mode
     */
    public void openQuery(final StoredQuery query, QueryEditState.Mode mode) {
        // An already open page for this query is reused, so one query is never shown in two
        // editors.
        Page p = binder.findPageByContent(query);
        if (p == null) {
            // Fixed queries open pinned and without an editable choice; other queries open
            // unpinned with the choice enabled, and both take listsEditable as their editable
            // flag.
            QueryEditState editState = new QueryEditState(
                listsEditable,
                !query.isFixed(), // initially unpinned
                !query.isFixed(), // editable choice
                mode
            );
            p = new QueryEditor(
                    editState,
                    shell,
                    query,
                    dataProvider,
                    builderFactory,
                    actionProviders,
                    exportService,
                    providerHelper,
                    configuration,
                    documentSources,
                    documentCacheControl
            );
            // Each edit on the page is passed to the viewer so the list entry refreshes.
            p.addChangeListener(evt -> {
                viewer.queryChanged(query);
            });
            listenedPages.add(p);
            binder.openPage(p);
        } else {
            // Set.add returns false for a page that is already tracked, so an existing page gets
            // its change listener only once.
            if (listenedPages.add(p)) {
                p.addChangeListener(evt -> {
                    viewer.queryChanged(query);
                });
            }
            binder.openPage(p);
        }
    }
    
    // instantiate actions as extensions:
    private void setResultActions(final List<MTQueryActionProvider.QueryAction> actions) {
        // Extension actions are only shown in result mode; rebuilding the toolbar first drops the
        // actions of the previous result before the new ones are appended.
        if (!viewer.isShowingQueries()) {
            updateToolbar();
            ActionHandler.addActionsToToolbar((UIToolBar) jToolBar1, actions, this);
        }
    }
    
    /**
     * Updates the buttons in the side bar's toolbar.
     */
    private void updateToolbar() {
        // The cast needs jToolBar1 to be the UIToolBar created in initComponents.
        UIToolBar tb = (UIToolBar) jToolBar1;
        
        // Everything is removed and rebuilt, so the old action objects are dropped and the fields
        // below point at new ones.
        tb.removeAll();
        refreshButton = tb.addLeft(new AbstractAction(
                "",
                new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))
        ) {
            {
                putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QueryViewer.refresh"));
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                // The same button reloads the list in list mode and refreshes the current result
                // in result mode.
                if (viewer.isShowingQueries()) {
                    loadQueries();
                } else {
                    viewer.refreshResults();
                }
            }
        });
        
        if (!viewer.isShowingQueries()) {
            // results
            tb.addRight(new AbstractAction(
                    "",
                    new HiDpiIcon(URLS.createURL("icon:t24/window_right.png"))
            ) {
                {
                    putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QueryViewer.openInEditor"));
                }
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens the query behind the shown result in an editor, if there is one.
                    viewer.getResultQuery().ifPresent(ListSidebar.this::openQuery);
                }
            });
        } else {
            // lists
            if (this.isWorkspaceEditable() && configuration.isListsEnabled()) {
                tb.addLeft(createAction = new AbstractAction(
                    "",
                    new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))
                ) {
                    {
                        putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QuerySidebarPanel.createFilter"));
                        // added later, so we need to manually check the state
                        setEnabled(listsEditable);
                    }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        createQuery(shell);
                    }
                });
                tb.addLeft(copyAction = new AbstractAction(
                    Babel.getInstance().getString("QuerySidebarPanel.copyFilter"),
                    new HiDpiIcon(URLS.createURL("icon:t24/copy.png"))
                ) {
                    {
                        putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QuerySidebarPanel.copyFilter"));
                        // Copy and delete start disabled and are enabled by the selection listener
                        // once a query is selected.
                        setEnabled(false);
                    }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        viewer.getSelectedQuery().ifPresent(ListSidebar.this::copyQuery);
                    }
                });
                tb.addLeft(deleteAction = new AbstractAction(
                    Babel.getInstance().getString("QuerySidebarPanel.removeFilters"),
                    new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))
                ) {
                    {
                        putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QuerySidebarPanel.removeFilters"));
                        setEnabled(false);
                    }
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        removeQueries();
                    }
                });
                // hand the copy and remove actions to the viewer
                viewer.setCopyAction(copyAction);
                viewer.setRemoveAction(deleteAction);
            }
        }
        // These hooks read refreshButton when they run, so after a rebuild they animate the
        // current button.
        viewer.setBeforeLoad(() -> {
            refreshButton.setIcon(loadIcon);
            loadIcon.start(new Component[]{refreshButton});
        });
        viewer.setOnLoadComplete(() -> {
            refreshButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));
            loadIcon.stop();
        });
        tb.revalidate();
        tb.repaint();
    }

    private boolean isWorkspaceEditable()
    {
        // A missing workspace counts as not editable.
        MTWorkspace ws = dataProvider.getSession().getStore().getCurrentWorkspace();
        return ws != null && !ws.isLocked();
    }
    
    // additional setup after the workspace was opened.
    private void initWorkspace() {
        // Each condition is ANDed in turn; with lists disabled the later checks still run but
        // cannot make the result true.
        MTStore store = dataProvider.getSession().getStore();
        // do we have the MANAGE_LISTS privilege?
        listsEditable = configuration.isListsEnabled();
        listsEditable = listsEditable && isWorkspaceEditable();
        // Reads the current user, so a workspace must be open when this runs.
        listsEditable = listsEditable && store.getCurrentUser().hasPrivileges(new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_LISTS});
        listsEditable = listsEditable && !store.getCurrentWorkspace().isLocked();
        // Null until the first list mode toolbar exists; updateToolbar below sets the state on a
        // newly built action.
        if (createAction != null) {
            createAction.setEnabled(listsEditable);
        }
        viewer.setEditable(listsEditable);
        // Must come before loadQueries, which sets the icon on refreshButton and would fail if no
        // toolbar had been built yet.
        updateToolbar();
        // initialize the view
        loadQueries();
        
        // need to react to document source changes...
        documentSources.addServiceListener(this);
    }

    @Override
    public void serviceAdded(DocumentSource service) {
        // Reloads the list and closes every open page showing a non-fixed StoredQuery, leaving
        // fixed ones open; all of it runs on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            loadQueries();
            binder.findAllPages()
                    .stream()
                    .filter(page -> page.getContent() instanceof StoredQuery)
                    .filter(page -> !((StoredQuery) page.getContent()).isFixed())
                    .forEach(page -> {
                        binder.closePage(page, true, null);
                    });
        });
    }

    @Override
    public void serviceRemoved(DocumentSource documentSource) {
        // nothing to do
    }
    
    private void updatePinAction() {
        if (pinAction != null) {
            // Uses the selected query, or in result mode the query behind the result; orElse
            // evaluates its argument even when a selection exists.
            StoredQuery query = viewer.getSelectedQuery()
                    .orElse(
                            viewer.isShowingQueries() ?
                            null :
                            viewer.getResultQuery().orElse(null)
                    );
            // With no query the action shows the pin text and icon and is disabled.
            boolean isPinned = query == null ?
                    false : 
                    pinnedQueries.isPinned(query);
            pinAction.putValue(Action.SHORT_DESCRIPTION,
                    Babel.getInstance().getString(
                            isPinned ?
                            "QueryViewer.unpinQuery" :
                            "QueryViewer.pinQuery"
                    )
            );
            pinAction.putValue(Action.SMALL_ICON,
                    isPinned ?
                    new HiDpiIcon(URLS.createURL("icon:t24/window_sidebar_left_delete.png")) :
                    new HiDpiIcon(URLS.createURL("icon:t24/window_sidebar_left_add.png"))
            );
            pinAction.setEnabled(query != null);
        }
    }
    
    // loads the query list
    private void loadQueries() {
        // With lists disabled nothing is loaded and the viewer keeps whatever it holds.
        if (configuration.isListsEnabled()) {
            // this should clear the data from the widget, we don't wanna be
            // showing stuff that we aren't anymore allowed to see
            viewer.setQueries(new ArrayList<>());

            // A fresh icon per call, so a reload started while another runs animates independently
            // and each worker stops only its own icon.
            UIBarsLoadIcon icon = new UIBarsLoadIcon(new Dimension(24, 24), 4);
            refreshButton.setIcon(icon);
            icon.start(new Component[]{refreshButton});
            new SwingWorker<List<StoredQuery>, Void>() {
                @Override
                protected List<StoredQuery> doInBackground() throws Exception {
                    // The workspace may have closed between execute and this call; an empty list
                    // is returned instead of querying the store.
                    if (workspaceActive)
                        return dataProvider.findQueries().stream()
                                .sorted()
                                .collect(Collectors.toList());
                    LOG.warning("Trying to load queries after the workspace was closed. This worker was probably started before the repo was closed. Will return empty list. (1)");
                    return List.of();
                }

                @Override
                protected void done() {
                    try {
                        // get rethrows any failure of doInBackground as an ExecutionException,
                        // which is logged and leaves the viewer empty.
                        List<StoredQuery> result = get();
                        // Checked again because the workspace may close while the worker runs.
                        if (workspaceActive)
                            viewer.setQueries(result);
                        else LOG.warning("Trying to load queries after the workspace was closed. This worker was probably started before the repo was closed. Will return empty list. (2)");
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        return;
                    } finally {
                        // Runs even after the return in the catch block, so the refresh icon is
                        // always restored.
                        refreshButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));
                        icon.stop();
                    }
                }
            }.execute();
        }
    }

    private void createQuery(Shell shell) {
        new SwingWorker<StoredQuery, Void>() {
            @Override
            protected StoredQuery doInBackground() throws Exception {
                // The new query is created off the event thread and then opened in EDIT mode from
                // done.
                return dataProvider.createQuery();
            }

            @Override
            protected void done() {
                try {
                    openQuery(get(), QueryEditState.Mode.EDIT);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }
    
    private void removeQueries() {
        // The dialog text depends on the selection size and is shown even when nothing is
        // selected.
        List<StoredQuery> toRemove = viewer.getSelectedQueries();
        String title;
        String message;
        if (toRemove.size() > 1) {
            title = Babel.getInstance().getString("QuerySidebar.removeMultipleTitle");
            message = Babel.getInstance().getString("QuerySidebar.removeMultipleMessage");
        } else {
            // With one query titled Report the message becomes the removeSingleMessage text
            // followed by a space and "Report"?; with none it ends in a space and a question mark.
            String listName = toRemove.size() > 0 ? "\"" + toRemove.get(0).getTitle() + "\"" : "";
            title = Babel.getInstance().getString("QuerySidebar.removeSingleTitle");
            message = Babel.getInstance().getString("QuerySidebar.removeSingleMessage") + " " + listName + "?";
        }
        // The confirmation comes first; removal starts only if the user chose remove and the list
        // is not empty.
        if (RemoveDialog.showDialog(shell.getShellFrame(), title, message, false) == RemoveDialog.OPTION_REMOVE &&
            !toRemove.isEmpty())
        {
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Queries are removed one after another; an exception stops the loop and the
                    // remaining queries stay.
                    toRemove.forEach(dataProvider::removeQuery);
                    return null;
                }
                @Override
                protected void done() {
                    try {
                        get();
                        toRemove.forEach(query -> {
                            viewer.removeQuery(query);
                            // Any editor still showing a removed query is closed.
                            Page p = binder.findPageByContent(query);
                            if (p != null) {
                                binder.closePage(p, false, null);
                            }
                        });
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }.execute();
        }
    }    
    
    private void copyQuery(StoredQuery query) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The copy is a new query filled with the source's values, so saving it does not
                // change the original.
                StoredQuery copy = dataProvider.createQuery();
                copy.copyValuesFrom(query);
                // Each current language gets its title suffixed with a space and the copy text, so
                // a title Open becomes Open followed by that text.
                dataProvider.getSession().getStore().getCurrentLanguages().forEach(language -> {
                    copy.setTitle(language, copy.getTitle(language) + " " + Babel.getInstance().getString("QuerySidebarPanel.copy"));
                });
                // No viewer update happens here; the new entry appears through the querySaved
                // listener.
                dataProvider.saveQuery(copy);
                return null;
            }
            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    private AttributeHelper getAttributeHelper() {
        // Requires builderFactory to be a QueryBuilderFactoryImpl; any other implementation makes
        // this cast throw.
        return ((QueryBuilderFactoryImpl) builderFactory).getContext().getAttributeHelper();
    }    
    
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        pnlOuter = new JPanel();
        pnlInner = new JPanel();
        jToolBar1 = new UIToolBar(SwingConstants.HORIZONTAL);
        pnlContent = new JPanel();

        pnlOuter.setLayout(new BorderLayout());

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        pnlContent.setLayout(new BorderLayout());

        GroupLayout pnlInnerLayout = new GroupLayout(pnlInner);
        pnlInner.setLayout(pnlInnerLayout);
        // The toolbar and content share the width, the toolbar aligned to the trailing edge with a
        // 265 pixel preferred width.
        pnlInnerLayout.setHorizontalGroup(
            pnlInnerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE)
            .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        pnlInnerLayout.setVerticalGroup(
            pnlInnerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlInnerLayout.createSequentialGroup()
                .addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE))
        );

        pnlOuter.add(pnlInner, BorderLayout.CENTER);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The outer panel is inset by container gaps on both sides and at the bottom but not at
        // the top.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlOuter, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(pnlOuter, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                .addContainerGap())
        );
    }//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JToolBar jToolBar1;
    private JPanel pnlContent;
    private JPanel pnlInner;
    private JPanel pnlOuter;
    // End of variables declaration//GEN-END:variables
}
