/*
 * Runs bulk plugin data operations for a single owner, which is a model, document, symbol,
 * repository or workspace fixed by the constructor. Each constructor accepts only a saved owner
 * (ID above 0) and fills exactly one of the five ID fields; getEntityName and getEntityID pick the
 * first non-null one in a fixed order to tell PluginDataService which owner is meant. createData
 * sends rows for new entries, createRelations links entries by resolving UUIDs through a
 * UUID-to-ID map, and findRelations does the reverse, turning stored IDs back into UUIDs.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.mt.server.PluginDataService;

/**
 * <code>MTPluginDataOperations</code> implementation
 */
public class MTPluginDataOperationsImpl extends AbstractMTImpl 
  implements MTPluginDataOperations 
{
  /**
   * Exactly one of these is non-null after construction; the others stay null and are sent as null
   * in each createData row.
   */
  private Long modelID;
  private Long symbolID;
  private Long documentID;
  private Long repositoryID;
  private Long workspaceID;
  
  public MTPluginDataOperationsImpl(MTStoreImpl store, MTModelHeader model) {
    super(store);
    
    if(model.getID() <= 0) {
      throw new IllegalStateException("Cannot create bulk operations " + 
          "for unpersisted entity.");
    }
    this.modelID = model.getID();
  }
  
  public MTPluginDataOperationsImpl(MTStoreImpl store, MTDocumentHeader document) {
    super(store);
    
    if(document.getID() <= 0) {
      throw new IllegalStateException("Cannot create bulk operations " + 
          "for unpersisted entity.");
    }
    this.documentID = document.getID();
  }
  
  public MTPluginDataOperationsImpl(MTStoreImpl store, MTSymbolHeader symbol) {
    super(store);
    
    if(symbol.getID() <= 0) {
      throw new IllegalStateException("Cannot create bulk operations " + 
          "for unpersisted entity.");
    }
    this.symbolID = symbol.getID();
  }
  
  public MTPluginDataOperationsImpl(MTStoreImpl store, MTRepositoryHeader repository) {
    super(store);
    
    if(repository.getID() <= 0) {
      throw new IllegalStateException("Cannot create bulk operations " + 
          "for unpersisted entity.");
    }
    this.repositoryID = repository.getID();
  }
  
  public MTPluginDataOperationsImpl(MTStoreImpl store, MTWorkspaceHeader workspace) {
    super(store);
    
    if(workspace.getID() <= 0) {
      throw new IllegalStateException("Cannot create bulk operations " + 
          "for unpersisted entity.");
    }
    this.workspaceID = workspace.getID();
  }
  
  /**
   * One row per entry in a fixed column order: provider, UUID, key, binary, text, the five owner
   * IDs, root flag; the service's map is returned unchanged.
   */
  public Map<String, Long> createData(List<Data> data) {
    List<Object[]> list = new ArrayList<>();
    for(Data entry : data) {
      list.add(new Object[] { entry.getProviderUUID(), entry.getUUID(), entry.getKey(), 
        entry.getBinaryContent(), entry.getTextContent(), modelID, symbolID, 
        documentID, repositoryID, workspaceID, entry.isRoot() });
    }
    
    return service(PluginDataService.class).
        createPluginData(list);
  }

  /**
   * Parent and child UUIDs are looked up in idMap; a UUID missing from it puts a null ID into the
   * row rather than failing here.
   */
  public void createRelations(List<Relation> relations, 
    Map<String, Long> idMap) 
  {
    List<Object[]> list = new ArrayList<>();
    for(Relation entry : relations) {
      list.add(new Object[] { idMap.get(entry.getParentUUID()), 
        idMap.get(entry.getChildUUID()), entry.getRelationType(), 
        entry.getPosition(), entry.isStrong() });
    }
    
    service(PluginDataService.class).createPluginRelations(list);
  }

  public MTIterator<MTPluginData> findPluginData() {
    // Only IDs are fetched here; MTBatchIterator.PluginData receives the store and the ID list to
    // produce the entries.
    List<Long> idList = service(PluginDataService.class).
      getAllPluginData(getEntityName(), getEntityID());
    
    return new MTBatchIterator.PluginData(getStore(), idList);
  }

  /**
   * Service rows hold parent ID, child ID, relation type, position and strong flag; both IDs are
   * overwritten in place with UUIDs, and a row is kept only if both are keys of dataUUIDs.
   * Example: with 5 to a and 7 to b, row [5, 7, ...] becomes relation a to b, while [5, 9, ...] is
   * dropped.
   */
  public List<Relation> findRelations(Map<Long, String> dataUUIDs) {
    List<Relation> result = new ArrayList<>();
    
    Collection<Long> ids = new HashSet<>(dataUUIDs.keySet());
    for(Object[] data : service(PluginDataService.class).
            getAllRelations(ids)) 
    {
      data[0] = dataUUIDs.get((Long)data[0]);
      data[1] = dataUUIDs.get((Long)data[1]);
      if(data[0] != null && data[1] != null) result.add(new RelationImpl(data));
    }
    return result;
  }
  
  /**
   * Returns a view that reads each value from data on every call, so later changes to data show
   * through it.
   */
  public Data copyData(MTPluginData data) {
    return new Data() {
      @Override
      public String getUUID() {
        return data.getUUID();
      }

      @Override
      public String getProviderUUID() {
        return data.getProviderUUID();
      }

      @Override
      public String getKey() {
        return data.getKey();
      }

      @Override
      public byte[] getBinaryContent() {
        return data.getBinaryContent();
      }

      @Override
      public String getTextContent() {
        return data.getTextContent();
      }

      @Override
      public boolean isRoot() {
        return data.isRoot();
      }
    };
  }
  
  public void removeData() {
    service(PluginDataService.class).removeAllPluginData(
      getEntityName(), getEntityID());
  }
  
  public void fireRefresh() {
    // Only a repository owner triggers a refresh; for other owners this does nothing.
    if(repositoryID != null) getStore().firePluginDataRefresh(repositoryID);
  }
  
  /*****************************************************************************
   *                         P R I V A T E
   *****************************************************************************/
  private String getEntityName() {
    // Checks model, symbol, document, repository in that order; with none set the owner is the
    // workspace, which is sent as SnapshotEntity.
    return modelID != null ? "ChartModelEntity" : 
      symbolID != null ? "SymbolEntity" : documentID != null ?  
      "ExternalDocEntity" : repositoryID != null ? 
      "RepositoryEntity" : "SnapshotEntity";
  }
  
  private long getEntityID() {
    // Same order as getEntityName, so name and ID describe the same owner; the last branch unboxes
    // workspaceID.
    return modelID != null ? modelID : symbolID != null ? 
      symbolID : documentID != null ? documentID : 
      repositoryID != null ? repositoryID : workspaceID;
  }
  
  /**
   * Wraps one findRelations row after its IDs were replaced by UUIDs; each getter casts its
   * column, so position must be an Integer and strong a Boolean in the service row.
   */
  private class RelationImpl implements Relation {
    private Object[] data;
    public RelationImpl(Object[] data) {
      this.data = data;
    }
    
    @Override
    public String getParentUUID() {
      return (String)data[0];
    }

    @Override
    public String getChildUUID() {
      return (String)data[1];
    }

    @Override
    public String getRelationType() {
      return (String)data[2];
    }

    @Override
    public int getPosition() {
      return (Integer)data[3];
    }

    @Override
    public boolean isStrong() {
      return (Boolean)data[4];
    }
  }
}
