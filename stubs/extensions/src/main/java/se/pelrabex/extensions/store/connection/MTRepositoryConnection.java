// Stand-in for the host application's extension API (se.pelrabex.extensions.store.connection).
package se.pelrabex.extensions.store.connection;

import java.io.File;
import java.util.Date;

/** A connection to one repository. */
public interface MTRepositoryConnection extends MTConnection {

    Long getRepositoryID();

    String getRepositoryUUID();

    String getName();

    /** Renames the repository; false when that failed. */
    boolean renameTo(String name);

    /** Deletes the repository; false when that failed. */
    boolean delete();

    Date getCreated();

    Date getLastModified();

    int getModelCount();

    File getSettingsDirectory();

    /** Whether the repository's data is of the current version. */
    boolean isCurrentVersion();

    void updateToCurrentVersion();
}
