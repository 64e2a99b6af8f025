// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTGroupHeader extends MTPermissionGroup {

    long getID();

    String getUUID();

    long getRepositoryID();

    boolean isRepositoryDefault();

    MTGroup expand() throws MTAccessException;
}
