/*
 * Builds the query browser sidebar: a panel that holds a QueryViewer of common fixed queries under
 * a breadcrumb, plus a single search editor tab opened in the binder. The store's repository state
 * drives setup. When a workspace is open, either at construction or later through workspaceOpened,
 * initWorkspace works out whether lists are editable, registers pinned queries and loads the
 * search query on a SwingWorker, then lists the queries and attaches the search tab. Closing the
 * repository saves the search query and empties the viewer. editQuery is handed to the viewer as a
 * callback; it sends fixed queries to the search tab and gives every other query its own editor
 * page.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class BrowserSidebar extends JPanel {

    private final static Logger LOG = Logger.getLogger(BrowserSidebar.class.getName());
    private final Shell shell;
    private final QueryDataProvider dataProvider;
    private final Binder binder;
    private final QueryBuilderFactory builderFactory;
    private final MTExportService exportService;
    /**
     * Kept so dispose can unregister the same listener instance from the store.
     */
    private final MTRepositoryStateListener repositoryStateListener;
    /**
     * A supplier rather than a list, so each consumer reads the provider list at the moment it
     * calls get.
     */
    private final Supplier<List<MTQueryActionProvider>> actionProviders;
    private final ProviderHelper providerHelper;
    private final RepositoryConfiguration configuration;
    private final QueryViewer viewer;
    private final PinnedQueries pinnedQueries;
    private final ServiceHandler<DocumentSource> documentSources;
    private final DocumentCacheControl documentCacheControl;
    /**
     * Recomputed on every initWorkspace and copied into each new QueryEditState, so editors
     * created before a recompute keep the value they were given.
     */
    private boolean listsEditable;
    /**
     * True from workspaceOpened, or from finding an open workspace at construction, until
     * repositoryClosing; it gates the reload on provider-helper changes.
     */
    private boolean workspaceActive;
    /**
     * The one search tab; replaced each time initWorkspace loads a search query, and reused for
     * every fixed query opened through editQuery.
     */
    private QueryEditor searchEditor;
    private JPanel pnlContent;

    public BrowserSidebar(Shell shell,
                          QueryDataProvider dataProvider,
                          QueryBuilderFactory builderFactory,
                          Binder binder,
                          Supplier<List<MTQueryActionProvider>> actionProviders,
                          MTExportService exportService,
                          ProviderHelper providerHelper,
                          AttributeHelper attributes,
                          ServiceHandler<DocumentSource> documentSources,
                          ContentSelectorFactory selectorFactory,
                          RepositoryConfiguration configuration,
                          PinnedQueries pinnedQueries,
                          DocumentCacheControl documentCacheControl) {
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
        // Must run before the viewer is added, because it creates pnlContent.
        initComponents();
        // The viewer starts with an empty list and gets its queries from loadQueries once a
        // workspace is active; editQuery is passed as a method reference so the viewer can call
        // back into this panel.
        viewer = new QueryViewer(new ArrayList<>(),
                                 false,
                                 dataProvider.getSession().getStore(),
                                 configuration,
                                 shell, 
                                 providerHelper,
                                 actionProviders,
                                 attributes,
                                 documentSources,
                                 selectorFactory,  
                                 this::editQuery,
                                 true,
                                 pinnedQueries,
                                 false
        );
        pnlContent.add(viewer);

        // The breadcrumb goes to BorderLayout.NORTH; the viewer was added without a constraint,
        // which BorderLayout places in CENTER.
        pnlContent.add(new QueryBreadcrumb(viewer, 
                                           Babel.getInstance().getString("QuerySidebar.title")), 
                                           BorderLayout.NORTH);
        // The listener is assigned to the field inside the same expression, so dispose can later
        // remove exactly this instance.
        dataProvider.getSession().getStore().addRepositoryStateListener(repositoryStateListener = new MTRepositoryStateListener() {

            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // We wait with loading queries until we have a workspace open
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                // Set before initWorkspace, so provider-helper changes that arrive while loading
                // already trigger reloads.
                workspaceActive = true;
                initWorkspace();
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                workspaceActive = false;
                // Exists only if a search query was loaded earlier; its query is refreshed before
                // the content is read and handed to the data provider for saving.
                if (searchEditor != null) {
                    searchEditor.updateQuery();
                    dataProvider.saveSearchQuery(searchEditor.getContent());
                }
                // Clearing the viewer is queued on the Swing event thread rather than done inline.
                SwingUtilities.invokeLater(() -> viewer.setQueries(new ArrayList<>()));
            }
        });
        
        // Any change from the provider helper rebuilds the viewer's list, but only while a
        // workspace is active; once repositoryClosing has run, such changes are ignored.
        providerHelper.addChangeListener(evt -> {
            if (workspaceActive) {
                loadQueries();
            }
        });

        // Covers the case where a workspace was already open before the listener above was
        // registered.
        if (dataProvider.getSession().getStore().getCurrentWorkspace() != null) {
            workspaceActive = true;
            initWorkspace();
        }
    }


    public void focusLost() {
        viewer.focusLost();
    }

    /**
     * Returns false when there is no workspace, so callers need no separate null check.
     */
    private boolean isWorkspaceEditable() {
        MTWorkspace ws = dataProvider.getSession().getStore().getCurrentWorkspace();
        return ws != null && !ws.isLocked();
    }

    private void initWorkspace() {
        MTStore store = dataProvider.getSession().getStore();
        // Editability is the AND of four terms: lists enabled in the configuration, an editable
        // workspace, the MANAGE_LISTS privilege, and the lock check again. For example, lists
        // enabled and an unlocked workspace but no privilege gives false. Because &&
        // short-circuits, the user and the workspace are only read after isWorkspaceEditable has
        // returned true.
        listsEditable = configuration.isListsEnabled();
        listsEditable = listsEditable && isWorkspaceEditable();
        listsEditable = listsEditable
                && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS);
        listsEditable = listsEditable && !store.getCurrentWorkspace().isLocked();

        if (store.getCurrentWorkspace() != null) {
            // Pinned queries are registered before the search query loads in the background.
            pinnedQueries.registerPinnedQueries();
            new SwingWorker<StoredQuery, Void>() {

                @Override
                protected StoredQuery doInBackground() throws Exception {
                    // Runs off the Swing thread, so getQuery finishes here before done touches the
                    // editor. Any exception is logged and becomes null, so a failed load skips the
                    // search tab but the query list still loads.
                    try {
                        StoredQuery searchQuery = dataProvider.createSearchQuery();
                        searchQuery.getQuery(); // Make sure query is loaded before we continue
                        return searchQuery;
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Tried to load query when opening browser sidebar but failed", ex);
                        return null;
                    }
                }

                @Override
                protected void done() {
                    try {
                        // done runs on the Swing event thread; the viewer list is refreshed first,
                        // whether or not a search query was obtained.
                        loadQueries();

                        StoredQuery searchQuery = get();

                        if (searchQuery != null) {
                            if (searchEditor != null) {
                                // A search tab left from an earlier initWorkspace is closed before
                                // its replacement is built, so only one stays attached.
                                binder.closePage(searchEditor, false, () -> { });
                            }

                            // The search tab opens in VIEW_AND_EDIT mode, while other query pages
                            // opened by editQuery use VIEW.
                            QueryEditState editState = new QueryEditState(listsEditable,
                                                                          true,
                                                                          true,
                                                                          QueryEditState.Mode.VIEW_AND_EDIT);

                            searchEditor = new QueryEditor(editState,
                                                           shell,
                                                           searchQuery,
                                                           dataProvider,
                                                           builderFactory,
                                                           actionProviders,
                                                           exportService,
                                                           providerHelper,
                                                           configuration,
                                                           documentSources,
                                                           documentCacheControl);
                            searchEditor.setIcon(new HiDpiIcon(URLS.createURL("icon:o24/binocular.png")));
                            searchEditor.setTag("search-tab");
                            Page selected = binder.getSelectedPage();
                            binder.openAttachedPage(searchEditor, 1);

                            // Reselect the previously selected page in case opening the search tab selected it
                            if (selected != null) {
                                binder.openPage(selected);
                            }
                        }
                    } catch (ExecutionException | InterruptedException ex) {
                        // Reached only by interruption or by a throwable that the catch in
                        // doInBackground does not handle; it is rethrown unchecked because done
                        // cannot declare checked exceptions.
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Removes the store listener registered in the constructor, so later repository events no
     * longer reach this panel.
     */
    public void dispose() {
        viewer.dispose();
        dataProvider.getSession().getStore().removeRepositoryStateListener(repositoryStateListener);

    }

    /**
     * Rebuilds the viewer's whole list from the data provider on each call; it is called from done
     * on the Swing thread and from the provider-helper listener.
     */
    void loadQueries() {
        List<StoredQuery> all = dataProvider.createCommonFixedQueries(providerHelper, true);

        viewer.setQueries(all);
    }

    /**
     * Fixed queries share the single search tab: the query is swapped into it and the tab is
     * brought forward, and nothing happens if no search tab exists yet. Every other query gets one
     * page, found by its content, so a second request reopens that page instead of opening a
     * duplicate.
     */
    void editQuery(StoredQuery query) {
        if (query.isFixed()) {
            if (searchEditor != null) {
                searchEditor.setQuery(query);
                binder.openAttachedPage(searchEditor);
            }
        } else {
            Page page = binder.findPageByContent(query);

            if (page == null) {
                // New pages capture the current listsEditable value and open in VIEW mode.
                QueryEditState editState = new QueryEditState(listsEditable,
                                                              true,
                                                              true,
                                                              QueryEditState.Mode.VIEW);
                binder.openPage(new QueryEditor(editState,
                                                shell,
                                                query,
                                                dataProvider,
                                                builderFactory,
                                                actionProviders,
                                                exportService,
                                                providerHelper,
                                                configuration,
                                                documentSources,
                                                documentCacheControl));
            } else {
                binder.openPage(page);
            }
            
        }
    }

    /**
     * pnlContent fills the sidebar with container gaps on every side; its preferred size is 105 by
     * 167, and it can stretch up to Short.MAX_VALUE in both directions.
     */
    private void initComponents() {
        pnlContent = new JPanel();

        pnlContent.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(this);

        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE)
                .addContainerGap())
        );
    }
}
