/*
 * Base for repository connections. It keeps a string settings map that is saved to
 * repository.properties in the subclass's settings directory, and it fires property change events
 * when a value changes. open and close drive the store through a fixed sequence. open registers
 * this connection, applies a default color scheme once per repository, lets the subclass
 * initialize, saves settings and sets up workspace configuration. close records summary values
 * such as the dates, model count and database version, then saves and tears down. Subclasses
 * supply the settings directory, identity, metadata and initializeRepository.
 */
package se.pelrabex.mt.store.connection;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.tools.text.StringUtil;

public abstract class RepositoryConnection extends DataSourceConnection implements MTRepositoryConnection {

    /**
     * Holds only strings: booleans are stored as "1" or "0" and integers as decimal text, so every
     * typed getter parses from here.
     */
    private final Properties props = new Properties();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Null means no workspace is chosen; close resets it to null.
     */
    protected Long workspaceID;

    public RepositoryConnection(MTStoreImpl store, DataSourceFactory factory) {
        super(store, factory);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }
    
    public abstract File getSettingsDirectory();
    
    public abstract Long getRepositoryID();

    public abstract String getName();

    public abstract int getModelCount();

    public abstract Date getCreated();

    public abstract Date getLastModified();
    
    public abstract boolean delete();
    
    public abstract boolean renameTo(String name);
    
    abstract void initializeRepository();

    public Long getWorkspaceID() {
        return workspaceID;
    }

    public void setWorkspaceID(Long workspaceID) {
        this.workspaceID = workspaceID;
    }

    public void updateWorkspace() {
        // The workspace is switched only when the connection is open and the requested ID differs
        // from the current one. With workspaceID 7 and current 5, the store switches,
        // configuration is rebuilt and workspaceOpened fires. With both 7, nothing happens. A null
        // current workspace counts as different.
        Long current = getStore().getCurrentWorkspace() == null ? null : Long.valueOf(getStore().getCurrentWorkspace().getID());
        if (isOpen() && getWorkspaceID() != null && !getWorkspaceID().equals(current)) {
            getStore().updateWorkspace(getWorkspaceID());
            setupConfiguration();
            getStore().workspaceOpened();
        }
    }

    public boolean isCurrentVersion() {
        return true;
    }

    public void updateToCurrentVersion() {
    }

    @Override
    public void open() {
        getDataSource().open();
        // The store must hold this connection before setupColorProfile, which reaches the current
        // repository and server through the store.
        getStore().setDataSourceConnection(this);
        setupColorProfile();
        initializeRepository();
        // Saves the hasCheckedDefaultProfiles flag and any values initializeRepository set, before
        // the base open runs.
        storeProperties();
        setupConfiguration();
        // Checked exceptions from the base open are wrapped unchecked; in that case
        // repositoryOpened is never called.
        try {
            super.open();
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        getStore().repositoryOpened();
    }

    @Override
    public void close() {
        // Summary values are gathered while the repository is still open, before
        // repositoryClosing. storeProperties runs again afterwards, so values changed by closing
        // listeners are also written.
        savePropertiesOnClose();
        getStore().repositoryClosing();
        storeProperties();
        removeConfiguration();
        setWorkspaceID(null);
        super.close();
    }

    public void storePropertiesForNewRepository(Map<String, String> props) {
        // Existing keys are overwritten. Each change fires an event before the single save at the
        // end.
        props.entrySet().stream().forEach(entry -> setStringProperty(entry.getKey(), entry.getValue()));
        storeProperties();
    }

    private void setupConfiguration() {
        MTWorkspace ws = getStore().getCurrentWorkspace();
        ConfigurationHandler configHandler = getStore().getConfigurationHandler();
        if (ws != null && configHandler != null) {
            configHandler.setupConfiguration(ws);
        }
    }

    private void removeConfiguration() {
        ConfigurationHandler configHandler = getStore().getConfigurationHandler();
        if (configHandler != null) {
            configHandler.removeConfiguration();
        }
    }

    private void setupColorProfile() {
        // The default profile is tried once per repository. The flag is set after the attempt even
        // when no path is set, the file is missing or the lookup fails. A scheme is assigned only
        // if the repository has none.
        boolean hasChecked = getBooleanProperty("hasCheckedDefaultProfiles", false);
        if (!hasChecked) {
            MTRepository repo = getStore().getCurrentRepository();
            String path = getStringProperty("defaultColorProfile");
            if (path != null) {
                File defaultProfile = new File(path);
                if (defaultProfile != null && defaultProfile.exists()) {
                    try {
                        MTColorSchemeHeader current = repo.findColorScheme();
                        if (current == null) {
                            getStore().getServer().findColorSchemes();
                            // scheme name is the file name without its four-character extension
                            String name = defaultProfile.getName().substring(0, defaultProfile.getName().length() - 4);
                            // For a file named blue.xml the lookup name is blue. A file name
                            // shorter than four characters makes substring throw, and the catch
                            // below logs it.
                            MTColorSchemeHeader scheme = getStore().getServer().findColorScheme(name);
                            if (scheme != null) {
                                repo.setColorScheme(scheme);
                                repo.save();
                            }
                        }
                    }
                    catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                }
            }
            setBooleanProperty("hasCheckedDefaultProfiles", true);
        }
        // Runs on every open, whether or not the default profile was checked.
        getStore().updateColorScheme();
    }

    public String getStringProperty(String key) {
        return (String) props.get(key);
    }

    /**
     * A missing or non-numeric value yields the default: "12" gives 12, while "abc" or no value
     * gives defaultValue.
     */
    public int getIntegerProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(getStringProperty(key));
        }
        catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * A missing or empty value gives the default. Only "1" is true; "0", "true" or any other text
     * is false.
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getStringProperty(key);
        if (value == null || value.length() == 0)
            return defaultValue;
        return "1".equals(value);
    }

    public void setStringProperty(String key, String value) {
        String oldValue = getStringProperty(key);
        // An event fires only when the value actually changes, so repeated equal writes stay
        // silent. value must not be null, because Properties rejects null values.
        if (oldValue == null || !oldValue.equals(value)) {
            props.setProperty(key, value);
            pcs.firePropertyChange(key, oldValue, value);
        }
    }

    public void setIntegerProperty(String key, int value) {
        setStringProperty(key, "" + value);
    }

    public void setBooleanProperty(String key, boolean value) {
        setStringProperty(key, value ? "1" : "0");
    }

    /**
     * An event fires only if a value was present, with null as the new value.
     */
    public Object removeProperty(String key) {
        Object val = props.remove(key);
        if (val != null)
            pcs.firePropertyChange(key, val, null);
        return val;
    }

    /**
     * A missing file leaves the map unchanged. Loaded entries are added to the current map, and
     * read errors are logged rather than thrown.
     */
    final void loadProperties() {
        File propsFile = getPropertiesFile();
        if (propsFile.exists()) {
            try (FileInputStream stream = new FileInputStream(propsFile)) {
                props.load(stream);
            }
            catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Rewrites the whole map each time and creates the settings directory if needed. Write errors
     * are logged and not thrown.
     */
    final void storeProperties() {
        File propsFile = getPropertiesFile();
        if (!propsFile.getParentFile().exists())
            propsFile.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(propsFile)) {
            props.store(stream, "");
        }
        catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    private File getPropertiesFile() {
        return new File(getSettingsDirectory(), "repository.properties");
    }

    /**
     * The language is stored as its UUID, or an empty string when none is selected. Dates are
     * written only when present.
     */
    private void savePropertiesOnClose() {
        MTLanguage lang = getStore().getCurrentLanguage();
        String langUUID = (lang == null) ? "" : lang.getUUID();
        setStringProperty("repDefaultLanguage", langUUID);
        MTRepository repo = getStore().findRepository(getRepositoryID());
        Date lastModified = repo.getLastModifiedDate();
        if (lastModified != null)
            setStringProperty("lastModified", StringUtil.dateTime(lastModified));
        Date created = repo.getCreationDate();
        if (created != null)
            setStringProperty("created", StringUtil.dateTime(created));
        long count = repo.findModelCount();
        setStringProperty("modelCount", "" + count);
        // A failure to read the database version is logged, so close still goes on.
        try {
            StoreService svc = getStore().service(StoreService.class);
            setIntegerProperty("databaseVersion", svc.getDatabaseVersion());
        }
        catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
        storeProperties();
    }
}
