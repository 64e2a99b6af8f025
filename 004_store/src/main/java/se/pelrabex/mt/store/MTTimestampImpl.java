/*
 * A named, typed timestamp kept entirely in a ValueMap: built locally with id 0 and the current
 * time, or wrapped around a loaded map. It is saved or removed through TimestampService. Getters
 * read the map directly, and after save the server's id and time replace the local values.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.Map;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.TimestampService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Describes the revision of the model.
 */
public class MTTimestampImpl extends AbstractMTImpl implements MTTimestamp {

  private ValueMap vm;

  public MTTimestampImpl(MTStoreImpl store, String uuid, String type) {
    super(store);
    // Only type is checked for null here; uuid goes straight to validate.
    if (type == null) {
      throw new IllegalArgumentException("type can not be null");
    }
    uuid = validate(uuid);
    type = validate(type);
    vm = new ValueMap(ValueMap.Type.FULL, "TimestampEntity");
    // Id 0 marks the timestamp as unsaved until save stores the server's id.
    vm.putLong("id", 0);
    vm.putString("uuid", uuid);
    setType(type);
    setTitle("New timestamp");
    vm.putDate("time", new Date());
    vm.putLong("repositoryID", repoID());
  }

  public MTTimestampImpl(MTStoreImpl store, ValueMap vm) {
    super(store);
    this.vm = vm;
    // A loaded map of another entity type is rejected; no other fields are checked.
    if (!"TimestampEntity".equals(vm.getEntityTypeName())) {
      throw new IllegalArgumentException("Wrong entity type name: " + vm.getEntityTypeName()
              + ": Expected \"TimestampEntity\"");
    }
  }

  @Override
  public long getID() {
    return vm.getLong("id");
  }

  @Override
  public String getUUID() {
    return vm.getString("uuid");
  }

  @Override
  public Date getTime() {
    return vm.getDate("time");
  }

  @Override
  public void setTime(Date time) {
    // The new time goes into "overrideTime" and "time" is cleared, so getTime returns null until
    // save stores the time the server returns.
    vm.putDate("time", null);
    vm.putDate("overrideTime", time);
  }

  @Override
  public String getTitle() {
    return vm.getString("title");
  }

  @Override
  public void setTitle(String title) {
    title = validate(title);
    vm.putString("title", title);
  }

  @Override
  public String getType() {
    return vm.getString("type");
  }

  @Override
  public void setType(String type) {
    type = validate(type);
    vm.putString("type", type);
  }

  @Override
  public void remove() throws MTAccessException {
    // Requires a FULL map before the id is sent for removal.
    vm.assertFull();
    try {
      service(TimestampService.class).removeTimestamps(idList(getID()));
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error removing timestamp:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public void save() throws MTAccessException {
    vm.assertFull();
    try {
      Map map = service(TimestampService.class).saveTimestamp(vm);
      // The untyped map from the service is cast entry by entry; a missing "id" would put null
      // into the map.
      vm.putLong("id", (Long) map.get("id"));
      vm.putDate("time", (Date) map.get("time"));
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error saving variable:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

}
