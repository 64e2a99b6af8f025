/*
 * Publishes the query browser as a Sidebar component whose dependencies arrive through OSGi
 * Declarative Services bind methods and are held in atomic references or thread-safe collections.
 * The BrowserSidebar panel is created lazily on the first getContent call, from those references
 * and the builder factory's Context. activate registers a binder listener that keeps each
 * QueryEditor's active flag in step with the selected page. deactivate disposes the panel, closes
 * pinned queries and removes that listener. Added or removed action providers are pushed to open
 * query editors on the Swing event thread.
 */
package se.pelrabex.mt.queries.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class BrowserSidebarService implements Sidebar {
    
    /**
     * Atomic references let the bind methods and later reads from the UI thread see each other's
     * writes without locking.
     */
    private final AtomicReference<Binder> binder = new AtomicReference<>();
    private final AtomicReference<QueryDataProvider> queryDataProvider = new AtomicReference<>();
    private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();
    /**
     * Null until getContent first runs; focusLost and deactivate check for that.
     */
    private BrowserSidebar panel;
    private final AtomicReference<MTExportService> exportService = new AtomicReference<>();
    /**
     * Copy-on-write, so the snapshot in getActionProviders can iterate while providers are being
     * added or removed.
     */
    private final List<MTQueryActionProvider> actionProviders = 
            new CopyOnWriteArrayList<>();
    private final ServiceHandler<DocumentSource> documentSources = new ServiceHandler<>();
    private final AtomicReference<DocumentCacheControl> documentCacheControl = new AtomicReference<>();
    private PinnedQueries pinnedQueries;
    private BinderListener binderListener;
    
    protected void activate(ComponentContext ctx) {
        // Relies on setBinder having run before activate. On each page selection, every
        // QueryEditor is marked active only if it is the selected page; with three editors open,
        // exactly the selected one gets true.
        binder.get().addBinderListener(binderListener = new BinderAdapter() {

            @Override
            public void pageSelected(BinderEvent evt) {
                for (Page page : binder.get().findAllPages()) {
                    if (page instanceof QueryEditor) {
                        ((QueryEditor)page).setActive(page == binder.get().getSelectedPage());
                    }
                }
            }
            
        });
    }

    protected void deactivate(ComponentContext ctx) {
        // The panel is never built if getContent was not called.
        if (panel != null) {
            panel.dispose();
        }
        pinnedQueries.closePinnedQueries();
        binder.get().removeBinderListener(binderListener);
    }

    protected void setBinder(Binder binder) {
        this.binder.set(binder);
    }

    protected void setQueryDataProvider(QueryDataProvider dataProvider) {
        queryDataProvider.set(dataProvider);
    }

    protected void setQueryBuilderFactory(QueryBuilderFactory builderFactory) {
        // Stored as the implementation type, whose getContext supplies the shell and helpers that
        // getContent uses.
        this.builderFactory.set((QueryBuilderFactoryImpl)builderFactory);
    }

    // this method is called via OSGi Declarative Services, so synchronization is needed here
    protected synchronized void addActionProvider(MTQueryActionProvider provider) {
        actionProviders.add(provider);
        updateActions();
    }

    // this method is called via OSGi Declarative Services, so synchronization is needed here
    protected synchronized void removeActionProvider(MTQueryActionProvider provider) {
        actionProviders.remove(provider);
        updateActions();
    }

    protected void setDocumentCacheControl(DocumentCacheControl documentCacheControl) {
        this.documentCacheControl.set(documentCacheControl);
    }

    protected void setExportService(MTExportService exportService) {
        this.exportService.set(exportService);
    }

    protected void addDocumentSource(DocumentSource source) {
        documentSources.add(source);
    }

    protected void removeDocumentSource(DocumentSource source) {
        documentSources.remove(source);
    }

    protected void setPinnedQueriesService(PinnedQueriesService pinnedQueriesService) {
        // Only the PinnedQueries instance is kept, not the service itself.
        this.pinnedQueries = pinnedQueriesService.getPinnedQueries();
    }

    public PinnedQueries getPinnedQueries() {
        return pinnedQueries;
    }

    @Override
    public String getID() {
        return "se.pelrabex.query.browser";
    }
    
    @Override
    public String getTitle() {
        return Babel.getInstance().getString("QuerySidebar.title"); 
    }
    
    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/binocular.png"));        
    }
    
    @Override
    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/binocular.png"));                
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/binocular.png"));        
    }

    @Override
    public JComponent getContent() {
        if (panel == null) {
            // Action providers are passed as a supplier that returns a fresh snapshot on each
            // call, so the panel also sees providers bound after it was built.
            EventThread.invokeAndWait(() -> {
                panel = new BrowserSidebar(
                    builderFactory.get().getContext().getShell(),
                    queryDataProvider.get(), 
                    builderFactory.get(), 
                    binder.get(),
                    () -> getActionProviders(),
                    exportService.get(),
                    context().getProviderHelper(),
                    context().getAttributeHelper(),
                    documentSources,
                    context().getContentSelector(),
                    context().getConfiguration(),
                    pinnedQueries,
                    documentCacheControl.get());
            });
        }
        return panel;
    }

    @Override
    public SidebarSettings getSettings() {
        return null; // We will use default settings
    }


    @Override
    public void dispose() {
    }

    @Override
    public void focusLost() {
        if (panel != null) {
            panel.focusLost();
        }
    }

    void editQuery(StoredQuery query) {
        // Delegates to the panel built by getContent.
        panel.editQuery(query);
    }

    /**
     * Synchronized like the bind methods, and returns a copy, so callers get a stable list that
     * later bind or unbind calls do not change.
     */
    private synchronized List<MTQueryActionProvider> getActionProviders() {
        return new ArrayList<>(actionProviders);
    }

    private void updateActions() {
        // Runs on the Swing event thread. Every binder page whose content is a StoredQuery has its
        // component cast to QueryEditor and its actions updated, so editors that are already open
        // learn of the changed provider list.
        SwingUtilities.invokeLater(() -> {
            binder.get().findAllPages().stream().filter(
                p -> p.getContent() instanceof StoredQuery).
                     map(p -> (QueryEditor)p.getComponent()).forEach(editor -> {
                     editor.updateActions();
                     });
        });
    }

    private Context context() {
        return builderFactory.get().getContext();
    }
}
