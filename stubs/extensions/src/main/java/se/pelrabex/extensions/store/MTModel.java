// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.type.ModelType;

public interface MTModel extends MTModelHeader {

    boolean canUserWrite();

    boolean canUserWrite(MTUser user);

    String getTitle(MTLanguageHeader language);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    boolean isTranslated(MTLanguageHeader language);

    void setTranslated(MTLanguageHeader language, boolean translated);

    void setPrefix(String prefix);

    void setPrefixLocked(boolean locked);

    void setType(ModelType type);

    String getReferenceID();

    MTAttribute getAttribute(MTAttributeTypeHeader type);

    WorkflowState getWorkflowState();

    MTRevisionInfo getRevision();

    List<MTRevisionLogEntry> getRevisionLog();

    MTRevisionOperation createRevision();

    MTUserHeader getCreatedBy();

    MTUserHeader getLastModifiedBy();

    MTUserHeader getOwner();

    void setOwner(MTUserHeader owner);

    MTGroupHeader getGroup();

    void setGroup(MTPermissionGroup group);

    MTPermissions getPermissions();

    void setPermissions(int permissions);

    Set<MTUserHeader> getMaintainers();

    void setMaintainers(Set<MTUserHeader> maintainers);

    Set<MTUserHeader> getReviewers();

    void setReviewers(Set<MTUserHeader> reviewers);

    Set<MTUserHeader> getApprovers();

    void setApprovers(Set<MTUserHeader> approvers);

    Set<MTSubscriber> getSubscribers();

    void setSubscribers(Set<MTSubscriber> subscribers);

    List<MTModel> findBreakdowns() throws MTAccessException;

    boolean remove() throws MTRemoteChangeException;

    void save() throws MTRemoteChangeException;
}
