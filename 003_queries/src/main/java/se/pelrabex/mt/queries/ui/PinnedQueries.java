/*
 * Keeps one OSGi Sidebar service registration per pinned stored query, keyed by the query's UUID,
 * and tells ChangeListeners when that set changes. The bulk reload, pinQuery and unpinQuery all
 * read or change the shared regs map only while holding its lock. pinQuery and unpinQuery also
 * persist the change through the data provider. Each sidebar's own unpin callback calls back into
 * unpinQuery. When called on the event dispatch thread, the reload, pin and unpin work runs on a
 * SwingWorker, so listeners may be notified off the UI thread.
 */
package se.pelrabex.mt.queries.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;

public class PinnedQueries {

  /**
   * Holds the ChangeListeners that fireChange notifies after a close, or after a pin or unpin that
   * actually changed the map.
   */
  private final EventListenerList listeners = new EventListenerList();
  private final BundleContext ctx;

  private final QueryDataProvider dataProvider;
  private final RepositoryConfiguration configuration;
  private final Shell shell;
  private final ProviderHelper providerHelper;
  private final AttributeHelper attributes;
  private final ServiceHandler<DocumentSource> documentSources;
  private final Supplier<List<MTQueryActionProvider>> actionProviders;

  /**
   * Maps a query UUID to the sidebar service registered for it; every access synchronizes on the
   * map itself, and isPinned answers from its keys.
   */
  private final Map<String, ServiceRegistration> regs = new HashMap<>();
  private final Consumer<StoredQuery> editQuery;

  private final ContentSelectorFactory selectorFactory;
  
  public PinnedQueries(
      BundleContext ctx,
      QueryDataProvider dataProvider,
      RepositoryConfiguration configuration,
      Shell shell,
      Supplier<List<MTQueryActionProvider>> actionProviders,
      ProviderHelper providerHelper,
      AttributeHelper attributes,
      ServiceHandler<DocumentSource> documentSources,
      ContentSelectorFactory selectorFactory,
      Consumer<StoredQuery> editQuery) {
    super();
    this.ctx = ctx;
    this.dataProvider = dataProvider;
    this.configuration = configuration;
    this.shell = shell;
    this.providerHelper = providerHelper;
    this.attributes = attributes;
    this.documentSources = documentSources;
    this.editQuery = editQuery;
    this.actionProviders = actionProviders;
    this.selectorFactory = selectorFactory;
  }

  public void addChangeListener(ChangeListener l) {
    listeners.add(ChangeListener.class, l);
  }

  public void removeChangeListener(ChangeListener l) {
    listeners.remove(ChangeListener.class, l);
  }

  /**
   * Runs in the background: it first clears every registration, then reads the persisted pinned
   * UUIDs and registers a sidebar for each matching fixed query and each matching stored query. A
   * UUID present in both lists is registered twice, and registerQueryService drops the earlier
   * registration.
   */
  public void registerPinnedQueries() {
    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        closePinnedQueries();

        List<String> pinned = dataProvider.getPinnedQueries();
        if (!pinned.isEmpty()) {
          registerPinnedQueries(
              pinned, dataProvider.createCommonFixedQueries(providerHelper, true));
        }

        if (!pinned.isEmpty()) {
          registerPinnedQueries(pinned, dataProvider.findQueries());
        }

        return null;
      }
    }.execute();
  }

  /**
   * Registers the document query's sidebar directly, without consulting or updating the persisted
   * pinned list.
   */
  public void registerPinnedDocumentQuery() {
    registerQueryService(dataProvider.createDocumentQuery());
  }

  public void closePinnedQueries() {
    synchronized (regs) {
      if (!regs.isEmpty()) {
        // Iterating over a copy of the key set lets entries be removed from the map during the
        // loop; each removed registration is unregistered.
        new HashSet<>(regs.keySet()).forEach(id -> regs.remove(id).unregister());
      }
    }
    // Listeners are notified even when the map was already empty.
    fireChange();
  }

  public boolean isUnpinnable(StoredQuery query) {
    return dataProvider.isUnpinnable(query);
  }

  /**
   * Answers from the in-memory registrations, not from the persisted pin list.
   */
  public boolean isPinned(StoredQuery query) {
    synchronized (regs) {
      return regs.containsKey(query.getUUID());
    }
  }

  public void pinQuery(StoredQuery query) {
    Runnable r =
        () -> {

          boolean added = false;
          synchronized (regs) {
            // Checking and registering inside one lock means two concurrent pins of the same UUID
            // register only one sidebar, and only the caller that added it persists and notifies.
            if (!regs.containsKey(query.getUUID())) {
              registerQueryService(query);
              added = true;
            }
          }
          if (added) {
            dataProvider.pinQuery(query);
            fireChange();
          }
        };

    // On the event dispatch thread the work moves to a SwingWorker so service registration and the
    // data-provider write happen off the UI thread; other threads run it inline.
    if (SwingUtilities.isEventDispatchThread()) {
      new SwingWorker<Void, Void>() {
        @Override
        protected Void doInBackground() throws Exception {
          r.run();
          return null;
        }
      }.execute();
    } else {
      r.run();
    }
  }

  public void unpinQuery(StoredQuery query) {
    Runnable r =
        () -> {
          ServiceRegistration reg;
          synchronized (regs) {
            // Removing under the lock means only one concurrent caller gets a non-null
            // registration, so unregister and persistence happen once.
            reg = regs.remove(query.getUUID());
          }
          if (reg != null) {
            reg.unregister();
            dataProvider.unpinQuery(query);
            fireChange();
          }
        };

    if (SwingUtilities.isEventDispatchThread()) {
      new SwingWorker<Void, Void>() {
        @Override
        protected Void doInBackground() throws Exception {
          r.run();
          return null;
        }
      }.execute();
    } else {
      r.run();
    }
  }

  private void fireChange() {
    ChangeEvent evt = new ChangeEvent(this);
    // Listeners run on whichever thread made the change, which is a SwingWorker thread for pins
    // and unpins started from the UI.
    for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
      l.stateChanged(evt);
    }
  }

  private void registerPinnedQueries(List<String> pinned, List<StoredQuery> queries) {
    // Keeps only queries whose UUID is in the pinned list; contains is a linear scan for each
    // query.
    queries.stream().filter(q -> pinned.contains(q.getUUID())).forEach(this::registerQueryService);
  }

  private void registerQueryService(StoredQuery query) {
    QuerySidebar sidebar =
        new QuerySidebar(
            query,
            dataProvider,
            configuration,
            shell,
            providerHelper,
            actionProviders,
            attributes,
            documentSources,
            selectorFactory,
            () -> unpinQuery(query),
            editQuery);

    // Registered under the Sidebar interface name with no service properties.
    ServiceRegistration reg = ctx.registerService(Sidebar.class.getName(), sidebar, null);
    ServiceRegistration old;
    synchronized (regs) {
      old = regs.put(query.getUUID(), reg);
    }
    // If the UUID already had a registration, the old sidebar is unregistered after the lock is
    // released, leaving only the new one.
    if (old != null) {
      old.unregister();
    }
  }
}
