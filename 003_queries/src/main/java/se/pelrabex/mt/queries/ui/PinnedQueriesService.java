/*
 * Component with activate and deactivate hooks that builds a PinnedQueries from injected services
 * and tears its registrations down again. The data provider, binder and builder factory arrive
 * through setters into atomic references. Action providers and document sources are added and
 * removed through paired methods. activate reads the data provider and the builder factory's
 * Context, so both must be bound first. Adding or removing an action provider refreshes the
 * actions of every open query editor on the event dispatch thread.
 */
package se.pelrabex.mt.queries.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;

public class PinnedQueriesService {

  /**
   * A copy-on-write list, so updates never disturb an iteration in progress; getActionProviders
   * hands callers a separate copy.
   */
  private final List<MTQueryActionProvider> actionProviders = new CopyOnWriteArrayList<>();

  /**
   * Atomic references publish injected services set on one thread to reads made later from
   * activate or the event dispatch thread.
   */
  private final AtomicReference<Binder> binder = new AtomicReference<>();
  private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();
  private final AtomicReference<QueryDataProvider> dataProvider = new AtomicReference<>();
  private final ServiceHandler<DocumentSource> documentSources = new ServiceHandler<>();

  private PinnedQueries pinnedQueries;
  private BrowserSidebarService browserService;

  /**
   * If dataProvider or builderFactory is still unset, get() yields null and activate fails. Only
   * the document query is registered here; stored pinned queries are not reloaded.
   */
  protected void activate(ComponentContext ctx) {
    pinnedQueries =
        new PinnedQueries(
            ctx.getBundleContext(),
            dataProvider.get(),
            context().getConfiguration(),
            context().getShell(),
            this::getActionProviders,
            context().getProviderHelper(),
            context().getAttributeHelper(),
            documentSources,
            context().getContentSelector(),
            this::editQuery);

    pinnedQueries.registerPinnedDocumentQuery();
  }

  protected void deactivate(ComponentContext ctx) {
    // Unregisters every sidebar and notifies listeners.
    pinnedQueries.closePinnedQueries();
  }

  protected void setBinder(Binder binder) {
    this.binder.set(binder);
  }

  protected void setDataProvider(QueryDataProvider dataProvider) {
    this.dataProvider.set(dataProvider);
  }

  protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
    // Any factory other than QueryBuilderFactoryImpl fails this cast with ClassCastException.
    this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
  }

  /**
   * Synchronized with removeActionProvider and getActionProviders, so a snapshot never sees half
   * of an add-and-refresh.
   */
  protected synchronized void addActionProvider(MTQueryActionProvider provider) {
    actionProviders.add(provider);
    updateActions();
  }

  protected synchronized void removeActionProvider(MTQueryActionProvider provider) {
    actionProviders.remove(provider);
    updateActions();
  }

  protected void addDocumentSource(DocumentSource source) {
    documentSources.add(source);
  }

  protected void removeDocumentSource(DocumentSource source) {
    documentSources.remove(source);
  }

  protected void setBrowserService(BrowserSidebarService browserService) {
    this.browserService = browserService;
  }

  public PinnedQueries getPinnedQueries() {
    return pinnedQueries;
  }

  /**
   * Passed to PinnedQueries as the edit callback; fails with an exception when no browser service
   * is bound.
   */
  private void editQuery(StoredQuery query) {
    if (browserService != null) {
      browserService.editQuery(query);
    } else {
      throw new RuntimeException(
          "Browser service is null, editQuery should never be called without BrowserService");
    }
  }

  /**
   * Supplies PinnedQueries with a new list on each call, so its callers never change the live set.
   */
  private synchronized List<MTQueryActionProvider> getActionProviders() {
    return new ArrayList<>(actionProviders);
  }

  /**
   * Deferred to the event dispatch thread. Every page whose content is a StoredQuery is cast to
   * QueryEditor, and binder must be set by the time this runs.
   */
  private void updateActions() {
    SwingUtilities.invokeLater(
        () ->
            binder.get().findAllPages().stream()
                .filter(p -> p.getContent() instanceof StoredQuery)
                .map(p -> (QueryEditor) p.getComponent())
                .forEach(editor -> editor.updateActions()));
  }

  private Context context() {
    // Resolved on each call from the builder factory.
    return builderFactory.get().getContext();
  }
}
