// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTUser extends MTUserHeader {

    String getFirstName();

    String getLastName();

    void setFirstName(String firstName);

    void setLastName(String lastName);

    boolean isAdmin();

    void setEnabled(boolean enabled);

    boolean hasPrivileges(RepositoryPrivilege... privileges);

    MTPermissions getDefaultPermissions(long repositoryID);

    MTGroupHeader getDefaultGroup(long repositoryID);

    void save() throws MTAccessException;
}
