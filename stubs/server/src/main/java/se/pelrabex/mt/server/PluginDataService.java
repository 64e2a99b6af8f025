// Stand-in for the repository server's plugin data service: extension data and the relations between them.
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PluginDataService {

    /**
     * Rows of {providerUUID, uuid, key, binaryContent, textContent, modelID, symbolID, documentID,
     * repositoryID, workspaceID, root}; returns the new IDs by UUID.
     */
    Map<String, Long> createPluginData(List<Object[]> rows);

    /** Rows of {parentID, childID, relationType, position, strong}. */
    void createPluginRelations(List<Object[]> rows);

    /** IDs of the data owned by the entity ("ChartModelEntity", "SymbolEntity", ...). */
    List<Long> getAllPluginData(String entityName, long entityID);

    /** Rows of {parentID, childID, relationType, position, strong} with a parent among the IDs. */
    List<Object[]> getAllRelations(Collection<Long> ids);

    void removeAllPluginData(String entityName, long entityID);

    ValueMap getPluginData(long id);

    List<ValueMap> getPluginDataForSymbol(String providerUUID, String key, long symbolID);

    List<ValueMap> getRelations(String relationType, long id);

    List<Long> getRelationIDs(String relationType, long id);

    Long savePluginData(ValueMap data);

    void setRelationOrder(long id, String relationType, List<Long> order);

    void removePluginData(List<Long> ids);

    void removePluginDataAsync(long id);
}
