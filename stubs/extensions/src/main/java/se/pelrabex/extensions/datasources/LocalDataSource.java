// Stand-in for the host application's extension API: a repository kept in a directory on this computer.
package se.pelrabex.extensions.datasources;

import java.io.File;
import java.io.IOException;

import se.pelrabex.extensions.ui.Shell;

public interface LocalDataSource extends DataSource {

    File getDirectory();

    /** The repository's name, which is the directory's name. */
    String getName();

    void close();

    /** Moves the repository's directory into the new parent directory. */
    void move(File newParent) throws IOException;

    /** Brings the repository's database up to the current version. */
    void update(Shell shell);

    /** Whether the last update brought the database to the current version. */
    boolean isUpdated();

    /** The database's version, or null when it cannot be read. */
    Integer getVersion();
}
