// Stand-in for the host application's local data source: a repository directory with its own H2 database, served in-process.
package se.pelrabex.mt.server.datasource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.server.impl.Db;
import se.pelrabex.mt.server.impl.Services;
import se.pelrabex.mt.server.impl.Session;

/** Opening a directory without a database creates one with a repository named after the directory. */
public class LocalDataSourceImpl implements LocalDataSource {

    private File directory;
    private Db db;
    private Session session;
    private boolean updated;

    public LocalDataSourceImpl(File directory) {
        this.directory = directory;
    }

    @Override
    public synchronized void open() {
        if (db == null) {
            db = Db.open(directory, directory.getName());
            session = new Session(db, UUID.randomUUID().toString(), null);
        }
    }

    @Override
    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
            session = null;
        }
    }

    @Override
    public synchronized <T> T getService(Class<T> serviceInterface) {
        if (session == null) {
            throw new IllegalStateException("The repository " + getName() + " is not open");
        }
        return Services.create(serviceInterface, session);
    }

    @Override
    public <T> T getRestService(Class<T> serviceInterface) {
        return getService(serviceInterface);
    }

    @Override
    public File getDirectory() {
        return directory;
    }

    @Override
    public String getName() {
        return directory.getName();
    }

    @Override
    public synchronized void move(File newParent) throws IOException {
        if (db != null) {
            throw new IOException("The repository " + getName() + " is open");
        }
        File target = new File(newParent, directory.getName());
        Files.move(directory.toPath(), target.toPath());
        directory = target;
    }

    /** Version 1 is the first version of the schema, so there is nothing to convert yet. */
    @Override
    public synchronized void update(Shell shell) {
        Integer version = getVersion();
        updated = version != null && version <= Db.VERSION;
        if (updated && version < Db.VERSION) {
            try (Db old = Db.open(directory, null)) {
                old.setVersion(Db.VERSION);
            }
        }
    }

    @Override
    public boolean isUpdated() {
        return updated;
    }

    @Override
    public synchronized Integer getVersion() {
        return Db.readVersion(directory);
    }
}
