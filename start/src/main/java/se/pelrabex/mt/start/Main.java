/*
 * Boots the desktop client without a plug-in runtime: reads settings into system properties, signs
 * in, builds the look and feel and the shell on the event thread, then creates the store, connects
 * to the server and, only if that works, wires the document and query components by hand.
 * Components are created directly, given their references through Components.bind, activated
 * through Components.activate, and offered to one another as services of the framework's bundle
 * context. Fields keep the components that later steps hand on, so startStore, connect,
 * startDocuments and startQueries must run in that order.
 */
package se.pelrabex.mt.start;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.host.HostAttributeEditor;
import se.pelrabex.host.HostComponentContext;
import se.pelrabex.host.HostConfigurationStore;
import se.pelrabex.host.HostContentSelectorFactory;
import se.pelrabex.host.HostDocumentCacheControl;
import se.pelrabex.host.HostEdgeRouter;
import se.pelrabex.host.HostExportService;
import se.pelrabex.host.HostIcons;
import se.pelrabex.host.HostFramework;
import se.pelrabex.host.HostMerger;
import se.pelrabex.host.HostModelExtension;
import se.pelrabex.host.HostNotes;
import se.pelrabex.host.HostRepositoryConfiguration;
import se.pelrabex.host.HostServer;
import se.pelrabex.host.HostSettings;
import se.pelrabex.host.HostShell;
import se.pelrabex.host.HostTextAttributeFilter;
import se.pelrabex.host.HostWidgetFactory;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.queries.actions.DefaultQueryActions;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.publish.QueryPublishListProvider;
import se.pelrabex.mt.queries.storage.NamedQueryProvider;
import se.pelrabex.mt.queries.storage.QueryContent;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.ui.BrowserSidebarService;
import se.pelrabex.mt.queries.ui.ListSidebarService;
import se.pelrabex.mt.queries.ui.OpenListShellAction;
import se.pelrabex.mt.queries.ui.PinnedQueriesService;
import se.pelrabex.mt.queries.ui.QueryActionProvider;
import se.pelrabex.mt.queries.ui.QueryDropSupport;
import se.pelrabex.mt.queries.ui.QueryEditorFactory;
import se.pelrabex.mt.queries.ui.RelationSidebarService;
import se.pelrabex.mt.server.datasource.DataSourceFactoryImpl;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.store.connection.CertificateExpirationReporter;
import se.pelrabex.mt.store.connection.MTConnectionFactoryImpl;

/**
 * Starts the desktop client: does what the plug-in runtime and the host application would do.
 * Settings are read from the file named by the system property {@code mt.settings}, or from
 * {@code ~/.mtclient/settings.properties}; every setting has a default.
 * Arguments: none for the interactive sign-in, or a user and a password for the command-line sign-in.
 */
public class Main {

    private static final Logger LOG = Logger.getLogger(Main.class.getName());
    static final String LOOK_AND_FEEL = "se.pelrabex.mt.ui.laf.PelrabexLookAndFeel";

    public static void main(String[] args) throws Exception {
        Properties settings = loadSettings();
        // Runs before anything reads the 2c8.* or mt.* properties, the shell's title included.
        applySystemProperties(settings);
        // Sign-in happens before the shell exists; the shutdown hook is added only once it has
        // returned.
        signIn(args);
        // MTAuth.shutdown runs on a hook thread when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(MTAuth::shutdown));
        Main main = new Main();
        // invokeAndWait makes sure the look and feel is installed and the shell built on the event
        // thread before start uses the shell.
        SwingUtilities.invokeAndWait(() -> {
            installLookAndFeel();
            main.shell = new HostShell(System.getProperty("2c8.product") + " " + System.getProperty("2c8.version"));
        });
        // start runs on the main thread; only showing the shell goes back to the event thread.
        main.start();
        SwingUtilities.invokeLater(main.shell::show);
    }

    HostShell shell;
    HostFramework framework;
    HostComponentContext context;
    MTStoreImpl store;
    MTConnectionFactoryImpl connectionFactory;
    HostRepositoryConfiguration configuration;
    /**
     * These three are created with Main and shared by several start steps.
     */
    HostConfigurationStore configurationStore = new HostConfigurationStore();
    HostModelExtension modelExtension = new HostModelExtension();
    HostDocumentCacheControl cacheControl = new HostDocumentCacheControl();
    /**
     * Stays null unless startDocuments runs, which happens only after a successful connect.
     */
    MTDocumentSource documentSource;
    QueryDataProvider dataProvider;
    HostNotes notes;
    QueryBuilderFactoryImpl builderFactory;
    DefaultQueryActions queryActions;
    BrowserSidebarService browserSidebar;
    ListSidebarService listSidebar;
    RelationSidebarService relationSidebar;
    PinnedQueriesService pinnedQueries;

    /** Creates, binds and activates the parts' components, and connects as the product ticket allows. */
    void start() throws Exception {
        framework = new HostFramework();
        context = new HostComponentContext(framework.getBundleContext());
        // The shell joins the framework before any component is created.
        framework.joinShell(shell);
        startStore();
        // With no server or a failed connection the store and shell still start, but no documents
        // or queries are wired.
        if (connect()) {
            startDocuments();
            startQueries();
        }
    }

    void startStore() {
        UserIdentity identity = MTAuth.getUserIdentity();
        HostSettings settings = new HostSettings(identity.getUserId(), identity.getFirstName(),
                identity.getLastName(), identity.getEmail());
        store = new MTStoreImpl();
        configuration = new HostRepositoryConfiguration(store);
        // One HostSettings object serves as both the store's activation and its application
        // settings.
        Components.bind(store, "setActivation", settings);
        Components.bind(store, "setApplicationSettings", settings);
        // The repository configuration fills two references of the store.
        Components.bind(store, "bindConfiguration", configuration);
        Components.bind(store, "bindConfigurationHandler", configuration);
        Components.bind(store, "addModelExtension", modelExtension);
        Components.bind(store, "setMerger", new HostMerger());
        Components.bind(store, "addEdgeRouter", new HostEdgeRouter());
        // Activation follows the bindings, as a declarative-services runtime would do it.
        Components.activate(store, context);
        // The ticket's default server, or null when it lists none.
        store.setSignIn(identity, MTAuth.getProductTicket().getDefaultServer().orElse(null));
        // Bound after activation and before startQueries reads the store's attribute filters.
        Components.bind(store, "addAttributeFilter", new HostTextAttributeFilter());
        shell.setStore(store);

        connectionFactory = new MTConnectionFactoryImpl();
        // The connection factory takes the activated store, so it is set up after it.
        Components.bind(connectionFactory, "bindStore", store);
        Components.bind(connectionFactory, "bindDataSourceFactory", new DataSourceFactoryImpl());
    }

    /**
     * The unpaid ticket keeps local repositories off: the program connects to the server the ticket lists, and opens
     * the repository that the setting {@code mt.server.repository} names there.
     */
    boolean connect() {
        Optional<Server> ticketServer = MTAuth.getProductTicket().getDefaultServer();
        if (ticketServer.isEmpty()) {
            LOG.warning("The product ticket lists no server: no repository is opened.");
            return false;
        }
        try {
            // Uses the signed-in user's ID and the mt.server.password property, which
            // applySystemProperties always sets.
            HostServer server = new HostServer(URI.create(ticketServer.get().getURL()),
                    MTAuth.getUserIdentity().getUserId(), System.getProperty("mt.server.password"));
            connectionFactory.connectToServer(server).open();
            // Checks the server certificate's expiry for the ticket's server, passing the bearer
            // token as a supplier.
            new CertificateExpirationReporter().checkAndReport(ticketServer.get().getID(), ticketServer.get().getURL(),
                    ticketServer.get()::getBearerToken);
            // A repository ID that is not a number throws NumberFormatException, caught below like
            // any other failure.
            long repositoryID = Long.parseLong(System.getProperty("mt.server.repository"));
            // findRepository is called only once the server connection is open.
            connectionFactory.connectToServerRepository(store.findRepository(repositoryID)).open();
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not open the repository on " + ticketServer.get().getURL(), e);
            return false;
        }
    }

    /** The repository's document source, once a repository is open: its metadata depend on the user and languages. */
    void startDocuments() {
        documentSource = new MTDocumentSource();
        // The repository configuration serves as both configuration and session.
        Components.bind(documentSource, "setConfiguration", configuration);
        Components.bind(documentSource, "setSession", configuration);
        Components.bind(documentSource, "setCacheControl", cacheControl);
        Components.activate(documentSource, context);
        documentSource.initialize("");
        // Registered so that components looking up DocumentSource services can find it.
        framework.getBundleContext().registerService(DocumentSource.class, documentSource, null);
    }

    /**
     * The query components, in the order their references need; the references that make cycles (browser and pinned
     * queries, data provider and browser) are bound after activation, as the runtime binds optional dynamic ones.
     */
    void startQueries() {
        // One export service shared by the query actions and the browser and list sidebars.
        HostExportService exportService = new HostExportService(store);
        dataProvider = new QueryDataProvider();
        Components.bind(dataProvider, "setSession", configuration);
        Components.bind(dataProvider, "setConfiguration", configuration);
        Components.bind(dataProvider, "setConfigStore", configurationStore);
        // Each data provider goes both to the store and into the framework as an MTDataProvider
        // service.
        store.addMTDataProvider(dataProvider);
        register(MTDataProvider.class, dataProvider);
        notes = new HostNotes(store);
        store.addMTDataProvider(notes);
        register(MTDataProvider.class, notes);

        HostWidgetFactory widgetFactory = new HostWidgetFactory(store);
        widgetFactory.addModelExtension(modelExtension);
        builderFactory = new QueryBuilderFactoryImpl();
        Components.bind(builderFactory, "setConfiguration", configuration);
        Components.bind(builderFactory, "setSession", configuration);
        Components.bind(builderFactory, "setWidgetFactory", widgetFactory);
        Components.bind(builderFactory, "setIconFactory", new HostIcons());
        Components.bind(builderFactory, "setShell", shell);
        Components.bind(builderFactory, "setContentSelector", new HostContentSelectorFactory(store));
        Components.bind(builderFactory, "addModelExtension", modelExtension);
        Components.bind(builderFactory, "addDataProvider", dataProvider);
        Components.bind(builderFactory, "addDataProvider", notes);
        // Collects whatever the framework holds as AttributeDataType by now; Main registers none
        // itself.
        for (AttributeDataType type : services(AttributeDataType.class)) {
            Components.bind(builderFactory, "addDataType", type);
        }
        // Takes the attribute filters from the store, which was given one in startStore.
        for (MTAttributeFilterType filter : store.getAttributeFilters()) {
            Components.bind(builderFactory, "addAttributeFilter", filter);
        }
        Components.bind(builderFactory, "addEditor", new HostAttributeEditor());
        Components.bind(builderFactory, "addDocumentSource", documentSource);
        // Activated once its references are bound; every later component takes the activated
        // factory.
        Components.activate(builderFactory, context);

        NamedQueryProvider namedQueries = new NamedQueryProvider();
        Components.bind(namedQueries, "setDataProvider", dataProvider);
        Components.bind(namedQueries, "setBuilderFactory", builderFactory);
        // The named-query provider is handed back to the builder factory after that factory's
        // activation.
        Components.bind(builderFactory, "addQueryProvider", namedQueries);
        store.addQueryProvider(namedQueries);
        register(MTQueryProvider.class, namedQueries);

        QueryContent content = new QueryContent();
        Components.bind(content, "setSession", configuration);
        register(PluginContent.class, content);

        QueryPublishListProvider publishLists = new QueryPublishListProvider();
        Components.bind(publishLists, "setDataProvider", dataProvider);
        Components.bind(publishLists, "setBuilderFactory", builderFactory);
        register(PublishListProvider.class, publishLists);

        queryActions = new DefaultQueryActions();
        Components.bind(queryActions, "setSession", configuration);
        Components.bind(queryActions, "setBuilderFactory", builderFactory);
        Components.bind(queryActions, "setExportService", exportService);
        // The product ticket goes to both action providers.
        Components.bind(queryActions, "setProductTicket", MTAuth.getProductTicket());
        register(MTQueryActionProvider.class, queryActions);

        QueryActionProvider modelingActions = new QueryActionProvider();
        Components.bind(modelingActions, "setDataProvider", dataProvider);
        Components.bind(modelingActions, "setBuilderFactory", builderFactory);
        Components.bind(modelingActions, "setProductTicket", MTAuth.getProductTicket());
        register(ModelingActionProvider.class, modelingActions);

        browserSidebar = new BrowserSidebarService();
        Components.bind(browserSidebar, "setBinder", shell);
        Components.bind(browserSidebar, "setQueryDataProvider", dataProvider);
        Components.bind(browserSidebar, "setQueryBuilderFactory", builderFactory);
        Components.bind(browserSidebar, "addActionProvider", queryActions);
        Components.bind(browserSidebar, "setDocumentCacheControl", cacheControl);
        Components.bind(browserSidebar, "setExportService", exportService);
        Components.bind(browserSidebar, "addDocumentSource", documentSource);
        Components.activate(browserSidebar, context);

        pinnedQueries = new PinnedQueriesService();
        Components.bind(pinnedQueries, "setBinder", shell);
        Components.bind(pinnedQueries, "setDataProvider", dataProvider);
        Components.bind(pinnedQueries, "setBuilderFactory", builderFactory);
        Components.bind(pinnedQueries, "addActionProvider", queryActions);
        Components.bind(pinnedQueries, "addDocumentSource", documentSource);
        Components.activate(pinnedQueries, context);
        // Each side of these cycles is bound only after both components are activated.
        Components.bind(pinnedQueries, "setBrowserService", browserSidebar);
        Components.bind(browserSidebar, "setPinnedQueriesService", pinnedQueries);
        // The data provider, created first, gets the browser only now.
        Components.bind(dataProvider, "setBrowserService", browserSidebar);

        listSidebar = new ListSidebarService();
        Components.bind(listSidebar, "addDocumentSource", documentSource);
        Components.bind(listSidebar, "setExportService", exportService);
        Components.bind(listSidebar, "setBuilderFactory", builderFactory);
        Components.bind(listSidebar, "setBinder", shell);
        Components.bind(listSidebar, "setDataProvider", dataProvider);
        // The list sidebar takes the browser sidebar directly, so it is built after the browser.
        Components.bind(listSidebar, "setBrowserService", browserSidebar);
        Components.bind(listSidebar, "addActionProvider", queryActions);
        Components.bind(listSidebar, "setDocumentCacheControl", cacheControl);
        Components.activate(listSidebar, context);

        relationSidebar = new RelationSidebarService();
        Components.bind(relationSidebar, "setBuilderFactory", builderFactory);
        Components.bind(relationSidebar, "setBinder", shell);
        Components.bind(relationSidebar, "setDataProvider", dataProvider);
        Components.activate(relationSidebar, context);

        QueryEditorFactory editors = new QueryEditorFactory();
        Components.bind(editors, "setListSidebar", listSidebar);
        Components.bind(editors, "setBrowserSidebar", browserSidebar);
        Components.bind(editors, "setRelationSidebar", relationSidebar);
        register(EditorFactory.class, editors);

        OpenListShellAction openList = new OpenListShellAction();
        Components.bind(openList, "setDataProvider", dataProvider);
        Components.bind(openList, "setBuilderFactory", builderFactory);
        register(ShellAction.class, openList);

        QueryDropSupport dropSupport = new QueryDropSupport();
        Components.bind(dropSupport, "setStore", store);
        Components.bind(dropSupport, "setBuilderFactory", builderFactory);
        register(DropImport.class, dropSupport);

        // The sidebars are registered last, once every reference they take is bound.
        register(Sidebar.class, browserSidebar);
        register(Sidebar.class, listSidebar);
        register(Sidebar.class, relationSidebar);
    }

    private <S> void register(Class<S> type, S service) {
        // Registered with no service properties.
        framework.getBundleContext().registerService(type, service, null);
    }

    private <S> java.util.List<S> services(Class<S> type) {
        try {
            // A null filter matches every reference of the type, and getService resolves each one
            // to its service.
            return framework.getBundleContext().getServiceReferences(type, null).stream()
                    .map(framework.getBundleContext()::getService).collect(java.util.stream.Collectors.toList());
        } catch (org.osgi.framework.InvalidSyntaxException e) {
            // The exception reports a badly formed filter; with a null filter there is none to
            // parse.
            throw new IllegalArgumentException(e);
        }
    }

    static Path home() {
        // The per-user folder, .mtclient under the user's home, also holds the default settings
        // file and appdata.
        return Path.of(System.getProperty("user.home"), ".mtclient");
    }

    static Properties loadSettings() throws IOException {
        Properties settings = new Properties();
        Path file = System.getProperty("mt.settings") != null
                ? Path.of(System.getProperty("mt.settings"))
                : home().resolve("settings.properties");
        // A missing file leaves the settings empty, so every default below applies.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /** Sets the {@code 2c8.*} system properties that the parts read, and the stand-ins' settings, or their defaults. */
    static void applySystemProperties(Properties settings) {
        Path appData = home().resolve("appdata");
        setDefault(settings, "2c8.product", "MT");
        setDefault(settings, "2c8.version", "1.0.0");
        setDefault(settings, "2c8.appdata.roaming", appData.resolve("roaming").toString());
        setDefault(settings, "2c8.appdata.settings", appData.resolve("settings").toString());
        setDefault(settings, "mt.auth.user", System.getProperty("user.name"));
        setDefault(settings, "mt.server.password", "admin");
        setDefault(settings, "mt.server.repository", "1");
        setDefault(settings, "awt.useSystemAAFontSettings", "on");
        // Copies every setting into the system properties, including keys from the file that no
        // default covers.
        for (String name : settings.stringPropertyNames()) {
            System.setProperty(name, settings.getProperty(name));
        }
    }

    /**
     * Precedence is system property, then file, then default: with mt.server.repository=3 in the
     * file and -Dmt.server.repository=5 on the command line, 5 wins; with neither, 1.
     */
    private static void setDefault(Properties settings, String key, String value) {
        if (System.getProperty(key) != null) {
            settings.setProperty(key, System.getProperty(key));
        }
        settings.putIfAbsent(key, value);
    }

    /** Signs in before anything else runs: the product ticket decides what the program may open. */
    static void signIn(String[] args) {
        // Two or more arguments use the first two as user and password and ignore the rest; fewer,
        // even one, start the interactive sign-in.
        if (args.length >= 2) {
            MTAuth.startCommandline(args[0], args[1]);
        } else {
            MTAuth.startProduct();
        }
        LOG.info("Signed in as " + MTAuth.getUserIdentity().getUserId());
    }

    static void installLookAndFeel() {
        try {
            UIManager.setLookAndFeel(LOOK_AND_FEEL);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not install the look and feel " + LOOK_AND_FEEL, e);
        }
    }
}
