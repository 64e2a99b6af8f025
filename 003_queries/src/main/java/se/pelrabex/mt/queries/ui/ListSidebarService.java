package se.pelrabex.mt.queries.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The OSGi service that implements the Lists sidebar panel.
 *
 */
public class ListSidebarService implements Sidebar {

    /**
     * The main UI binder, obtained from the OSGi container
     */
    private final AtomicReference<Binder> binder = 
            new AtomicReference<>();

    /**
     * The search provider, obtained from the OSGi container
     */
    private final AtomicReference<QueryDataProvider> dataProvider
            = new AtomicReference<>();

    /**
     * The factory that produces all query builders, obtained from the OSGi
     * container
     */
    private final AtomicReference<QueryBuilderFactoryImpl> builderFactory 
            = new AtomicReference<>();
    private ListSidebar panel;
    /**
     * The export service, obtained from the OSGi container
     */
    private final AtomicReference<MTExportService> exportService 
            = new AtomicReference<>();
    private final AtomicReference<BrowserSidebarService> browserService =
            new AtomicReference<>();
    private final List<MTQueryActionProvider> actionProviders
            = new CopyOnWriteArrayList<>();
    private final ServiceHandler<DocumentSource> documentSources
            = new ServiceHandler<>();
    private final AtomicReference<DocumentCacheControl> documentCacheControl
            = new AtomicReference<>();

    /**
     * OSGi component activation method. It makes sure that open queries on
     * plugin data are reset (if attached) or closed when no data presenter
     * remains for their provider
     *
     * @param ctx
     */
    protected void activate(ComponentContext ctx) {
        // The listener reads binder and the context on every change, so binder and builder factory
        // must both be set before activation and stay set while it runs.
        context().getProviderHelper().addChangeListener(evt -> {
            for (Page page : binder.get().findAllPages()) {
                if (page instanceof QueryEditor) {
                    QueryEditor queryEditor = (QueryEditor) page;
                    MTQuery query = queryEditor.getBuilder().getQuery();
                    // Only queries that yield plugin data depend on a provider's data presenter;
                    // editors for other result types are never touched here.
                    Class type = MTPluginData.class;
                    if (query.getResultTypes().contains(type)
                            && !context().getProviderHelper().getDataPresenter(
                            query.getState().getProvider()).isPresent()) {
                        // An attached page is kept and reset to the default query; a detached page
                        // is closed instead.
                        if (binder.get().isAttached(page)) {
                            ((QueryBuilderImpl) queryEditor.getBuilder())
                                .setDefaultQuery();
                        } else {
                            binder.get().closePage(page, false, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * OSGi component deactivation method. It makes sure that all activated
     * pages are closed
     *
     * @param ctx
     */
    protected void deactivate(ComponentContext ctx) {
        // Only pages whose content is a StoredQuery are closed; other pages held by the binder
        // stay open.
        for (Page page : binder.get().findAllPages()) {
            if (page.getContent() instanceof StoredQuery) {
                binder.get().closePage(page, false, null);
            }
        }
        // The panel exists only after getContent built it, so null means there is no UI to
        // dispose.
        if (panel != null) {
            panel.dispose();
        }
    }

    /**
     * Notified when a {@link DocumentSource} is registered.
     *
     * @param source
     */
    protected void addDocumentSource(DocumentSource source) {
        documentSources.add(source);
    }

    /**
     * Notified when a {@link DocumentSource} is deregistered.
     *
     * @param source
     */
    protected void removeDocumentSource(DocumentSource source) {
        documentSources.remove(source);
    }

    /**
     * Called when the OSGi container registers an export service
     *
     * @param exportService
     */
    protected void setExportService(MTExportService exportService) {
        this.exportService.set(exportService);
    }

    /**
     * Called when the OSGi container registers a query builder factory
     *
     * @param builderFactory
     */
    protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
        // Any factory that is not a QueryBuilderFactoryImpl fails here with a ClassCastException;
        // context() depends on this implementation for getContext().
        this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
    }

    /**
     * Called when the OSGi container registers a UI binder
     *
     * @param binder
     */
    protected void setBinder(Binder binder) {
        this.binder.set(binder);
    }

    /**
     * Called when the OSGi container registers a query data provider
     *
     * @param dataProvider
     */
    protected void setDataProvider(QueryDataProvider dataProvider) {
        this.dataProvider.set(dataProvider);
    }

    protected void setBrowserService(BrowserSidebarService browserService) {
        this.browserService.set(browserService);
    }

    /**
     * Synchronized together with removeActionProvider and getActionProviders, so a snapshot is
     * never taken halfway through a change.
     */
    protected synchronized void addActionProvider(MTQueryActionProvider provider) {
        actionProviders.add(provider);
    }

    protected synchronized void removeActionProvider(MTQueryActionProvider provider) {
        actionProviders.remove(provider);
    }
    
    protected void setDocumentCacheControl(DocumentCacheControl documentCacheControl) {
        this.documentCacheControl.set(documentCacheControl);
    }

    @Override
    public String getID() {
        return "se.pelrabex.query.lists";
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ListSidebar.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/list.png"));
    }

    @Override
    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/list.png"));
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/list.png"));
    }

    /**
     * @return The content of this panel
     */
    @Override
    public JComponent getContent() {
        // Built once, on the event dispatch thread; every later call returns the same panel. The
        // browser service must be set, since its pinned queries are read here. If construction
        // fails or the wait is interrupted, a warning is logged, the failure is passed on, and the
        // next call tries again.
        if (panel == null) {
            EventThread.invokeAndWait(() -> panel = new ListSidebar(context().getShell(),
                    dataProvider.get(),
                    builderFactory.get(), binder.get(), 
                    this::getActionProviders, exportService.get(), 
                    documentSources,
                    context().getProviderHelper(), 
                    context().getContentSelector(), context().getConfiguration(),
                            browserService.get().getPinnedQueries(), 
                            documentCacheControl.get()));
        }
        return panel;
    }

    @Override
    public SidebarSettings getSettings() {
        return null;
    }

    @Override
    public void dispose() {
        // ignore
    }

    /**
     * Receives focus events
     */
    @Override
    public void focusLost() {
        if (panel != null) {
            panel.focusLost();
        }
    }

    /**
     * Called by the UI binder to open a query
     *
     * @param mtQuery the query to select and display
     * @param context the name of the edit mode to open the query in; if null
     * or unknown, the query is opened in its default mode
     */
    @Override
    public void openQuery(MTQuery mtQuery, String context) {
        // A plain MTQuery is wrapped in a new StoredQuery from the data provider so both entry
        // points share one path.
        StoredQuery query = dataProvider.get().createQuery();
        query.setQuery(mtQuery);
        openStoredQuery(query, context);
    }

    /**
     * Called by the UI binder to open a query
     *
     * @param query the query to select and display
     * @param context the name of the edit mode to open the query in; if null
     * or unknown, the query is opened in its default mode
     */
    public void openStoredQuery(StoredQuery query, String context) {
        // Requests made before the panel exists are dropped without notice.
        if (panel != null) {
            if (context == null) {
                panel.openQuery(query);
            } else {
                // valueOf throws for a name that is not a Mode, which falls back to the default
                // mode; any other exception from opening in that mode falls back the same way.
                try {
                    panel.openQuery(query, QueryEditState.Mode.valueOf(context));
                } catch (Exception ex) {
                    panel.openQuery(query);
                }
            }
        }
    }

    /**
     * Hands out a copy, so the panel sees the providers current at each call but cannot change
     * this list.
     */
    private synchronized List<MTQueryActionProvider> getActionProviders() {
        return new ArrayList<>(actionProviders);
    }

    /**
     * Throws NullPointerException until the builder factory has been set.
     */
    private Context context() {
        return builderFactory.get().getContext();
    }
}
