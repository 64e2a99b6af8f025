// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.event.MTModelStoreListener;

public interface MTModelStore {

    MTModel findModel(long modelID);

    List<MTModelHeader> findModelHeaders(List<Long> idList);

    List<MTModel> findModels(List<Long> idList);

    void batchLock(List<? extends MTModel> models) throws MTAccessException, MTRemoteChangeException;

    /** Sets the maintainers of each model at once. */
    void setMaintainers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> maintainers);

    void setReviewers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> reviewers);

    void setApprovers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> approvers);

    void setSubscribers(Map<? extends MTModelHeader, Set<MTSubscriber>> subscribers);

    /** Sets the subscribed models (value) of each subscriber (key), by ID. */
    void updateSubscriptions(Map<Long, Set<Long>> subscriptions);

    void addMTModelStoreListener(MTModelStoreListener listener);

    void removeMTModelStoreListener(MTModelStoreListener listener);
}
