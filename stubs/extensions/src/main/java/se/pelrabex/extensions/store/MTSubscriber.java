// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;

public interface MTSubscriber {

    long getId();

    boolean isUser();

    boolean isGroup();

    /** A subscriber that is neither a user nor a group: an e-mail address only. */
    default boolean isExternal() {
        return !isUser() && !isGroup();
    }

    String getEmail();

    void setEmail(String email);

    Optional<String> getFirstName();

    void setFirstName(String firstName);

    Optional<String> getLastName();

    void setLastName(String lastName);

    Optional<String> getFullName();

    default Icon getAvatar24() {
        return MTUserHeader.avatar24(getEmail(), getFullName().orElse(getEmail()));
    }

    /** IDs of a group's members. */
    Collection<Long> getMembers();

    void addMember(MTSubscriber subscriber);

    void removeMember(MTSubscriber subscriber);

    /** The groups a subscriber belongs to, as group ID and group name. */
    Collection<Map.Entry<Long, String>> getGroups();

    default boolean isMemberOfGroup(MTSubscriber group) {
        return getGroups().stream().anyMatch(entry -> entry.getKey() == group.getId());
    }

    void removeFromGroup(MTSubscriber group);

    /** IDs of the models subscribed to in the current repository. */
    Collection<Long> getModels();

    void setModels(Set<Long> models);

    void remove() throws MTAccessException;

    void save() throws MTAccessException;
}
