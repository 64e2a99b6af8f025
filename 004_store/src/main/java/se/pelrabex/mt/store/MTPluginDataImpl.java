/*
 * Holds one plugin data entry (key, text or binary content, owner IDs for model, symbol, document,
 * repository or snapshot, and a root flag) and keeps relation changes to other entries pending
 * until save. An entry is built new, from a server ValueMap, or from JsonData. save sends the
 * output of toValueMap through PluginDataService, then sends each pending relation order, and
 * clears the pending maps only after those calls return. addRelation and removeRelation cancel
 * each other out before anything is recorded, so the maps hold only net changes, while reload,
 * findRelations and remove go to the service by id.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Container for plugin data belonging to a plugin provider.
 * Each piece of data has its own UUID.
 */
public class MTPluginDataImpl extends AbstractMTImpl implements MTPluginData {
  /**
   * Set once per instance; createPluginData copies it into new entries and every instance built
   * from service results receives it.
   */
  private final String providerUUID;
  /**
   * Reused across saves: toValueMap writes the fields into this same map and returns it, and the
   * last-seen date lives here rather than in a field.
   */
  private final ValueMap valueMap;

  /**
   * 0 means not yet saved; save sets it from the service and remove sets it back to 0, which
   * reload, isPersisted and the relation ID lists all depend on.
   */
  private long id;
  /**
   * New entries get a random UUID; the ValueMap and JSON constructors overwrite it with the stored
   * one.
   */
  private String uuid = UUID.randomUUID().toString(); 
  private String key = "key";
  
  private byte[] binaryContent;
  private String textContent;
  private Long modelID;
  private Long symbolID;
  private Long documentID;
  private Long repositoryID;
  private Long snapshotID;
  private boolean root;

  /**
   * Pending relation changes since the last successful save, keyed by relation type; a related
   * item sits in at most one of the two added maps per type, and emptied types are dropped from
   * the map.
   */
  private final Map<String, List<MTPluginData>> addedStrongRelations = new HashMap<>();
  private final Map<String, List<MTPluginData>> addedWeakRelations = new HashMap<>();
  private final Map<String, List<MTPluginData>> removedRelations = new HashMap<>();
  /**
   * Full replacement order per relation type, sent by save in separate calls after the entity
   * itself.
   */
  private final Map<String, List<MTPluginData>> relationOrder = new HashMap<>();

  public MTPluginDataImpl(MTStoreImpl store, String providerUUID, String key, Long modelID, 
    Long symbolID, Long documentID, Long repositoryID, Long snapshotID, boolean root)
  {
    super(store);
    this.providerUUID = validate(providerUUID);
    valueMap = new ValueMap(ValueMap.Type.FULL, "PluginDataEntity");
    valueMap.putString("pluginUUID", this.providerUUID);
    this.key = validate(key);
    this.modelID = modelID;
    this.symbolID = symbolID;
    this.documentID = documentID;
    this.repositoryID = repositoryID;
    this.snapshotID = snapshotID;
    this.root = root;
  }

  /**
   * Rebuilds an entry from a service result and keeps that map as its own, so a later toValueMap
   * updates it in place; any other entity type is rejected before fields are read.
   */
  MTPluginDataImpl(MTStoreImpl store, String providerUUID, ValueMap valueMap) {
    super(store);
    this.providerUUID = providerUUID;
    this.valueMap = valueMap;

    if(!"PluginDataEntity".equals(valueMap.getEntityTypeName())) {
      throw new IllegalArgumentException("Wrong entity type name: " + 
          valueMap.getEntityTypeName() + ": Expected \"PluginDataEntity\"");
    }

    this.id = valueMap.getLong("id");
    this.uuid = valueMap.getString("uuid");
    this.key = valueMap.getString("key");
    this.binaryContent = valueMap.getByteArray("binaryContent");
    this.textContent = valueMap.getString("textContent");
    this.modelID = valueMap.getLong("modelID");
    this.symbolID = valueMap.getLong("symbolID");
    this.documentID = valueMap.getLong("documentID");
    this.repositoryID = valueMap.getLong("repositoryID");
    this.snapshotID = valueMap.getLong("snapshotID");
    this.root = valueMap.getBoolean("root");
  }

  /**
   * In JSON the model and symbol IDs arrive as modelId and objectId and the key as dataType;
   * document, repository and snapshot IDs are not read and stay null.
   */
  public MTPluginDataImpl(MTStoreImpl store, JsonData data) {
    super(store);
    this.providerUUID = data.getString("provider");
    valueMap = new ValueMap(ValueMap.Type.FULL, "PluginDataEntity");
    valueMap.putString("pluginUUID", providerUUID);

    this.id = data.getLong("id");
    this.modelID = data.getLong("modelId");
    this.symbolID = data.getLong("objectId");
    this.uuid = data.getString("uuid");
    this.key = data.getString("dataType");
    // Binary content travels as a Base64 string; a missing value leaves binaryContent null rather
    // than an empty array.
    String binary = data.getString("binaryContent");
    if(binary != null) {
      this.binaryContent = Base64.getDecoder().decode(binary);
    }
    this.textContent = data.getString("textContent");
    this.root = data.getBoolean("root");
  }
  
  /**
   * Copies every field into the shared ValueMap and turns each pending relation list into a list
   * of IDs in the same order; an MTPluginDataImpl that has not been saved contributes id 0.
   */
  ValueMap toValueMap() {
    valueMap.putLong("id", id);
    valueMap.putString("uuid", uuid);
    valueMap.putString("key", key);
    valueMap.putByteArray("binaryContent", binaryContent);
    valueMap.putString("textContent", textContent);
    valueMap.putLong("modelID", modelID);
    valueMap.putLong("symbolID", symbolID);
    valueMap.putLong("documentID", documentID);
    valueMap.putLong("repositoryID", repositoryID);
    valueMap.putLong("snapshotID", snapshotID);
    
    valueMap.putMap("addedStrongRelations", getRelationIDMap(addedStrongRelations));
    valueMap.putMap("addedWeakRelations", getRelationIDMap(addedWeakRelations));
    valueMap.putMap("removedRelations", getRelationIDMap(removedRelations));
    valueMap.putMap("relationOrder", getRelationIDMap(relationOrder));
    
    valueMap.putBoolean("root", root);

    return valueMap;
  }
  
  public Date getLastSeenDate() {
    return valueMap.getLastSeenDate();
  }
  
  public void setLastSeenDate(Date date) {
    valueMap.setLastSeenDate(date);
  }
  
  /**
   * Equal when both have the same class and equalsID accepts their IDs; the relation methods
   * depend on this through List.contains and remove.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj != null && getClass() == obj.getClass()) {
      MTPluginData other = (MTPluginData)obj;
      return this == other || equalsID(getID(), other.getID());
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Built from the ID, the same value equals compares.
    return new Long(getID()).hashCode();
  }

  @Override
  public boolean isRoot() {
    return root;
  }
  
  @Override
  public String getProviderUUID() {
    return providerUUID;
  }

  /**
   * Creates an unsaved, non-root entry for the same provider and owner IDs, carrying over the
   * last-seen date; nothing reaches the server until it is saved.
   */
  public MTPluginData createPluginData(String key) {
    key = validate(key);
    
    MTPluginDataImpl newData = new MTPluginDataImpl(getStore(), providerUUID, 
        key, modelID, symbolID, documentID, repositoryID, snapshotID, false);

    newData.setLastSeenDate(getLastSeenDate());
    
    return newData;
  }
  
  public MTPluginData reload() {
    // An unsaved entry has nothing to load, so it returns itself; a null result from the service
    // is returned as null.
    if(id == 0L) return this;

    try {
      ValueMap vm = service(PluginDataService.class).getPluginData(id);
      return vm == null ? null : new MTPluginDataImpl(getStore(), providerUUID, vm);
    }
    catch(AccessDeniedException t) {
      throw new MTAccessException("Error loading plugin data", t);
    } catch(ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }
  
  /**
   * Records a net change: a pending removal of the pair is cancelled and nothing is added;
   * otherwise the pair is added once unless either added list already holds it. Example:
   * removeRelation(t, b) then addRelation(t, b, true) leaves no pending change for b, and adding b
   * as weak while it is pending as strong changes nothing.
   */
  public void addRelation(String relationType, MTPluginData related, boolean strong) {
    relationType = validate(relationType);
    
    List<MTPluginData> removed = removedRelations.get(relationType);
    
    if(removed != null && removed.contains(related)) {
      removed.remove(related);
      // Dropping the emptied type keeps save from sending an empty removal list for it.
      if(removed.isEmpty()) removedRelations.remove(relationType);
    }
    else {
      List<MTPluginData> strongAdded = addedStrongRelations.get(relationType);
      boolean exists = strongAdded != null && strongAdded.contains(related);
      List<MTPluginData> weakAdded = addedWeakRelations.get(relationType);
      exists = exists || (weakAdded != null && weakAdded.contains(related));
      if(!exists) {
        // strongAdded and weakAdded were fetched above, so the list for the requested kind is
        // reused when it exists.
        Map<String, List<MTPluginData>> map = strong ? addedStrongRelations : addedWeakRelations; 
        List<MTPluginData> added = strong ? strongAdded : weakAdded; 
        if(added == null) {
          added = new ArrayList<>();
          map.put(relationType, added);
        }
        added.add(related);
      }
    }
  }
  
  public void addRelations(String relationType, Collection<MTPluginData> related, boolean strong) {
    related.forEach(data -> addRelation(relationType, data, strong));
  }
  
  /**
   * Reads relations already stored on the server for this ID; pending changes from addRelation or
   * removeRelation are not reflected until save.
   */
  public List<MTPluginData> findRelations(String relationType) throws MTAccessException {
    try {
      List<MTPluginData> result = new ArrayList<>();
      List<ValueMap> vmList = service(PluginDataService.class).getRelations(relationType, getID());
      vmList.forEach(vm -> result.add(new MTPluginDataImpl(getStore(), providerUUID, vm)));
      return result;
    } catch(AccessDeniedException t) {
      throw new MTAccessException("Error finding relations:", t);
    } catch(ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }
  
  public List<Long> findRelationIDs(String relationType) throws MTAccessException {
    try {
      return service(PluginDataService.class).getRelationIDs(relationType, getID());
    } catch(AccessDeniedException t) {
      throw new MTAccessException("Error finding relations:", t);
    } catch(ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }
  
  /**
   * Copies the list so later changes by the caller do not alter what save sends; a second call for
   * the same type replaces the first.
   */
  public void setRelationOrder(String relationType, List<MTPluginData> newOrder) {
    relationOrder.put(validate(relationType), new ArrayList<>(newOrder));
  }
  
  @Override
  public byte[] getBinaryContent() {
    return binaryContent;
  }

  @Override
  public String getTextContent() {
    return textContent;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public long getID() {
    return id;
  }
  
  public boolean isPersisted() {
    return id != 0;
  }
  
  @Override
  public String getUUID() {
    return uuid;
  }
  
  public void setUUID(String uuid) {
    this.uuid = validate(uuid);
  }

  /**
   * Lock and out-of-date conflicts become MTRemoteChangeException with codes 1 and 0 respectively,
   * naming the object in the store's current language.
   */
  public void remove() throws MTRemoteChangeException {
    try {
      // Only the fxProcess key takes this path; other keys go through the synchronous
      // removePluginData with a one-element ID list.
      if("fxProcess".equals(getKey())) {
        // Detach from the model first, then remove asynchronously
        getStore().runUnsafeSQL("update plugin_data set fk_model = null where id = " + getID());
        service(PluginDataService.class).removePluginDataAsync(getID());
      }
      else {
        service(PluginDataService.class).removePluginData(idList(getID()));
      }
      // Reached only after the service call returned, so a failed removal keeps the old ID.
      id = 0L;
    } catch(LockException ex) {
      String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
      throw new MTRemoteChangeException(1, 
        ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
    } catch(OutOfDateException ex) {
      String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
      throw new MTRemoteChangeException(0, 
        ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
    } catch(AccessDeniedException t) {
      throw new MTAccessException("Error removing plug-in data:", t);
    } catch(ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /**
   * Mirror of addRelation: a pending strong or weak addition of the pair is undone; only a pair
   * that was not pending is recorded for removal, and at most once.
   */
  public void removeRelation(String relationType, MTPluginData related) {
    List<MTPluginData> added = addedStrongRelations.get(relationType);
    if(added != null && added.contains(related)) {
      added.remove(related);
      if(added.isEmpty()) addedStrongRelations.remove(relationType);
    }
    else {
      added = addedWeakRelations.get(relationType);
      if(added != null && added.contains(related)) {
        added.remove(related);
        if(added.isEmpty()) addedWeakRelations.remove(relationType);
      }
      else {
        List<MTPluginData> removed = removedRelations.get(relationType);
        if(removed == null) {
          removed = new ArrayList<>();
          removedRelations.put(relationType, removed);
        }
        if(!removed.contains(related)) removed.add(related);
      }
    }
  }

  public void removeRelations(String relationType, Collection<MTPluginData> related) {
    related.forEach(data -> removeRelation(relationType, data));
  }
  
  @Override
  public void save() throws MTAccessException, MTRemoteChangeException {
    try {
      this.id = service(PluginDataService.class).savePluginData(toValueMap());
      
      // Relation order is set in separate calls after the entity is saved
      if(relationOrder != null) relationOrder.entrySet().forEach(entry -> 
        service(PluginDataService.class).setRelationOrder(getID(), entry.getKey(), 
          getIDList(entry.getValue())));
      
      addedStrongRelations.clear();
      addedWeakRelations.clear();
      removedRelations.clear();
      relationOrder.clear();
    } catch(LockException ex) {
      String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
      throw new MTRemoteChangeException(1, 
        ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
    } catch(OutOfDateException ex) {
      String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
      throw new MTRemoteChangeException(0, 
        ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
    } catch(AccessDeniedException t) {
      throw new MTAccessException("Error saving plugin data:", t);
    } catch(ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
    
    addedStrongRelations.clear();
    removedRelations.clear();
    relationOrder.clear();
  }

  @Override
  public void setBinaryContent(byte[] content) {
    binaryContent = content;
  }

  @Override
  public void setTextContent(String content) {
    // Text goes through validate while binary content is stored as given.
    textContent = validate(content);
  }
  
  public void setKey(String key) {
    this.key = validate(key);
  }
  
  /**
   * Builds a new map and leaves the input untouched; an empty input gives an empty map.
   */
  private Map<String, List<Long>> getRelationIDMap(Map<String, List<MTPluginData>> dataMap) {
    Map<String, List<Long>> result = new HashMap<>(); 
    dataMap.entrySet().forEach(entry -> {
      List<Long> idList = new ArrayList<>();
      entry.getValue().forEach(data -> idList.add(data.getID()));
      result.put(entry.getKey(), idList);
    });
    
    return result;
  }
  
  private List<Long> getIDList(List<MTPluginData> dataList) {
    List<Long> result = new ArrayList<>();
    dataList.forEach(data -> result.add(data.getID()));
    return result;
  }
}
