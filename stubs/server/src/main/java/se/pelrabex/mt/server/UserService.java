// Stand-in for the repository server's user service: users, groups and roles.
package se.pelrabex.mt.server;

import java.util.List;

public interface UserService {

    List<ValueMap> getUsers(List<String> usernames);

    List<ValueMap> getUserHeaders(List<String> usernames);

    List<String> getUserNames(boolean includeDisabled);

    void saveUser(ValueMap user);

    void removeUser(String username);

    /** Makes the user a member of the repository's default group (created when missing). */
    void addUserToRepository(long repositoryID, String username);

    void setGlobalID(String username, String globalID);

    /** The repository's groups ("GroupEntity"). */
    List<ValueMap> getGroups(long repositoryID);

    Long saveGroup(ValueMap group);

    void removeGroup(long id);

    List<ValueMap> getUserHeadersInGroup(long groupID);

    Long saveRole(ValueMap role);

    void removeRole(long id);

    List<ValueMap> getUserHeadersInRole(long roleID);
}
