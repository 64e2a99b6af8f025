/*
 * Starts the shared authentication session once and keeps its identity, avatar and product ticket
 * in static fields. It hands these to the rest of the application wrapped in the extension
 * interfaces. start must run before any getter is used, because the wrappers read the stored
 * objects and the web folder endpoint that start creates. The product ticket wrapper combines the
 * ticket's own claims with an optional local claims.properties file to decide which features and
 * limits apply. Servers are wrapped in the same delegating way.
 */
package se.pelrabex.mt.auth;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.auth.AppsAuth;
import se.pelrabex.auth.AppsAvatar;
import se.pelrabex.auth.AppsIdentity;
import se.pelrabex.auth.AppsServer;
import se.pelrabex.auth.AppsTicket;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.auth.WebFolder;
import se.pelrabex.mt.auth.internal.MtAsEndpoint;

/**
 *
 * Make the authentication library available to other parts of the application.
 *
 */
public class MTAuth {

    /**
     * Set by start and read by the getters; null until start has run.
     */
    private static AppsIdentity userIdentity;
    private static AppsAvatar avatar;
    private static AppsTicket productTicket;
    /**
     * Created in start; the AuthService web folder lookup goes through it, so that call needs
     * start to have run first.
     */
    private static MtAsEndpoint as;

    private static final Logger LOG = Logger.getLogger(MTAuth.class.getName());

    /**
     * Start the authentication for running from command line.
     *
     * @param username the username
     * @param password the password
     */
    public static void startCommandline(String username, String password) {
        start(username, password);
    }

    /**
     * Start the authentication.
     */
    public static void startProduct() {
        start(null, null);
    }

    /**
     * Start the authentication. If username and password is provided command line mode is assumed.
     *
     * @param username the username
     * @param password the password
     */
    public static void start(String username, String password) {
        // Only the identity and ticket are checked, so a repeat call is rejected whenever a
        // previous start stored either of them.
        if (userIdentity != null || productTicket != null) {
            throw new IllegalStateException("Product already started.");
        }

        // Either value missing selects the interactive product path; both must be present for
        // command-line login.
        if (username == null || password == null) {
            // The version property keeps only its first whitespace-separated token, so "2.1 beta"
            // becomes "2.1". The two auth folders are the roaming app-data folder plus auth and
            // its parent plus auth, for example /x/app/auth and /x/auth for a roaming folder of
            // /x/app. The session token comes from the environment, not from a system property.
            AppsAuth.startProduct(System.getProperty("2c8.product"),
                    System.getProperty("2c8.version").split("\\s")[0],
                    System.getenv("se.pelrabex.idp.sessionToken"),
                    Path.of(System.getProperty("2c8.appdata.roaming")).resolve("auth"),
                    Path.of(System.getProperty("2c8.appdata.roaming")).getParent().resolve("auth"));
        } else {
            AppsAuth.startProductCommandLine(System.getProperty("2c8.product"),
                    System.getProperty("2c8.version").split("\\s")[0], username, password);
        }

        as = new MtAsEndpoint();
        // The session objects are read only after the start call above has returned, so they
        // reflect the completed login.
        userIdentity = AppsAuth.getUserIdentity();
        avatar = AppsAuth.getAvatar();
        productTicket = AppsAuth.getProductTicket();
    }

    public static void shutdown() {
        AppsAuth.shutdown();
    }

    /**
     * Gets the user identity.
     */
    public static UserIdentity getUserIdentity() {
        // A new wrapper is made on each call and delegates to the stored identity, so start must
        // have run before its methods are used.
        return convertAppsIdentity(userIdentity);
    }

    /**
     * Get the user avatar.
     */
    public static UserAvatar getAvatar() {
        return convertAppsAvatar(avatar);
    }

    public static ProductTicket getProductTicket() {
        // Each call builds a new wrapper, which reads claims.properties when it is created. A
        // later call therefore picks up changes to that file, while an existing wrapper keeps what
        // it read.
        return convertAppsTicket(productTicket);
    }

    public static AuthService getAuthService() {
        // The returned service looks up the identity, avatar and ticket through the static getters
        // on every call, so each call yields fresh wrappers around the stored objects.
        return new AuthService() {
            @Override
            public UserIdentity getUserIdentity() {
                return MTAuth.getUserIdentity();
            }

            @Override
            public UserAvatar getUserAvatar() {
                return MTAuth.getAvatar();
            }

            @Override
            public ProductTicket getProductTicket() {
                return MTAuth.getProductTicket();
            }

            @Override
            public List<WebFolder> getWebFolders() {
                return as.getWebFolders();
            }
        };
    }

    /**
     * Every method forwards to the wrapped identity, including forgetMe.
     */
    private static UserIdentity convertAppsIdentity(AppsIdentity id) {
        return new UserIdentity() {
            @Override
            public String getUserId() { return id.getUserId(); }

            @Override
            public String getEmail() { return id.getEmail(); }

            @Override
            public String getFirstName() { return id.getFirstName(); }

            @Override
            public String getLastName() { return id.getLastName(); }

            @Override
            public boolean isRememberMe() { return id.isRememberMe(); }

            @Override
            public void forgetMe() { id.forgetMe(); }
        };
    }

    private static UserAvatar convertAppsAvatar(AppsAvatar avatar) {
        return new UserAvatar() {
            @Override
            public String base64(AvatarSize size) { return avatar.base64(toInt(size)); }

            @Override
            public Icon icon(AvatarSize size) { return avatar.icon(toInt(size)); }

            // Maps the size enum to the pixel size the avatar library expects, e.g. SIZE_48 to 48.
            // The throw is reached only for a constant not covered by the four cases.
            private int toInt(AvatarSize size) {
                switch (size) {
                    case SIZE_24: return 24;
                    case SIZE_48: return 48;
                    case SIZE_64: return 64;
                    case SIZE_256: return 256;
                }
                throw new IllegalArgumentException("Invalid size: " + size);
            }
        };
    }

    /**
     * Get claims mapped to icons.
     *
     * @return key is the claim name and the value is the icon name
     */
    public static Map<String, String> getAllClaimNamesAndIconNames() {
        // A TreeMap keeps the claims in alphabetical key order, and a new map is built on every
        // call. Several claims share an icon, such as table.png. These keys are also the set that
        // getEnabledClaims checks.
        Map<String, String> claimList = new TreeMap<>();
        claimList.put("admin-tool", "wrench.png");
        claimList.put("browser", "binocular.png");
        claimList.put("constrain-proportions", "lock.png");
        claimList.put("edit-color-profiles", "painters_palette.png");
        claimList.put("edit-custom-relations", "graph_connection_directed.png");
        claimList.put("edit-languages", "environment.png");
        claimList.put("edit-layers", "layers.png");
        claimList.put("edit-lists", "list.png");
        claimList.put("edit-matrices", "table.png");
        claimList.put("grid", "table.png");
        claimList.put("home-model", "home.png");
        claimList.put("id-and-permissions", "id_card.png");
        claimList.put("maintenance-roles", "workflow.png");
        claimList.put("margins", "fit_to_size.png");
        claimList.put("model-tree", "document_empty_landscape.png");
        claimList.put("multiple-import-export", "box_open.png");
        claimList.put("multiple-local-repos", "box_open.png");
        claimList.put("publish", "newspaper.png");
        claimList.put("remote-repos", "cubes.png");
        claimList.put("reuse-in-local-repo", "objects.png");
        claimList.put("show-label", "text_view.png");
        claimList.put("table", "table.png");
        claimList.put("validate", "clipboard_checks.png");
        return claimList;
    }

    private static Optional<Properties> loadSavedClaims() {
        // The file sits directly in the settings folder named by the system property.
        final Path propertiesFile = Path.of(Paths.get(System.getProperty("2c8.appdata.settings")).toString(), "claims.properties");
        try {
            // A missing file is a normal case and yields empty without logging; only a read
            // failure is logged.
            if (Files.exists(propertiesFile)) {
                Properties claimsProperties = new Properties();
                try (BufferedReader reader = new BufferedReader(new FileReader(propertiesFile.toFile()))) {
                    claimsProperties.load(reader);
                }
                return Optional.of(claimsProperties);
            } else {
                return Optional.empty();
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to load claims property file", ex);
        }
        return Optional.empty();
    }

    private static ProductTicket convertAppsTicket(AppsTicket ticket) {
        return new ProductTicket() {
            // Field initializers run once per wrapper, so the file is read when getProductTicket
            // builds this object. isLite holds only when the file exists and sets local-repos to
            // exactly "true".
            private final Properties claims = loadSavedClaims().orElse(null);
            private final boolean isLite = claims != null && "true".equals(claims.getProperty("local-repos"));

            @Override
            public String getProduct() { return ticket.getProduct(); }

            @Override
            public String getVersion() { return ticket.getVersion(); }

            @Override
            public Instant validUntil() { return ticket.validUntil(); }

            @Override
            public boolean isLocalRepositoriesEnabled() {
                // Because isLite already requires local-repos to be "true", this is true in lite
                // mode. Otherwise it is false, since isClaimEnabled excludes local-repos when not
                // lite.
                return isClaimEnabled("local-repos");
            }

            @Override
            public boolean isDemoLicense() {
                // Read from the ticket's own claims, not from claims.properties.
                return "true".equals(ticket.getClaims().get("demo"));
            }

            @Override
            public List<Server> getServers() {
                return (List<Server>) ticket.getServers().stream().map(MTAuth::convertAppsServer).collect(Collectors.toList());
            }

            @Override
            public Optional<Server> getDefaultServer() {
                return ticket.getDefaultServer().map(MTAuth::convertAppsServer);
            }

            @Override
            public Set<String> getAuthorizedPlugins() {
                return ticket.getAuthorizedPlugins();
            }

            @Override
            public int getRepositoryLimits()  {
                // An explicit claim wins and is parsed as an int, so a non-numeric value throws
                // NumberFormatException. Without the claim, a demo license allows 3 repositories
                // and any other license is unlimited.
                String limit = ticket.getClaims().get("repository-limit");
                if (limit != null) {
                    return Integer.parseInt(limit);
                } else {
                    if (isDemoLicense()) {
                        return 3;
                    } else {
                        return Integer.MAX_VALUE;
                    }
                }
            }

            @Override
            public int getModelLimits() {
                // Same pattern as the repository limit: claim value first, then 10 for a demo
                // license, else Integer.MAX_VALUE.
                String limit = ticket.getClaims().get("model-limit");
                if (limit != null) {
                    return Integer.parseInt(limit);
                } else {
                    if (isDemoLicense()) {
                        return 10;
                    } else {
                        return Integer.MAX_VALUE;
                    }
                }
            }

            @Override
            public int getSymbolLimits() {
                // Same pattern again, with a demo default of 200 symbols.
                String limit = ticket.getClaims().get("symbol-limit");
                if (limit != null) {
                    return Integer.parseInt(limit);
                } else {
                    if (isDemoLicense()) {
                        return 200;
                    } else {
                        return Integer.MAX_VALUE;
                    }
                }
            }

            @Override
            public Set<String> getEnabledClaims() {
                // Only the names in the icon map are tested, so local-repos never appears in the
                // result even when enabled. Outside lite mode every listed name is returned.
                Map<String, String> claims = MTAuth.getAllClaimNamesAndIconNames();
                return claims.keySet().stream().filter(this::isClaimEnabled).collect(Collectors.toSet());
            }

            @Override
            public boolean isAdminToolEnabled() {
                return isClaimEnabled("admin-tool");
            }

            @Override
            public boolean isBrowserEnabled() {
                return isClaimEnabled("browser");
            }

            @Override
            public boolean isConstrainProportionsEnabled() {
                return isClaimEnabled("constrain-proportions");
            }

            @Override
            public boolean isEditColorProfilesEnabled() {
                return isClaimEnabled("edit-color-profiles");
            }

            @Override
            public boolean isEditCustomRelationsEnabled() {
                return isClaimEnabled("edit-custom-relations");
            }

            @Override
            public boolean isEditLanguagesEnabled() {
                return isClaimEnabled("edit-languages");
            }

            @Override
            public boolean isEditLayersEnabled() {
                return isClaimEnabled("edit-layers");
            }

            @Override
            public boolean isEditListsEnabled() {
                return isClaimEnabled("edit-lists");
            }

            @Override
            public boolean isEditMatricesEnabled() {
                return isClaimEnabled("edit-matrices");
            }

            @Override
            public boolean isGridEnabled() {
                return isClaimEnabled("grid");
            }

            @Override
            public boolean isHomeModelEnabled() {
                return isClaimEnabled("home-model");
            }

            @Override
            public boolean isIdAndPermissionsEnabled() {
                return isClaimEnabled("id-and-permissions");
            }

            @Override
            public boolean isMaintenanceRolesEnabled() {
                return isClaimEnabled("maintenance-roles");
            }

            @Override
            public boolean isMarginsEnabled() {
                return isClaimEnabled("margins");
            }

            @Override
            public boolean isModelTreeEnabled() {
                return isClaimEnabled("model-tree");
            }

            @Override
            public boolean isMultipleImportExportEnabled() {
                return isClaimEnabled("multiple-import-export");
            }

            @Override
            public boolean isMultipleLocalReposEnabled() {
                return isClaimEnabled("multiple-local-repos");
            }

            @Override
            public boolean isPublishEnabled() {
                return isClaimEnabled("publish");
            }

            @Override
            public boolean isRemoteReposEnabled() {
                return isClaimEnabled("remote-repos");
            }

            @Override
            public boolean isReuseInLocalRepoEnabled() {
                return isClaimEnabled("reuse-in-local-repo");
            }

            @Override
            public boolean isShowLabelEnabled() {
                return isClaimEnabled("show-label");
            }

            @Override
            public boolean isTableEnabled() {
                return isClaimEnabled("table");
            }

            @Override
            public boolean isValidateEnabled() {
                return isClaimEnabled("validate");
            }

            // Outside lite mode every claim except local-repos counts as enabled. In lite mode a
            // claim is enabled only if the file sets it to "true". For example, a file with
            // local-repos=true and publish=false enables local repositories but not publishing,
            // and a claim absent from the file is disabled.
            private boolean isClaimEnabled(String claim) {
                if (!isLite) {
                    /* Return as a standard result for not running lite.
                     * This can be made more fine grained if license file for lite restricts more claims.
                     */
                    return !"local-repos".equals(claim);
                }
                return "true".equals(claims.getProperty(claim));
            }
        };
    }

    /**
     * Wraps a ticket server so that every method forwards to it, except the IDP access token,
     * which comes from the session as a whole.
     */
    private static Server convertAppsServer(AppsServer server) {
        return new Server() {
            @Override
            public String getID() { return server.getID(); }

            @Override
            public String getName() { return server.getName(); }

            @Override
            public String getURL() { return server.getURL(); }

            @Override
            public boolean isAdmin() { return server.isAdmin(); }

            @Override
            public boolean isCreateRepositories() { return server.isCreateRepositories(); }

            @Override
            public boolean isAcceptDrafts() { return server.isAcceptDrafts(); }

            @Override
            public String getBearerToken() { return server.getBearerToken(); }

            @Override
            public String getIdpAccessToken() {
                // A connection failure is logged as a warning and null is returned instead of
                // propagating the exception.
                try {
                    return AppsAuth.getIDPAccessToken();
                } catch (ConnectException ex) {
                    LOG.log(Level.WARNING, "Failed to get token", ex);
                }
                return null;
            }

            @Override
            public void invalidateTicket() { server.invalidateTicket(); }
        };
    }
}
