// Stand-in for the repository server's model service.
package se.pelrabex.mt.server;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ModelService {

    List<ValueMap> getModels(List<Long> ids);

    /** The same maps as getModels, typed HEADER. */
    List<ValueMap> getModelHeaders(List<Long> ids);

    /** Locks for the caller, given each model's last-seen date; all or none. */
    void lockModels(Map<Long, Date> lastSeen);

    /** role: "approvers", "reviewers" or "maintainers"; the usernames of each model by model ID. */
    void setModelPeople(String role, Map<Long, List<String>> usernames);

    /** The subscriber IDs of each model by model ID. */
    void setModelSubscribers(Map<Long, Set<Long>> subscriberIDs);

    /** The models of the workspace that each subscriber (key) subscribes to from now on. */
    void updateSubscriptions(long workspaceID, Map<Long, Set<Long>> modelIDs);

    /** The models with their layers, vertices, edges and extension documents. */
    List<CompleteModelResult> getCompleteModels(List<Long> ids);

    /** Saves the models, new ones into the workspace; returns their IDs in order. */
    List<Long> saveModels(long workspaceID, List<ValueMap> models);

    /** Takes the models out of the workspace; returns those taken out. */
    List<Long> removeModels(long workspaceID, List<Long> ids);

    /** Puts a removed model back into the workspace; returns the ID the workspace then holds, or null. */
    Long restoreModel(long workspaceID, long modelID);

    /** The models of the workspace that the model's symbols and edges break down into. */
    List<Long> getBreakdownModelIDs(long workspaceID, long modelID);
}
