/*
 * Acts as the central store component: it holds the active data source connection and the
 * repository, workspace, user, group and languages derived from it, creates the sub-stores on
 * demand, collects the extension services bound to it, and sends change events out to registered
 * listeners. setDataSourceConnection recomputes the repository and workspace first, then the user
 * and group, then the languages, because each later step reads the repository chosen by the first,
 * and it swaps the server message service when the server changes. Edits are not saved at once:
 * queueEdit puts them on a list that the inner EditService merges and saves on one background
 * thread every two seconds, and a consumer thread rethrows failures on the Swing event thread.
 * activate and deactivate register and withdraw the OSGi services and restart the edit service,
 * and repositoryClosing saves pending edits before it clears the repository state.
 */
package se.pelrabex.mt.store;

import java.awt.Graphics2D;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentStore;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTNotificationStore;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.event.DocumentChangeEvent;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTDocumentListener;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.MTSubscriberListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.MTVariableListener;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.bridge.StoreRestBridge;
import se.pelrabex.mt.store.connection.CometService;
import se.pelrabex.mt.store.connection.RepositoryConnection;
import se.pelrabex.mt.store.connection.ServerDataSourceConnection;
import se.pelrabex.mt.store.connection.ServerRepositoryConnection;
import se.pelrabex.mt.store.event.RemoteEventHandler;
import se.pelrabex.mt.store.types.UnknownEdgeType;
import se.pelrabex.mt.store.types.UnknownModelType;
import se.pelrabex.mt.store.types.UnknownSymbolType;

/*
 * Main catch all class for all MT store information.
 */
public class MTStoreImpl extends AbstractMTImpl implements MTStore {
    /**
     * Created once in the constructor and registered again on every activate, so the same bridge
     * instance survives deactivate and reactivate cycles.
     */
    private final StoreRestBridge restBridge;
    private Activation activation;
    private ApplicationSettings applicationSettings;
    private RepositoryConfiguration configuration;
    private ConfigurationHandler configurationHandler;
    private BundleContext bundleContext;
    /**
     * Holds the listeners of every listener type in one Swing EventListenerList keyed by class;
     * getListeners copies the matching entries, so each fire method walks a snapshot that
     * concurrent add and remove calls cannot change.
     */
    private final EventListenerList listeners = new EventListenerList();
    private final RouterLookup routerLookup = new RouterLookup();
    /**
     * Replaced by a fresh instance on deactivate and on repositoryClosing, so other code must
     * always go through this field and never keep its own reference to an EditService.
     */
    private EditService editService;
    private MTModelStoreImpl modelStore;
    private MTUserStore userStore;
    private MTDocumentStoreImpl documentStore;
    private MTSymbolStoreImpl symbolStore;
    private MTNotificationStoreImpl notificationStore;
    /**
     * The current user, group, repository, workspace and language fields are recomputed by
     * setDataSourceConnection and read through synchronized getters; repositoryClosing clears all
     * of them except the user.
     */
    private MTUser currentUser;
    private MTGroup currentGroup;
    private MTRepository currentRepository;
    private MTWorkspace currentWorkspace;
    private MTLanguage currentLanguage;
    /**
     * Null after repositoryClosing and before the first connection; getCurrentLanguages hides that
     * by returning an empty list, while the language change methods below work on this list
     * directly.
     */
    private List<MTLanguage> currentLanguages;
    /**
     * Stores the service names of bound document services, not the services themselves;
     * addDocumentService keeps each name at most once.
     */
    private final Collection<String> extensionDocumentProviders = new ArrayList<>();
    private final Collection<MTDataProvider> dataProviders = new ArrayList<>();
    private final Collection<MTQueryProvider> queryProviders = new ArrayList<>();
    private final Collection<ModelExtension> modelExtensions = new ArrayList<>();
    private final Collection<DrawableFactory> drawableFactories = new ArrayList<>();
    private final Collection<MTAttributeFilterType> attributeFilters = new ArrayList<>();
    /**
     * Only one renderer is kept: the most recently bound renderer service replaces it, and
     * removing any renderer service clears it.
     */
    private DrawableRenderer<Graphics2D> drawableRenderer;
    private MTMerger merger;
    private MTConnection dataSourceConnection;
    private CometService cometService;
    /**
     * Non-null only while a message service is registered; registerMessageService sets it and
     * unregisterMessageService uses it as the sign that there is something to tear down.
     */
    private ServiceRegistration cometServiceReg;
    private RemoteEventHandler remoteEventHandler;
    /**
     * The URL handler, data type and REST bridge registrations are made in activate and withdrawn
     * in deactivate; they are null before the first activate.
     */
    private ServiceRegistration urlHandlerReg;
    private ServiceRegistration restBridgeReg;
    private ServiceRegistration dataTypeReg;
    /**
     * Guards the message service fields so that registering and unregistering, which
     * setDataSourceConnection, activate and deactivate all trigger, do not interleave.
     */
    private final Object messageLock = new Object();
    /**
     * Set through setSignIn; this class only stores the identity and the ticket server and hands
     * them back through the getters.
     */
    private UserIdentity userIdentity;
    private se.pelrabex.extensions.auth.Server ticketServer;

    public MTStoreImpl() {
        super(null);
        restBridge = new StoreRestBridge(this);
        // The edit service starts here, so edits can be queued and saved even before activate
        // runs; activate starts it again only when deactivate has replaced it with an unstarted
        // one.
        editService = new EditService();
        editService.start();
    }

    public StoreRestBridge getRestBridge() {
        return restBridge;
    }

    public MTConnection getConnection() {
        return dataSourceConnection;
    }

    public MTRepositoryConnection getRepositoryConnection() {
        // Returns null when there is no connection or the connection is of another kind, so
        // callers must check the result before use.
        if (getConnection() instanceof MTRepositoryConnection) {
            return (MTRepositoryConnection) getConnection();
        }
        return null;
    }

    public MTServerConnection getServerConnection() {
        if (getConnection() instanceof MTServerConnection) {
            return (MTServerConnection) getConnection();
        }
        return null;
    }

    public void setDataSourceConnection(final MTConnection connection) {
        // The server behind the old connection is read before the field is replaced, so it can be
        // compared with the new connection's server further down.
        Server currentServer = null;
        if (dataSourceConnection instanceof ServerDataSourceConnection) {
            currentServer = ((ServerDataSourceConnection) dataSourceConnection).getServer();
        } else
            if (dataSourceConnection instanceof ServerRepositoryConnection) {
            currentServer = ((ServerRepositoryConnection) dataSourceConnection).getServerConnection().getServer();
        }
        // The field is replaced before the update steps because they call service, findRepository
        // and friends, which all read getConnection.
        dataSourceConnection = connection;
        // The order matters: the user and group step and the language step both read
        // currentRepository, which only this first step sets.
        updateRepoAndWorkspace(connection);
        updateUserAndGroup(connection);
        updateLanguages(connection);
        // A null or local connection drops any messaging; unregistering when nothing is registered
        // does nothing.
        if (connection == null || !connection.isServerConnection()) {
            unregisterMessageService();
        } else
            if (connection instanceof ServerDataSourceConnection) {
            ServerDataSourceConnection conn = (ServerDataSourceConnection) connection;
            Server newServer = conn.getServer();

            // Servers are compared by identity, so reconnecting through the same Server object
            // keeps the running message service, while any other Server object replaces it.
            if (newServer != currentServer) {
                unregisterMessageService();
                registerMessageService(conn);
            }

        }
    }

    /**
     * Returns this object, so base class code that asks for its store gets the store itself.
     */
    @Override
    protected MTStoreImpl getStore() {
        return this;
    }

    @Override
    public MTServer getServer() {
        // A new server object is built on every call; its provider reads the connection only when
        // asked, so it follows later connection changes rather than the connection at creation
        // time.
        return new MTServerImpl(this, new MTServerImpl.RemoteServiceProvider() {
            @Override
            <T> T remoteService(Class<T> serviceClass) {
                return MTStoreImpl.this.service(serviceClass);
            }

            @Override
            ServerDataSourceConnection getConnection() {
                return serverDataSourceConnection();
            }
        });
    }

    /** The server connection in use, also while a server repository is open; null otherwise. */
    private ServerDataSourceConnection serverDataSourceConnection() {
        if (dataSourceConnection instanceof ServerRepositoryConnection) {
            return ((ServerRepositoryConnection) dataSourceConnection).getServerConnection();
        }
        if (dataSourceConnection instanceof ServerDataSourceConnection) {
            return (ServerDataSourceConnection) dataSourceConnection;
        }
        return null;
    }

    public void updateColorScheme() {
        MTColorSchemeImpl.init(this);
    }

    /**
     * Serves the "mt" protocol that activate registers with OSGi: each URL of that scheme is
     * opened as an MTUrlConnection bound to this store.
     */
    private class MTURLStreamHandler extends AbstractURLStreamHandlerService {
        public URLConnection openConnection(URL url) throws IOException {
            return new MTUrlConnection(MTStoreImpl.this, url);
        }
    }

    /**
     * Check if the connected data source is local
     * @return true if there is no connection or the connection is not a server connection
     */
    public boolean isLocal() {
        return getConnection() == null || !getConnection().isServerConnection();
    }

    /**
     * Check if the connected data source is remote
     * @return true if we are running on a remote connection
     */
    public boolean isRemote() {
        return getConnection() != null && getConnection().isServerConnection();
    }

    /**
     * Check if the connection data source is either local or remote
     * @return true if we are connected to either a local or remote store
     */
    public boolean isConnected() {
        return getConnection() != null;
    }

    /*
     * Language.
     */
    @Override
    public synchronized MTLanguage getCurrentLanguage() {
        return currentLanguage;
    }

    public synchronized void setCurrentLanguage(MTLanguage language) {
        // contains compares by equals against a copy of the loaded languages, so a language from
        // another repository, or any language while none is loaded, is rejected with
        // IllegalArgumentException.
        if (!getCurrentLanguages().contains(language)) {
            throw new IllegalArgumentException("Language is not one of the current languages.");
        }

        // Listeners receive the previous and the new language and are called while the store lock
        // is still held.
        MTLanguage previous = currentLanguage;
        currentLanguage = language;
        MTLanguageListener[] listenerList = getListeners(MTLanguageListener.class);
        for (MTLanguageListener l : listenerList) {
            l.languageChanged(previous, currentLanguage);
        }
    }

    public synchronized MTLanguage getLanguage(final String uuid) {
        // Linear search by UUID over a copy of the loaded languages; null when nothing matches,
        // including when no languages are loaded.
        for (MTLanguage lang : getCurrentLanguages()) {
            if (lang.getUUID().equals(uuid)) {
                return lang;
            }
        }
        return null;
    }

    public MTLanguage getLanguage(final long languageID) {
        // Same linear search by numeric ID; this overload takes no lock itself but reads the list
        // through the synchronized getCurrentLanguages.
        for (MTLanguage lang : getCurrentLanguages()) {
            if (lang.getID() == languageID) {
                return lang;
            }
        }
        return null;
    }

    @Override
    public synchronized List<MTLanguage> getCurrentLanguages() {
        // A new list is returned on every call, empty when no languages are loaded, so callers may
        // change it without touching the store.
        return (currentLanguages == null) ? new ArrayList<MTLanguage>() : new ArrayList<MTLanguage>(currentLanguages);
    }


    /*
     * Repository.
     */
    @Override
    public synchronized MTRepository getCurrentRepository() {
        return currentRepository;
    }

    /*
     * User.
     */
    @Override
    public synchronized MTUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void setCurrentUser(final MTUser user) {
        currentUser = user;
    }

    public synchronized MTGroup getCurrentGroup() {
        return currentGroup;
    }

    public synchronized void setCurrentGroup(MTGroup group) {
        currentGroup = group;
    }

    /*
     * Workspace.
     */
    @Override
    public synchronized MTWorkspace getCurrentWorkspace() {
        return currentWorkspace;
    }

    @Override
    public synchronized MTModelStore getModelStore() {
        // Each sub-store is created on first request under the store lock and then reused, so
        // every caller gets the same instance for the life of this store.
        if (modelStore == null) {
            modelStore = new MTModelStoreImpl(this);
        }
        return modelStore;
    }

    @Override
    public synchronized MTUserStore getUserStore() {
        if (userStore == null) {
            userStore = new MTUserStoreImpl(this);
        }
        return userStore;
    }

    public synchronized MTDocumentStore getDocumentStore() {
        if (documentStore == null) {
            documentStore = new MTDocumentStoreImpl(this);
        }
        return documentStore;
    }

    @Override
    public synchronized MTNotificationStore getNotificationStore() {
        if (notificationStore == null) {
            notificationStore = new MTNotificationStoreImpl(this);
        }
        return notificationStore;
    }

    @Override
    public synchronized MTSymbolStoreInternal getSymbolStore() {
        if (symbolStore == null) {
            symbolStore = new MTSymbolStoreImpl(this);
        }
        return symbolStore;
    }

    /** Null until activated. */
    BundleContext getBundleContext() {
        return bundleContext;
    }

    protected void activate(ComponentContext ctx) {
        // The bundle context must be stored before anything is registered; registerMessageService
        // also publishes through it.
        bundleContext = ctx.getBundleContext();

        Hashtable properties = new Hashtable();
        // Registering for the "mt" protocol lets java.net.URL resolve mt URLs through the OSGi URL
        // handler service.
        properties.put(URLConstants.URL_HANDLER_PROTOCOL, new String[]{"mt"});

        urlHandlerReg = bundleContext.registerService(URLStreamHandlerService.class.getName(), new MTURLStreamHandler(), properties);
        // Publishes the rich text attribute data type built by createDescriptionDataType.
        dataTypeReg = bundleContext.registerService(AttributeDataType.class.getName(), createDescriptionDataType(), null);

        restBridgeReg = bundleContext.registerService(StoreRestBridge.class.getName(), restBridge, null);
        // After deactivate the field holds a new EditService whose timer is still null, so this
        // restarts saving; on the first activate the constructor has already started it and
        // nothing happens.
        if (editService.queueCheckTimer == null) {
            editService.start();
        }
        // A server connection may already be in place when activation happens; if no message
        // service is registered for it yet, it is registered here.
        if (cometServiceReg == null && serverDataSourceConnection() != null) {
            registerMessageService(serverDataSourceConnection());
        }

        Logger.getLogger(getClass().getName()).log(Level.INFO, "MTStore started.");
    }

    protected void deactivate(ComponentContext ctx) {
        ((MTSymbolStoreImpl) getSymbolStore()).removeAllMTSymbolStoreListener();

        // Withdraws the three registrations made in activate, so activate must have run before
        // this.
        urlHandlerReg.unregister();
        dataTypeReg.unregister();
        restBridgeReg.unregister();
        // Disposing saves every queued edit before returning; an interrupt restores the thread's
        // interrupt flag, and either failure is only logged so deactivation carries on.
        try {
            editService.dispose();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        // The replacement is not started here; the next activate starts it, which schedules the
        // periodic queue check again.
        editService = new EditService();
        // Messaging is torn down last, after the pending edits have been saved.
        unregisterMessageService();

        Logger.getLogger(getClass().getName()).log(Level.INFO, "MTStore stopped.");
    }

    protected void setActivation(Activation activation) {
        this.activation = activation;
    }

    /**
     * The signed-in user and the product ticket's server: a server connection's messaging runs as
     * that user, at that server's URL with its ticket.
     */
    public void setSignIn(UserIdentity identity, se.pelrabex.extensions.auth.Server ticketServer) {
        this.userIdentity = identity;
        this.ticketServer = ticketServer;
    }

    public UserIdentity getUserIdentity() {
        return userIdentity;
    }

    public se.pelrabex.extensions.auth.Server getTicketServer() {
        return ticketServer;
    }

    public ApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }

    protected void setApplicationSettings(ApplicationSettings applicationSettings) {
        this.applicationSettings = applicationSettings;
    }


    public RepositoryConfiguration getConfiguration() {
        return configuration;
    }

    protected void bindConfiguration(RepositoryConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(RepositoryConfiguration configuration) {
        // Unbinding clears the field whatever configuration is passed in.
        this.configuration = null;
    }

    public ConfigurationHandler getConfigurationHandler() {
        return configurationHandler;
    }

    protected void bindConfigurationHandler(ConfigurationHandler configurationHandler) {
        this.configurationHandler = configurationHandler;
    }

    protected void unbindConfigurationHandler(ConfigurationHandler configurationHandler) {
        // Unbinding clears the field whatever handler is passed in.
        this.configurationHandler = null;
    }

    public synchronized MTMerger getMerger() {
        return merger;
    }

    public synchronized void setMerger(final MTMerger merger) {
        this.merger = merger;
    }

    public synchronized void addMTDataProvider(final MTDataProvider provider) {
        // Null providers are ignored, but duplicates are not checked: a provider added twice is
        // kept twice and one remove takes out only one copy.
        if (provider != null) {
            dataProviders.add(provider);
        }
    }

    public synchronized void removeMTDataProvider(final MTDataProvider provider) {
        dataProviders.remove(provider);
    }

    public synchronized void addQueryProvider(MTQueryProvider provider) {
        if (provider != null) {
            queryProviders.add(provider);
        }
    }

    public synchronized void removeQueryProvider(MTQueryProvider provider) {
        queryProviders.remove(provider);
    }

    public synchronized void addModelExtension(final ModelExtension extension) {
        // Extensions are kept in binding order, and the type lookups below return the first match,
        // so an earlier extension wins when two declare the same ID.
        modelExtensions.add(extension);
    }

    public synchronized void removeModelExtension(final ModelExtension extension) {
        modelExtensions.remove(extension);
    }

    public synchronized void addEdgeRouter(final EdgeRouter router) {
        routerLookup.add(router);
    }

    public synchronized void removeEdgeRouter(final EdgeRouter router) {
        routerLookup.remove(router);
    }

    public synchronized void addDrawableFactory(DrawableFactory factory) {
        drawableFactories.add(factory);
    }

    public synchronized void removeDrawableFactory(DrawableFactory factory) {
        drawableFactories.remove(factory);
    }

    public synchronized void addAttributeFilter(MTAttributeFilterType filter) {
        attributeFilters.add(filter);
    }

    public synchronized void removeAttributeFilter(MTAttributeFilterType filter) {
        attributeFilters.remove(filter);
    }

    public synchronized void addDocumentService(DocumentService provider) {
        // Only the service name is stored; two services with the same name count as one, and
        // removing either of them removes the name.
        if (!extensionDocumentProviders.contains(provider.getServiceName())) {
            extensionDocumentProviders.add(provider.getServiceName());
        }
    }

    public synchronized void removeDocumentService(DocumentService provider) {
        extensionDocumentProviders.remove(provider.getServiceName());
    }

    public synchronized void addRendererService(final RendererService service) {
        // A renderer for the service's default flavor is built right away and replaces any earlier
        // one.
        drawableRenderer = service.createDrawableRenderer(service.getDefaultFlavor());
    }

    public synchronized void removeRendererService(final RendererService service) {
        // Clears the renderer whichever renderer service is removed.
        drawableRenderer = null;
    }

    public MessageService getMessageService() {
        return cometService;
    }

    public Set<String> getExtensionDocumentProviders() {
        // Returns a copy as a set, so callers cannot change the stored names.
        return new HashSet<String>(extensionDocumentProviders);
    }

    public Collection<MTDataProvider> getDataProviders() {
        // The unmodifiable wrappers are read-only views, so callers see later additions but cannot
        // add or remove entries themselves.
        return Collections.unmodifiableCollection(dataProviders);
    }

    public Collection<MTQueryProvider> getQueryProviders() {
        return Collections.unmodifiableCollection(queryProviders);
    }

    public Collection<DrawableFactory> getDrawableFactories() {
        return Collections.unmodifiableCollection(drawableFactories);
    }

    public Collection<MTAttributeFilterType> getAttributeFilters() {
        return Collections.unmodifiableCollection(attributeFilters);
    }

    public DrawableRenderer<Graphics2D> getDrawableRenderer() {
        return drawableRenderer;
    }

    public Collection<ModelExtension> getModelExtensions() {
        // Unlike the other collection getters, this returns the backing collection itself, not a
        // copy or a read-only view.
        return modelExtensions;
    }

    public synchronized ModelType getModelType(final String typeID) {
        // Searches each extension's model types in binding order; extensions returning null are
        // skipped and a null typeID matches nothing. When no type matches, an UnknownModelType
        // carrying the ID is returned, so the result is never null.
        for (ModelExtension ext : modelExtensions) {
            if (ext.getModelTypes() != null) {
                for (ModelType type : ext.getModelTypes()) {
                    if (typeID != null && typeID.equals(type.getID())) {
                        return type;
                    }
                }
            }
        }
        return new UnknownModelType(typeID);
    }

    public synchronized SymbolType getSymbolType(final String typeID) {
        // Same first-match search for symbol types, falling back to an UnknownSymbolType carrying
        // the ID.
        for (ModelExtension ext : modelExtensions) {
            if (ext.getSymbolTypes() != null) {
                for (SymbolType type : ext.getSymbolTypes()) {
                    if (typeID != null && typeID.equals(type.getID())) {
                        return type;
                    }
                }
            }
        }
        return new UnknownSymbolType(typeID);
    }

    public synchronized EdgeType getEdgeType(final String typeID) {
        // Same first-match search for edge types, falling back to an UnknownEdgeType carrying the
        // ID.
        for (ModelExtension ext : modelExtensions) {
            if (ext.getEdgeTypes() != null) {
                for (EdgeType type : ext.getEdgeTypes()) {
                    if (typeID != null && typeID.equals(type.getID())) {
                        return type;
                    }
                }
            }
        }
        return new UnknownEdgeType(typeID);
    }

    public SymbolVariant getSymbolVariant(final String typeID, final String variantID) {
        // The symbol type lookup already falls back to an unknown type; each variant is then
        // compared by ID, and when none matches an UnknownSymbolType carrying the variant ID is
        // returned.
        SymbolType type = getSymbolType(typeID);
        for (SymbolVariant variant : type.getVariants()) {
            if (variant.getID().equals(variantID)) {
                return variant;
            }
        }
        return new UnknownSymbolType(variantID);
    }

    @Override
    public <T> T service(Class<T> serviceInterface) {
        // Throws MTAccessException when not connected; otherwise the current connection's data
        // source supplies the service, cast unchecked to the requested type.
        if (getConnection() == null) {
            throw new MTAccessException("No current connection");
        }
        return (T) getConnection().getDataSource().getService(serviceInterface);
    }

    public <T> T rest(Class<T> service) {
        // Asks the current connection's data source for the REST form of a service, cast unchecked
        // to the requested type.
        return (T) getConnection().getDataSource().getRestService(service);
    }

    public RouterLookup getRouterLookup() {
        return routerLookup;
    }

    private AttributeDataType createDescriptionDataType() {
        // The rich text type offers no refinements, as both refinement factories return null, and
        // uses no localization hint.
        return new AttributeDataType() {
            @Override
            public LocalizationHint getLocalizationHint() {
                return LocalizationHint.NONE;
            }

            @Override
            public String getID() {
                return "se.pelrabex.rich.text";
            }

            @Override
            public String getName(Locale loc) {
                // The display name is looked up in the LangBundle resource bundle for the given
                // locale; a missing bundle or key raises MissingResourceException from
                // ResourceBundle.
                return ResourceBundle.getBundle("LangBundle", loc).getString("rich.text.field.type");
            }

            @Override
            public Refinement createDefaultRefinement() {
                return null;
            }

            @Override
            public Refinement createRefinement(String serialized) {
                return null;
            }

            @Override
            public String toString() {
                return "Description attribute type";
            }
        };
    }

    private <T extends EventListener> T[] getListeners(final Class<T> aClass) {
        T[] listeners;
        // EventListenerList.getListeners returns a new array, so a listener added or removed while
        // an event is being fired takes effect only from the next event.
        synchronized (this.listeners) {
            listeners = this.listeners.getListeners(aClass);
        }
        return listeners;
    }

    public synchronized void addMTDocumentListener(final MTDocumentListener listener) {
        // Some of these add and remove methods take the store lock and some do not;
        // EventListenerList synchronizes its own add and remove either way.
        listeners.add(MTDocumentListener.class, listener);
    }

    public synchronized void removeMTDocumentListener(final MTDocumentListener listener) {
        listeners.remove(MTDocumentListener.class, listener);
    }

    public synchronized void addMTDocumentTypeListener(MTDocumentTypeListener listener) {
        listeners.add(MTDocumentTypeListener.class, listener);
    }

    public synchronized void removeMTDocumentTypeListener(MTDocumentTypeListener listener) {
        listeners.remove(MTDocumentTypeListener.class, listener);
    }

    public void addMTAttributeTypeListener(MTAttributeTypeListener l) {
        this.listeners.add(MTAttributeTypeListener.class, l);
    }

    public void removeMTAttributeTypeListener(MTAttributeTypeListener l) {
        listeners.remove(MTAttributeTypeListener.class, l);
    }

    public synchronized void addRepositoryStateListener(MTRepositoryStateListener l) {
        listeners.add(MTRepositoryStateListener.class, l);
    }

    public synchronized void removeRepositoryStateListener(MTRepositoryStateListener l) {
        listeners.remove(MTRepositoryStateListener.class, l);
    }

    public synchronized void addLanguageListener(MTLanguageListener l) {
        this.listeners.add(MTLanguageListener.class, l);
    }

    public synchronized void removeLanguageListener(MTLanguageListener l) {
        this.listeners.remove(MTLanguageListener.class, l);
    }

    public synchronized void addListListener(MTListListener l) {
        this.listeners.add(MTListListener.class, l);
    }

    public synchronized void removeListListener(MTListListener l) {
        this.listeners.remove(MTListListener.class, l);
    }

    public synchronized void addMTSymbolStoreListener(final MTSymbolStoreListener listener) {
        // Symbol store listeners are not kept in this list; they are forwarded to the symbol
        // store, which is created if needed.
        getSymbolStore().addMTSymbolStoreListener(listener);
    }

    public synchronized void removeMTSymbolStoreListener(final MTSymbolStoreListener listener) {
        getSymbolStore().removeMTSymbolStoreListener(listener);
    }

    public void addVariableListener(MTVariableListener l) {
        this.listeners.add(MTVariableListener.class, l);
    }

    public void removeVariableListener(MTVariableListener l) {
        this.listeners.remove(MTVariableListener.class, l);
    }

    public void addSubscriberListener(MTSubscriberListener l) {
        this.listeners.add(MTSubscriberListener.class, l);
    }

    public void removeSubscriberListener(MTSubscriberListener l) {
        this.listeners.remove(MTSubscriberListener.class, l);
    }

    public void repositoryOpened() {
        MTRepositoryStateListener[] listenerList = getListeners(MTRepositoryStateListener.class);
        // MTQueryImpl is initialised with this store before any listener is told, so listener code
        // already finds it set up.
        MTQueryImpl.initialize(this);
        for (MTRepositoryStateListener l : listenerList) {
            // Each listener gets repositoryOpened and, when a workspace was chosen,
            // workspaceOpened right after, before the next listener is called.
            l.repositoryOpened(currentRepository, currentWorkspace);
            if (currentWorkspace != null) {
                l.workspaceOpened(currentWorkspace);
            }
        }
    }

    public void workspaceOpened() {
        MTRepositoryStateListener[] listenerList = getListeners(MTRepositoryStateListener.class);
        for (MTRepositoryStateListener l : listenerList) {
            l.workspaceOpened(currentWorkspace);
        }
    }

    public void repositoryClosing() {
        // Query support is disposed first, then listeners are told while the repository and
        // workspace are still set, so they can still read them.
        MTQueryImpl.dispose();
        MTRepositoryStateListener[] listenerList = getListeners(MTRepositoryStateListener.class);
        for (MTRepositoryStateListener l : listenerList) {
            l.repositoryClosing(currentRepository, currentWorkspace);
        }
        //We must terminate all edit operations at this point
        try {
            if (symbolStore != null) {
                // The symbol cache is cleared, then dispose saves every queued edit and stops the
                // old service's threads, and a new started service takes over for the next
                // repository.
                symbolStore.clearCache();
            }
            editService.dispose();
            editService = new EditService();
            editService.start();
        } catch (InterruptedException | ExecutionException ex) {
            // A failed drain is rethrown unchecked, but the finally block still clears the
            // repository state.
            throw new RuntimeException(ex);
        } finally {
            // Only repository-scoped state is cleared here; the current user stays set.
            currentRepository = null;
            currentLanguage = null;
            currentLanguages = null;
            currentWorkspace = null;
            currentGroup = null;
        }
    }

    public synchronized void languageAdded(MTLanguage language) {
        // Appends to the loaded list and notifies language listeners under the store lock; the
        // list must have been loaded by a repository connection first.
        currentLanguages.add(language);
        for (MTLanguageListener l : listeners.getListeners(MTLanguageListener.class)) {
            l.languageAdded(language);
        }
    }


    public synchronized void languageEdited(MTLanguage language) {
        // Replacing at the same index keeps the order of languages, and a language not found by
        // equals is appended instead. Example: list [a, b, c] with an edited b gives [a, b', c].
        int idx = currentLanguages.indexOf(language);
        if (idx == -1) {
            currentLanguages.add(language);
        } else {
            currentLanguages.remove(idx);
            currentLanguages.add(idx, language);
        }
        for (MTLanguageListener l : listeners.getListeners(MTLanguageListener.class)) {
            l.languageEdited(language);
        }
    }

    public synchronized void languageRemoved(MTLanguage language) {
        // Removes the first entry equal to the language, then tells the listeners even when
        // nothing was removed.
        currentLanguages.remove(language);
        for (MTLanguageListener l : listeners.getListeners(MTLanguageListener.class)) {
            l.languageRemoved(language);
        }
    }

    synchronized void languageDefaultChanged(MTLanguageImpl newDefaultLanguage) {
        // Clears the default flag on every loaded MTLanguageImpl not equal to the new default, so
        // among loaded languages only one equal to it can keep the flag; no listener is told here.
        for (MTLanguage lang : currentLanguages) {
            if (lang instanceof MTLanguageImpl) {
                MTLanguageImpl langImpl = (MTLanguageImpl) lang;
                if (!langImpl.equals(newDefaultLanguage)) {
                    langImpl.unsetDefault();
                }
            }
        }
    }

    public void fireDocumentAdded(final MTDocument document, final MTRepository repo) {
        // Document events go to a snapshot of the listeners on the calling thread; there is no
        // switch to another thread here.
        MTDocumentListener[] listenerList = getListeners(MTDocumentListener.class);
        for (MTDocumentListener l : listenerList) {
            l.documentAdded(document, repo);
        }
    }

    public void fireDocumentRemoved(final MTDocumentHeader document, final MTRepository repo) {
        MTDocumentListener[] listenerList = getListeners(MTDocumentListener.class);
        for (MTDocumentListener l : listenerList) {
            l.documentRemoved(document, repo);
        }
    }

    public void fireDocumentChanged(DocumentChangeEvent event) {
        MTDocumentListener[] listenerList = getListeners(MTDocumentListener.class);
        for (MTDocumentListener l : listenerList) {
            l.documentChanged(event);
        }
    }


    public void fireDocumentTypeAdded(final MTDocumentType type, final MTRepository repo) {
        MTDocumentTypeListener[] listenerList = getListeners(MTDocumentTypeListener.class);
        for (MTDocumentTypeListener l : listenerList) {
            l.documentTypeAdded(type, repo);
        }
    }

    public void fireDocumentTypeRemoved(MTDocumentType type, MTRepository repo) {
        MTDocumentTypeListener[] listenerList = getListeners(MTDocumentTypeListener.class);
        for (MTDocumentTypeListener l : listenerList) {
            l.documentTypeRemoved(type, repo);
        }
    }


    public void fireListAdded(final MTList list, final MTRepository repository) {
        for (MTListListener l : getListeners(MTListListener.class)) {
            l.listAdded(list, repository);
        }
    }

    public void fireListChanged(final MTList list, final ListChangeEvent evt) {
        for (MTListListener l : getListeners(MTListListener.class)) {
            l.listChanged(list, evt);
        }
    }

    public void fireListRemoved(final MTList list, final MTRepository repository) {
        for (MTListListener l : getListeners(MTListListener.class)) {
            l.listRemoved(list, repository);
        }
    }

    public void fireAttributeTypeAdded(final MTAttributeTypeImpl attributeType) {
        for (MTAttributeTypeListener l : getListeners(MTAttributeTypeListener.class)) {
            // Attribute type events always carry the current repository rather than a repository
            // passed in by the caller.
            l.attributeTypeAdded(attributeType, currentRepository);
        }
    }

    public void fireAttributeTypeChanged(final MTAttributeTypeImpl attributeType) {
        for (MTAttributeTypeListener l : getListeners(MTAttributeTypeListener.class)) {
            l.attributeTypeChanged(attributeType, currentRepository);
        }
    }

    public void fireAttributeTypeRemoved(final MTAttributeTypeImpl attributeType) {
        for (MTAttributeTypeListener l : getListeners(MTAttributeTypeListener.class)) {
            l.attributeTypeRemoved(attributeType, currentRepository);
        }
    }

    public void firePluginDataRefresh(final long repoID) {
        // Only when the ID matches the current repository are all data providers told through
        // imported, in binding order and without the store lock.
        if (getCurrentRepository().getID() == repoID) {
            for (final MTDataProvider provider : dataProviders) {
                provider.imported();
            }
        }
    }

    public void fireVariableAdded(MTVariable variable, MTRepository repository) {
        for (MTVariableListener l : getListeners(MTVariableListener.class)) {
            l.variableAdded(variable, repository);
        }
    }

    public void fireVariableChanged(MTVariable variable, MTRepository repository) {
        for (MTVariableListener l : getListeners(MTVariableListener.class)) {
            l.variableChanged(variable, repository);
        }
    }

    public void fireVariableRemoved(MTVariable variable, MTRepository repository) {
        for (MTVariableListener l : getListeners(MTVariableListener.class)) {
            l.variableRemoved(variable, repository);
        }
    }

    public void fireSubscriberAdded(MTSubscriber subscriber) {
        for (MTSubscriberListener l : getListeners(MTSubscriberListener.class)) {
            l.subscriberAdded(subscriber);
        }
    }

    public void fireSubscriberChanged(MTSubscriber subscriber) {
        for (MTSubscriberListener l : getListeners(MTSubscriberListener.class)) {
            l.subscriberChanged(subscriber);
        }
    }

    /*
     * The host offers no listener type for categories and statuses, so their changes are only
     * logged.
     */
    public void fireCategoryAdded(MTCategoryImpl category) {
        logChange("Category added", category.getID());
    }

    public void fireCategoryChanged(MTCategoryImpl category) {
        logChange("Category changed", category.getID());
    }

    public void fireCategoryRemoved(long categoryID) {
        logChange("Category removed", categoryID);
    }

    public void fireStatusAdded(MTStatusImpl status) {
        logChange("Status added", status.getID());
    }

    public void fireStatusChanged(MTStatusImpl status) {
        logChange("Status changed", status.getID());
    }

    public void fireStatusRemoved(long statusID) {
        logChange("Status removed", statusID);
    }

    private void logChange(String change, long id) {
        // Logged at FINE, so these messages only appear when the logger's level allows FINE.
        Logger.getLogger(getClass().getName()).log(Level.FINE, "{0}: {1}", new Object[]{change, id});
    }

    public void fireSubscriberRemoved(MTSubscriber subscriber) {
        for (MTSubscriberListener l : getListeners(MTSubscriberListener.class)) {
            l.subscriberRemoved(subscriber);
        }
    }

    /**
     * Blocks until all currently queued edits have been saved.
     */
    public void waitUntilCurrentQueueIsSaved() throws Exception {
        // Delegates to the edit service, which waits up to five minutes and then throws.
        editService.waitUntilCurrentQueueIsSaved();
    }

    public void queueEdit(MTEdit edit) {
        // Returns at once; the edit is taken on the next queue check, at most two seconds later,
        // and saved on the single save thread.
        editService.queueEdit(edit);
    }

    public void queueAndBlockEdit(MTEdit edit) throws MTRemoteChangeException {
        // Runs behind work already submitted to the save thread and makes the caller wait until
        // this edit and everything still queued have been saved.
        editService.queueAndBlockEdit(edit);
    }

    private void registerMessageService(ServerDataSourceConnection connection) {
        synchronized (messageLock) {
            // A new remote event handler wraps the connection's message service and is handed to
            // both the model store and the symbol store, creating them if needed, before the
            // service is made active and published.
            remoteEventHandler = new RemoteEventHandler(connection.getMessageService());
            ((MTModelStoreImpl) getModelStore()).setRemoteEventHandler(remoteEventHandler);
            ((MTSymbolStoreImpl) getSymbolStore()).setRemoteEventHandler(remoteEventHandler);
            cometService = connection.getMessageService();
            cometService.setActive(true);
            // Publishing as an OSGi MessageService needs the bundle context, so this depends on
            // activate having run.
            cometServiceReg = bundleContext.registerService(MessageService.class.getName(), cometService, null);
        }
    }

    private void unregisterMessageService() {
        synchronized (messageLock) {
            // Teardown runs in reverse order of registration: the event handler is disposed and
            // detached from both stores before the service is made inactive and withdrawn.
            if (cometServiceReg != null) {
                remoteEventHandler.dispose();
                remoteEventHandler = null;
                ((MTModelStoreImpl) getModelStore()).setRemoteEventHandler(null);
                ((MTSymbolStoreImpl) getSymbolStore()).setRemoteEventHandler(null);
                cometService.setActive(false);
                cometServiceReg.unregister();
                cometServiceReg = null;
            }
        }
    }

    /*
    * A thread that listens to the results of saved MTEdits. Errors are
    * rethrown on the AWT event dispatch thread.
    */
    private class ResultConsumerThread extends Thread {
        /**
         * A separate single thread waits on each save future in turn, so the consumer loop itself
         * never waits on a slow save.
         */
        private final ExecutorService resultExecutor = Executors.newSingleThreadExecutor();
        private final BlockingQueue<Future> resultQueue;

        public ResultConsumerThread(BlockingQueue<Future> resultQueue) {
            super("Edit Service Result Consumer and Error Reporter");
            this.resultQueue = resultQueue;
        }

        public void run() {
            boolean disposing = false;
            while (true) {
                try {
                    // In normal running, take waits for the next future; after an interrupt, poll
                    // drains what is left without waiting, and null means the queue is empty,
                    // which shuts the results executor down and ends the thread. Example: with two
                    // futures left at interrupt time both are handed on and the third poll returns
                    // null.
                    final Future checkForError = disposing ? resultQueue.poll() : resultQueue.take(); //Blocks until something enters the queue
                    if (checkForError == null) {
                        resultExecutor.shutdown();
                        return;
                    }
                    //Anything that enters the queue should be reported to the user straight away
                    resultExecutor.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try {
                                // get waits for the save to finish; the cause of a failed save is
                                // rethrown, wrapped, on the Swing event dispatch thread through
                                // invokeLater, so it surfaces there rather than on this worker.
                                checkForError.get();
                            } catch (final ExecutionException e) {
                                final Runnable throwException = new Runnable() {
                                    public void run() {
                                        throw new RuntimeException(e.getCause());
                                    }
                                };
                                SwingUtilities.invokeLater(throwException);
                            } catch (Throwable e) {
                            }
                            return null;
                        }
                    });
                } catch (InterruptedException ex) {
                    //Thrown when the edit service is disposed.
                    disposing = true;
                }
            }
        }
    }

    /**
     * Asynchronously merges and saves changes to the MTStore.
     * Failures are reported through the result queue.
     */
    private final class EditService {
        /**
         * Milliseconds between queue checks, and also the delay before the first check.
         */
        private static final int QUEUE_DELAY = 2000;
        /**
         * Capacity of the result queue; when 100 futures wait unconsumed, EditMerger blocks in put
         * until the consumer takes one.
         */
        private static final int ERROR_QUEUE_MAX_CAPACITY = 100;
        /**
         * One thread runs every merge and save task, so no two saves run at the same time.
         */
        private final ExecutorService executor;
        private Thread resultConsumer;
        private Timer queueCheckTimer;
        /**
         * A synchronized list, but every copy-and-clear also locks it explicitly so that no edit
         * added between the copy and the clear is lost.
         */
        private final List<MTEdit> editQueue = Collections.synchronizedList(new ArrayList<MTEdit>());
        private final BlockingQueue<Future> resultQueue = new ArrayBlockingQueue<Future>(ERROR_QUEUE_MAX_CAPACITY);

        public EditService() {
            this.executor = Executors.newSingleThreadExecutor();
        }

        public void start() {
            // A daemon timer, so it does not keep the JVM alive; it calls consumeQueue every two
            // seconds after a first two-second delay.
            queueCheckTimer = new Timer(true);
            queueCheckTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    consumeQueue();
                }
            }, QUEUE_DELAY, QUEUE_DELAY);

            // The consumer is also a daemon and reads the same result queue that EditMerger fills.
            resultConsumer = new ResultConsumerThread(resultQueue);
            resultConsumer.setDaemon(true);
            resultConsumer.start();
        }

        public void waitUntilCurrentQueueIsSaved() throws Exception {
            //Inject a countdown latch as a dummy edit
            final CountDownLatch latch = new CountDownLatch(1);
            // The marker edit's save counts the latch down, and its own merge returns false so it
            // never absorbs an edit queued after it.
            queueEdit(new MTEdit() {
                @Override
                public boolean merge(MTEdit other) {
                    return false;
                }

                @Override
                public void save() throws MTRemoteChangeException {
                    latch.countDown();
                }

                @Override
                public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
                }

                @Override
                public ValueMap getEditValueMap() {
                    return null;
                }
            });
            // Consuming now, instead of waiting for the timer, sends the marker to the save thread
            // at once; it is queued last, so its save comes after the saves of the edits queued
            // before it.
            consumeQueue();
            // If the marker is not saved within five minutes a RuntimeException is thrown, while
            // the queued edits keep being processed.
            if (!latch.await(5, TimeUnit.MINUTES)) {
                throw new RuntimeException("Failed to wait for queue changes to be saved");
            }
        }

        public synchronized void dispose() throws InterruptedException, ExecutionException {
            // Cancelling the timer first stops any further batch from being started while the
            // final one is taken.
            queueCheckTimer.cancel();
            //Queue up the remaining edits, block until they've been saved, cancel the error consumer
            Future blocker;
            //Create new list of the current edits so we can release the queue
            synchronized (editQueue) {
                blocker = executor.submit(new EditMerger(new ArrayList<>(editQueue)));
                editQueue.clear();
            }
            // Waiting for the last merger means all its saves are already submitted; shutdown then
            // lets those saves run while refusing new tasks, waiting up to ten minutes.
            blocker.get();
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.MINUTES);
            // Interrupting the consumer switches it to draining, and join waits until it has
            // handed on every remaining future and stopped.
            resultConsumer.interrupt();
            resultConsumer.join();
        }

        /*
        * Called at the end of every save period. Tries to merge the current edits
        * then add the current queue to the executor.
        */
        private void consumeQueue() {
            synchronized (editQueue) {
                if (!editQueue.isEmpty()) { //If there's nothing to merge or save we shouldn't do anything
                    //Create new list of the current edits so we can release the queue
                    executor.submit(new EditMerger(new ArrayList<>(editQueue)));
                    editQueue.clear();
                }
            }
        }

        private class EditMerger implements Callable {
            private List<MTEdit> edits;

            public EditMerger(List<MTEdit> edits) {
                this.edits = edits;
            }

            public Object call() throws Exception {
                // Each pass takes the first edit and lets it absorb the edits right after it for
                // as long as merge returns true; the first refusal ends the pass. Example: [a, b,
                // c] where a merges b but not c gives a save of a, holding b, and then a save of
                // c.
                while (!edits.isEmpty()) {
                    MTEdit current = edits.remove(0);
                    Iterator<MTEdit> it = edits.iterator();
                    while (it.hasNext()) {
                        if (current.merge(it.next())) {
                            it.remove();
                        } else {
                            break;
                        }
                    }
                    // The save goes to the same single-thread executor, so it runs only after this
                    // merger returns; its future goes to the result queue for error reporting, and
                    // put blocks while the queue is full.
                    Future t = executor.submit(new SaveCallable(current));
                    resultQueue.put(t);
                }
                return null;
            }
        }

        private class SaveCallable implements Callable {
            private MTEdit edit;

            public SaveCallable(MTEdit toSave) {
                this.edit = toSave;
            }

            /**
             * An MTRemoteChangeException thrown by save becomes the future's failure, which the
             * result consumer then reports.
             */
            public Object call() throws MTRemoteChangeException {
                edit.save(); //blocking call
                return null;
            }
        }

        /**
         * Saves all queued edits and then the given edit, blocking until they have been saved.
         */
        public synchronized void queueAndBlockEdit(final MTEdit edit) throws MTRemoteChangeException {
            // The task runs on the save thread after everything already submitted, takes whatever
            // is still queued, and saves it before the given edit.
            Future saver = executor.submit(new Callable() {
                public Object call() throws MTRemoteChangeException {
                    List<MTEdit> edits;
                    synchronized (editQueue) {
                        edits = new ArrayList<>(editQueue);
                        editQueue.clear();
                    }
                    while (!edits.isEmpty()) {
                        MTEdit current = edits.remove(0);
                        Iterator<MTEdit> it = edits.iterator();
                        // Unlike EditMerger, this pass does not stop at a refusal: the current
                        // edit tries every remaining edit and absorbs each one it merges with.
                        // Example: [a, b, c] where a merges c but not b saves a, holding c, and
                        // then b.
                        while (it.hasNext()) {
                            if (current.merge(it.next())) {
                                it.remove();
                            }
                        }
                        // Saves run directly inside this task, so their failures fail this future
                        // rather than going to the result queue.
                        current.save();
                    }
                    edit.save();
                    return null;
                }
            });
            try {
                // The caller waits here; an MTRemoteChangeException from any of the saves, queued
                // or given, reaches the caller unchanged, and other causes arrive wrapped in a
                // RuntimeException.
                saver.get();
            } catch (InterruptedException ex) {
                // An interrupt while waiting is logged and rethrown, keeping the interrupt flag.
                // The save task may still run after that.
                Logger.getLogger(MTStoreImpl.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                /*
                 * These should be the only types of exceptions that can be thrown by
                 * queueAndBlockEdit. They should be handled separately so that we know what
                 * caused the edit to not be saved.
                 */
                if (ex.getCause() instanceof MTRemoteChangeException) {
                    throw (MTRemoteChangeException) ex.getCause();
                } else {
                    throw new RuntimeException(ex.getCause());
                }
            }
        }

        /**
         * Adds an edit to the queue. Queued edits are merged and saved on the next queue check.
         */
        public void queueEdit(MTEdit edit) {
            synchronized (editQueue) {
                // The explicit lock pairs with the copy-and-clear in consumeQueue, dispose and
                // queueAndBlockEdit.
                editQueue.add(edit);
            }
        }
    }

    public MTIterator createBatchIterator(Class mtClass, List<Long> idList) {
        // Classes are compared with ==, so only the exact interface classes listed are accepted;
        // any other class, including an implementing class, gets IllegalArgumentException.
        if (mtClass == MTDocumentHeader.class) {
            return new MTBatchIterator.DocumentHeaders(this, idList);
        } else if (mtClass == MTDocument.class) {
            return new MTBatchIterator.Documents(this, idList);
        } else if (mtClass == MTDocumentTypeHeader.class) {
            return new MTBatchIterator.DocumentTypeHeaders(this, idList);
        } else if (mtClass == MTDocumentType.class) {
            return new MTBatchIterator.DocumentTypes(this, idList);
        } else if (mtClass == MTModelHeader.class) {
            return new MTBatchIterator.ModelHeaders(this, idList);
        } else if (mtClass == MTModel.class) {
            return new MTBatchIterator.Models(this, idList);
        } else if (mtClass == MTCompleteModel.class) {
            return new MTBatchIterator.CompleteModels(this, idList);
        } else if (mtClass == MTSymbolHeader.class) {
            return new MTBatchIterator.SymbolHeaders(this, idList);
        } else if (mtClass == MTSymbol.class) {
            return new MTBatchIterator.Symbols(this, idList);
        } else if (mtClass == MTCompleteSymbol.class) {
            return new MTBatchIterator.CompleteSymbols(this, idList);
        } else if (mtClass == MTVertexHeader.class) {
            return new MTBatchIterator.VertexHeaders(this, idList);
        } else if (mtClass == MTVertex.class) { 
            return new MTBatchIterator.Vertices(this, idList);
        } else {
            throw new IllegalArgumentException("Iterators cannot be created for type: " + mtClass);
        }
    }
    
    public List runUnsafeSQL(String sql) {
        // Hands the text to StoreService as it is and returns the raw table, column description
        // row included.
        return service(StoreService.class).runSQL(sql);
    }

    public List<Long> runSql(String select) throws IllegalArgumentException {
        // The check is on the lower-cased start of the text in a fixed English locale, so "SELECT"
        // and "Select" pass, while text with a leading space or any other statement is rejected.
        if (select.toLowerCase(Locale.ENGLISH).startsWith("select")) {
            List table = service(StoreService.class).runSQL(select);
            // The reply's first entry describes the columns; a two-entry reply whose second entry
            // is an Exception signals failure and is rethrown wrapped.
            if (table.size() == 2 && table.get(1) instanceof Exception) {
                throw new RuntimeException((Exception) table.get(1));
            } else {
                //Remove column descriptions
                table.remove(0);
                List<Long> ret = new ArrayList<>();
                // Only the first column is read and it must be numeric. Example: reply [[id], [5],
                // [7]] becomes [5, 7], while a row holding a string throws.
                for (Object rowAsObject : table) {
                    List row = (List) rowAsObject;
                    if (row.get(0) instanceof Number) {
                        ret.add(((Number) row.get(0)).longValue());
                    } else {
                        throw new RuntimeException("Unexpected response from select query");
                    }
                }
                return ret;
            }
        } else {
            throw new IllegalArgumentException("Tried to run a SQL query that was not a select query.");
        }
    }
    
    /**
     * The int parameter only selects this overload and is never read.
     */
    public Map<Long, List<Long>> runSql(String select, int dummyFooDontUseMe) throws IllegalArgumentException {
        if (select.toLowerCase(Locale.ENGLISH).startsWith("select")) {
            List table = service(StoreService.class).runSQL(select);
            if (table.size() == 2 && table.get(1) instanceof Exception) {
                throw new RuntimeException((Exception) table.get(1));
            }
            //Remove column descriptions
            table.remove(0);
            Map<Long, List<Long>> ret = new HashMap<>();
            for (Object rowAsObject : table) {
                List row = (List) rowAsObject;
                // The first column groups and the second is collected per key in row order.
                // Example: rows (1, 10), (1, 11), (2, 20) give {1: [10, 11], 2: [20]}.
                if (row.get(0) instanceof Number && row.get(1) instanceof Number) {
                    long key = ((Number) row.get(0)).longValue();
                    long value = ((Number) row.get(1)).longValue();
                    if (ret.get(key) == null) {
                        List<Long> values = new ArrayList<>();
                        ret.put(key, values);
                    }
                    ret.get(key).add(value);
                } else {
                    throw new RuntimeException("Unexpected response from select query");
                }
            }
            return ret;
        } else {
            throw new IllegalArgumentException("Tried to run a SQL query that was not a select query.");
        }
    }

    public List<List> runSqlWithMultipleColumns(String select) throws IllegalArgumentException {
        if (select.toLowerCase(Locale.ENGLISH).startsWith("select")) {
            List result = service(StoreService.class).runSQL(select);
            if (result.size() == 2 && result.get(1) instanceof Exception) {
                throw new RuntimeException((Exception) result.get(1));
            }
            //Remove column descriptions
            result.remove(0);
            // The remaining rows are returned as the service gave them, each a list of column
            // values, with only the description row removed.
            return result;
        } else {
            throw new IllegalArgumentException("Tried to run a SQL query that was not a select query.");
        }
    }

    private synchronized void updateRepoAndWorkspace(final MTConnection connection) {
        if (connection instanceof RepositoryConnection) {
            final RepositoryConnection repoConnection = (RepositoryConnection) connection;
            // The repository is looked up by the connection's ID, and the workspace is cleared
            // first so that one from the previous repository cannot survive updateWorkspace.
            currentRepository = findRepository(repoConnection.getRepositoryID());
            currentWorkspace = null;
            updateWorkspace(repoConnection.getWorkspaceID());
            // The chosen workspace's ID, or null, is written back to the connection so it records
            // what was actually opened.
            repoConnection.setWorkspaceID(currentWorkspace == null ? null : currentWorkspace.getID());
        } else {
            // Any other connection type, including null, leaves no repository and no workspace.
            currentRepository = null;
            currentWorkspace = null;
        }
    }


    public synchronized void updateWorkspace(final Long workspaceID) {
        if (currentRepository != null) {
            // A workspace with the requested ID wins; otherwise a single unlocked active workspace
            // is chosen, or else the only workspace there is. Example: no ID, A active and B
            // locked gives A; with two open workspaces and no match the field keeps its earlier
            // value.
            List<MTWorkspace> allWorkspaces = currentRepository.findWorkspaces();
            Set<MTWorkspace> openWorkspaces = new HashSet<>();
            for (MTWorkspace ws : allWorkspaces) {
                if (workspaceID != null && workspaceID == ws.getID()) {
                    currentWorkspace = ws;
                    // The loop stops at the match, so workspaces after it are not collected, which
                    // is harmless because a match skips the fallbacks.
                    break;
                } else if (!ws.isLocked() && ws.isActive()) {
                    openWorkspaces.add(ws);
                }
            }
            if (currentWorkspace == null) {
                if (openWorkspaces.size() == 1) {
                    currentWorkspace = openWorkspaces.iterator().next();
                    return;
                }
                if (allWorkspaces.size() == 1) {
                    currentWorkspace = allWorkspaces.iterator().next();
                    return;
                }
            }
        } else {
            currentWorkspace = null;
        }
    }

    private synchronized void updateUserAndGroup(final MTConnection connection) {
        if (connection == null) {
            currentUser = null;
            currentGroup = null;
        } else if (connection.isServerConnection()) {
            // On a server connection the user is built from the server's current-user record.
            ValueMap vm = service(StoreService.class).getCurrentUser();
            currentUser = new MTUserImpl(this, vm);
            if (currentRepository != null) {
                // An administrator with no default group in this repository is added to it, and
                // the user is reloaded so that the new membership is visible.
                if (currentUser.isAdmin() && currentUser.getDefaultGroup(currentRepository.getID()) == null) {
                    UserService us = service(UserService.class);
                    us.addUserToRepository(currentRepository.getID(), currentUser.getUserName());
                    List<ValueMap> vmList = us.getUsers(new ArrayList<>(Arrays.asList(currentUser.getUserName())));
                    currentUser = new MTUserImpl(this, vmList.get(0));
                }
                final MTGroupHeader group = currentUser.getDefaultGroup(currentRepository.getID());
                // The default group header is expanded to a full group, or the group is left null
                // when there is none.
                currentGroup = group == null ? null : group.expand();
            }
            // The user's global ID is set to the activation email when absent, and overwritten
            // with a logged warning when it differs.
            if (!currentUser.getGlobalID().isPresent()) {
                service(UserService.class).setGlobalID(currentUser.getUserName(), activation.getEmail());
            } else {
                String globalID = currentUser.getGlobalID().get();
                if (!globalID.equals(activation.getEmail())) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "The user is using a different mail than the one s/he used when first logging on to the server");
                    service(UserService.class).setGlobalID(currentUser.getUserName(), activation.getEmail());
                }
            }
        } else {
            final String firstName = activation.getFirstName();
            final String lastName = activation.getLastName();
            // For a local connection the configured default local username takes precedence over
            // the activation username.
            String username = applicationSettings.getDefaultLocalUsername();
            if (username == null) {
                username = activation.getUsername();
            }

            //Enable the local user and disable all other users.
            currentUser = null;
            UserService us = service(UserService.class);
            // Every user returned is checked: the one matching the username is enabled and its
            // names synced with the activation details, saving only on a difference, and each
            // other enabled user is disabled and saved.
            List<ValueMap> vmList = us.getUsers(us.getUserNames(true));
            for (ValueMap vm : vmList) {
                MTUser u = new MTUserImpl(this, vm);
                if (username.equals(u.getUserName())) {
                    currentUser = u;

                    if (!u.isEnabled() || !firstName.equals(u.getFirstName()) || !lastName.equals(u.getLastName())) {
                        u.setEnabled(true);
                        u.setFirstName(firstName);
                        u.setLastName(lastName);
                        u.save();
                    }
                } else if (u.isEnabled()) {
                    u.setEnabled(false);
                    u.save();
                }
            }

            if (currentUser == null) {
                // No stored user matched, so one is created, enabled, given the activation names
                // and saved.
                currentUser = new MTUserImpl(this, username);
                currentUser.setEnabled(true);
                currentUser.setFirstName(firstName);
                currentUser.setLastName(lastName);
                currentUser.save();
            }
            // As in the server branch, the user is added to the repository and reloaded when it
            // has no default group there, and the group is then expanded.
            if (currentUser.getDefaultGroup(currentRepository.getID()) == null) {
                us.addUserToRepository(currentRepository.getID(), currentUser.getUserName());
                vmList = us.getUsers(new ArrayList<>(Arrays.asList(currentUser.getUserName())));
                currentUser = new MTUserImpl(this, vmList.get(0));
            }
            currentGroup = currentUser.getDefaultGroup(currentRepository.getID()).expand();
        }
    }

    private synchronized void updateLanguages(final MTConnection connection) {
        if (currentRepository == null) {
            currentLanguages = new ArrayList<>();
            currentLanguage = null;
        } else {
            // Languages come from the repository, and the current language is cleared before the
            // choice below.
            currentLanguages = currentRepository.findLanguages();
            currentLanguage = null;
            // The connection must be a RepositoryConnection here; its "repDefaultLanguage"
            // property names the preferred language by UUID.
            final String defaultUUID = ((RepositoryConnection) connection).getStringProperty("repDefaultLanguage");
            for (MTLanguage lang : currentLanguages) {
                /*
                 * If this is the default language as specified by the connection
                 * then it'll become the current language. Otherwise, if the
                 * current language is still not set and this is a default
                 * language - pick this one.
                 */
                if (currentLanguage == null && lang.isDefaultLanguage() || lang.getUUID().equals(defaultUUID)) {
                    currentLanguage = lang;
                }
            }
            if (currentLanguage == null) {
                // Without a default or UUID match, the first loaded language becomes current.
                currentLanguage = currentLanguages.get(0);
            }
        }
    }

    public MTRepository findRepository(long repositoryID) {
        // Asks the repository service for the one ID and wraps the first record, returning null
        // when the service finds none; each call builds a new repository object.
        final List<ValueMap> vmList = service(RepositoryService.class).getRepositoriesById(new ArrayList<>(Arrays.asList(repositoryID)));
        return vmList.isEmpty() ? null : new MTRepositoryImpl(this, vmList.get(0));
    }

}
