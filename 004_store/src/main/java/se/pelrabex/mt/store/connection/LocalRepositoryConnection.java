/*
 * Represents a repository kept in a local directory and backed by a LocalDataSource from the
 * factory. Version, dates and model count come from inherited property helpers over properties
 * loaded in the constructor. Several operations that need a server throw
 * UnsupportedOperationException. Rename and delete act on the directory itself, and close releases
 * the data source and clears the store's connection.
 */
package se.pelrabex.mt.store.connection;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.tools.text.StringUtil;

public class LocalRepositoryConnection extends RepositoryConnection implements MTLocalRepositoryConnection {

    private LocalDataSource dataSource;
    private final Shell shell;

    public LocalRepositoryConnection(Shell shell, MTStoreImpl store, DataSourceFactory factory, File directory) {
        super(store, factory);
        dataSource = factory.createLocalDataSource(directory);
        this.shell = shell;
        loadProperties();
    }

    @Override
    public boolean isServerConnection() {
        return false;
    }

    /**
     * Current when the stored databaseVersion equals the factory's version. A missing property
     * reads as 0, which matches only a factory version of 0.
     */
    @Override
    public boolean isCurrentVersion() {
        int version = getIntegerProperty("databaseVersion", 0);
        return (version == getFactory().getVersion());
    }

    public boolean isTemplate() {
        return false;
    }

    public void setTemplate(boolean template) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void setStatus(String status) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void setProgress(Double progress) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public Optional<Double> getProgress() {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * After the data source update, a reported success records the factory's version and persists
     * it. Otherwise a version reported by the data source is recorded, but storeProperties() is
     * not called in that branch.
     */
    @Override
    public void updateToCurrentVersion() {
        dataSource.update(shell);
        if (dataSource.isUpdated()) {
            setIntegerProperty("databaseVersion", getFactory().getVersion());
            storeProperties();
        } else if (dataSource.getVersion() != null) {
            setIntegerProperty("databaseVersion", dataSource.getVersion());
        }
    }

    @Override
    public LocalDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public Long getRepositoryID() {
        // A local connection always reports id 1.
        return (long) 1;
    }

    @Override
    public String getRepositoryUUID() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public File getSettingsDirectory() {
        return dataSource.getDirectory();
    }

    @Override
    public Date getCreated() {
        // Null when the property is absent; otherwise the result of StringUtil.parseDate.
        String s = getStringProperty("created");
        return (s == null ? null : StringUtil.parseDate(s));
    }

    @Override
    public Date getLastModified() {
        String s = getStringProperty("lastModified");
        return (s == null ? null : StringUtil.parseDate(s));
    }

    @Override
    public int getModelCount() {
        return getIntegerProperty("modelCount", 0);
    }

    @Override
    public String getName() {
        return dataSource.getName();
    }

    public String getStatus() {
        return "ONLINE";
    }

    /**
     * Deletes the whole directory tree. An IOException is rethrown unchecked.
     */
    @Override
    public boolean delete() {
        try {
            return deleteFile(dataSource.getDirectory());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies the stored creation date to the current repository only when its time is exactly
     * midnight (00:00 is copied, 14:30 is not). Retitles and saves the repository when its title
     * differs from this connection's name.
     */
    @Override
    protected void initializeRepository() {
        MTRepository r = getStore().getCurrentRepository();
        String s = getStringProperty("created");
        if (s != null && !s.isEmpty()) {
            Date d = StringUtil.parseDate(s);
            if (d != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0) {
                    r.setCreationDate(d);
                }
            }
        }
        if (!r.getTitle().equals(getName())) {
            r.setTitle(getName());
            r.save();
        }
    }

    /**
     * Renames within the same parent directory. On success, a data source for the new path
     * replaces the old one. On failure this returns false and leaves the data source as it was.
     */
    @Override
    public boolean renameTo(String name) {
        File newFile = new File(dataSource.getDirectory().getParentFile(), name);
        if (dataSource.getDirectory().renameTo(newFile)) {
            dataSource = getFactory().createLocalDataSource(newFile);
            return true;
        }
        return false;
    }

    @Override
    public void open() {
        Logger.getLogger(LocalRepositoryConnection.class.getName()).log(Level.INFO,
                String.format("Open local repository '%s'", getName()));
        super.open();
    }

    /**
     * Closes in order: the superclass, then the data source, then the store's data source
     * connection is cleared.
     */
    @Override
    public void close() {
        super.close();
        getDataSource().close();
        getStore().setDataSourceConnection(null);
    }

    public void move(File newParent) throws IOException {
        dataSource.move(newParent);
    }

    /**
     * Depth first: children are deleted before their directory, and their results are ignored.
     * Returns whether the given file itself was deleted. If a directory's listing is null, it
     * returns false without deleting anything.
     */
    private boolean deleteFile(File file) throws IOException {
        if (file.isDirectory()) {
            File[] fileArray = file.listFiles();
            if (fileArray == null) {
                return false;
            } else {
                for (File subFile : fileArray) {
                    deleteFile(subFile);
                }
            }
        }
        return file.delete();
    }

}
