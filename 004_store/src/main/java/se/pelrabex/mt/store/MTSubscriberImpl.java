/*
 * Holds one subscriber record, either a person or a group, in local fields that mirror a ValueMap,
 * and persists it through NotificationService. It can be saved alone via save, or in a bulk
 * operation via getBulkSaveValueMap followed by postBulkSave. Fields are read from the map at
 * construction and written back by toValueMap only when saving. Membership edits update both sides
 * of the link in memory: the group's member ids and the member's group entries. After any save,
 * postSave adopts the server-assigned id and tells the store whether the subscriber was added or
 * changed. Once remove succeeds, later saves are skipped.
 */
package se.pelrabex.mt.store;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Represents a subscriber of the store, either a single person or a group.
 */
public class MTSubscriberImpl extends AbstractMTImpl implements MTSubscriber, BulkSaveable {

  /**
   * Same instance is refilled by every toValueMap call and handed to the service; save requires it
   * to be FULL (assertFull).
   */
  private final ValueMap valueMap;

  private long id;
  private boolean group;
  private String email;
  private String firstName;
  private String lastName;
  private String user;
  /**
   * Members are written into the map only when this is set, so a member set loaded from the server
   * is not rewritten on every save; toValueMap clears it after writing.
   */
  private boolean membersModified = false;
  private Collection<Long> members = new HashSet<>();
  /**
   * Each entry pairs a group id with that group's full name, or an empty string if it has none,
   * captured when addToGroup ran.
   */
  private Collection<Map.Entry<Long, String>> groups = new HashSet<>();
  /**
   * Holds model ids for the current repository only; the constructor drops ids of other
   * repositories.
   */
  private Set<Long> models = new HashSet<>();

  /**
   * Set by a successful remove; from then on save returns without contacting the service.
   */
  private boolean removed;

  /**
   * Builds an unsaved subscriber: id stays 0, which postSave later reads as "new" and reports as
   * an addition.
   */
  MTSubscriberImpl(MTStoreImpl store, String email, boolean group) {
    super(store);
    this.group = group;
    this.valueMap = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
    this.email = email;
    this.firstName = null;
    this.lastName = null;
    this.user = null;
  }

  public MTSubscriberImpl(MTStoreImpl store, ValueMap valueMap) {
    super(store);
    this.valueMap = valueMap;
    // Rejects maps of any other entity type before any field is read.
    if (!"SubscriberEntity".equals(valueMap.getEntityTypeName())) {
      throw new IllegalArgumentException("Wrong entity type name: " + valueMap.getEntityTypeName()
              + ": Expected \"SubscriberEntity\"");
    }
    this.id = valueMap.getLong("ID");
    this.group = valueMap.getBoolean("isGroup");
    this.email = valueMap.getString("email");
    this.firstName = valueMap.getString("firstName");
    this.lastName = valueMap.getString("lastName");
    this.user = valueMap.getString("user");
    // Members and groups come straight from the map; members go back into it only after addMember
    // or removeMember.
    this.members = valueMap.getSet("members");
    this.groups = valueMap.getSet("groups");
    // model ids paired with their repository id; keep only those of the current repository
    var allModels = (Set<Map.Entry<Long, Long>>) valueMap.getSet("models");
    // The repository id in each entry is unboxed for the comparison; e.g. entries {5→1, 6→2} with
    // current repository 1 leave models = {5}.
    models = allModels.stream()
            .filter(e -> e.getValue() == getStore().getCurrentRepository().getID())
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
  }

  @Override
  public long getId() {
    return id;
  }

  public boolean isUser() {
    return user != null;
  }

  @Override
  public boolean isGroup() {
    return group;
  }

  @Override
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Optional<String> getFirstName() {
    return Optional.ofNullable(firstName);
  }

  @Override
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public Optional<String> getLastName() {
    return Optional.ofNullable(lastName);
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  @Override
  public Optional<String> getFullName() {
    var first = getFirstName();
    var last = getLastName();
    if (first.isEmpty() && last.isEmpty()) {
      return Optional.empty();
    }
    // Each part is trimmed and a single space is put before the last name; e.g. first " Ann" and
    // last "Lee " give "Ann Lee".
    return Optional.of(first.orElse("").trim() + last.map(s -> " " + s.trim()).orElse(""));
  }

  public Collection<Long> getMembers() {
    // Returns a copy, so callers cannot change the member set without going through
    // addMember/removeMember.
    return new HashSet<>(members);
  }

  public void addMember(MTSubscriber subscriber) {
    // Only a group may receive members, and only a non-group may be one; both checks run before
    // anything is changed.
    if (!isGroup()) {
      throw new IllegalStateException("Members can only be added to groups.");
    }
    if (subscriber.isGroup()) {
      throw new IllegalStateException("Groups cannot be added as members.");
    }
    members.add(subscriber.getId());
    membersModified = true;
    // The reverse link (this group listed on the member) is kept only when the member is this
    // implementation; other MTSubscriber types get no group entry.
    if (subscriber instanceof MTSubscriberImpl) {
      ((MTSubscriberImpl) subscriber).addToGroup(this);
    }
  }

  /**
   * Unlike addMember, no group checks are made; the id is removed and the flag set even if it was
   * not present.
   */
  public void removeMember(MTSubscriber subscriber) {
    members.remove(subscriber.getId());
    membersModified = true;
    if (subscriber instanceof MTSubscriberImpl) {
      ((MTSubscriberImpl) subscriber).removeFromGroup(this);
    }
  }

  public Collection<Map.Entry<Long, String>> getGroups() {
    return new HashSet<>(groups);
  }

  public Collection<Long> getModels() {
    return new HashSet<>(models);
  }

  public void setModels(Set<Long> models) {
    this.models = new HashSet<>(models);
  }

  @Override
  public void remove() throws MTAccessException {
    try {
      service(NotificationService.class).removeSubscriber(getId());
      removed = true;
      // Listeners are notified only through an MTStoreImpl store; the removal itself has already
      // happened on the server.
      if (getStore() instanceof MTStoreImpl) {
        getStore().fireSubscriberRemoved(this);
      }
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error removing subscriber " + getId(), t);
    }
  }

  @Override
  public void save() throws MTAccessException {
    if (removed) {
      return; // all changes get lost
    }
    // Throws before any service call if the map is not FULL.
    valueMap.assertFull();
    try {
      Long newId = service(NotificationService.class).saveSubscriber(toValueMap());
      postSave(this, newId);
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error saving subscriber:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public ValueMap getBulkSaveValueMap() {
    return toValueMap();
  }

  @Override
  public void postBulkSave(BulkOperationResult result) {
    // The bulk result is looked up by email, so the id assigned in the bulk run is matched to this
    // subscriber through its address.
    postSave(this, result.getID(getEmail()));
  }

  void addToGroup(MTSubscriber group) {
    // The group name is a snapshot; renaming the group later does not change this entry.
    groups.add(new AbstractMap.SimpleEntry<>(group.getId(), group.getFullName().orElse("")));
  }

  public void removeFromGroup(MTSubscriber group) {
    // Removes every entry with the group's id, so duplicates under different names are removed
    // too.
    groups.removeIf(e -> e.getKey() == group.getId());
  }

  /**
   * Overwrites the scalar fields in the shared map on every call; because it also clears
   * membersModified, a bulk save consumes the pending member change just like save does.
   */
  ValueMap toValueMap() {
    valueMap.putLong("ID", id);
    valueMap.putString("email", email);
    valueMap.putString("firstName", firstName);
    valueMap.putString("lastName", lastName);
    valueMap.putString("user", user);
    valueMap.putBoolean("isGroup", group);
    if (membersModified) {
      valueMap.putSet("members", new HashSet<>(members));
      membersModified = false;
    }
    return valueMap;
  }

  private void postSave(MTSubscriberImpl subscriber, Long newID) {
    // Whether the subscriber is new is decided before the id is replaced: id 0 before the save
    // means "added", anything else means "changed".
    boolean newSubscriber = id == 0;
    // A null id from the service leaves the current id as it is.
    if (newID != null) {
      subscriber.id = newID;
    }
    if (getStore() instanceof MTStoreImpl) {
      if (newSubscriber) {
        getStore().fireSubscriberAdded(this);
      } else {
        getStore().fireSubscriberChanged(this);
      }
    }
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // Folds the 64-bit id into an int; equals also compares only id, so two unsaved subscribers
    // (both id 0) are equal.
    hash = 61 * hash + (int) (this.id ^ (this.id >>> 32));
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final MTSubscriberImpl other = (MTSubscriberImpl) obj;
    if (this.id != other.id) {
      return false;
    }
    return true;
  }

}
