/*
 * Loads models and model headers from a ModelService, wraps each returned ValueMap in an
 * MTModelImpl and turns service exceptions into store exceptions. The same service receives batch
 * locks, the maintainers, reviewers and approvers of each model, and subscriber changes. Listeners
 * sit in a copy-on-write list and are notified through the fire methods; all of them except
 * fireModelChanged also pass the store's current workspace and repository. Once a remote event
 * handler is set, chart model changes made elsewhere are reloaded as headers and reported as model
 * changes.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.RemoteChangeException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.event.ModelChangeEventImpl;
import se.pelrabex.mt.store.event.RemoteEventHandler;

/** Models of the current workspace, their workflow people and subscribers, and model events. */
public class MTModelStoreImpl extends AbstractMTImpl implements MTModelStore {

    /**
     * Copy-on-write, so each fire iterates a snapshot and a listener may add or remove listeners
     * while an event is being delivered.
     */
    private final List<MTModelStoreListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until setRemoteEventHandler is called, and no remote changes are reported before then.
     */
    private RemoteEventHandler remoteEventHandler;
    /**
     * Kept as one object so that addListener and removeListener get the same instance; a fresh
     * this::changedRemotely need not be equal to an earlier one.
     */
    private final RemoteEventHandler.Listener remoteListener = this::changedRemotely;

    MTModelStoreImpl(MTStoreImpl store) {
        super(store);
    }

    /** Models that other users save are read again and reported as changed. */
    void setRemoteEventHandler(RemoteEventHandler remoteEventHandler) {
        // Detaching from the old handler first keeps this store from hearing two handlers at once;
        // passing null only detaches.
        if (this.remoteEventHandler != null) {
            this.remoteEventHandler.removeListener(remoteListener);
        }
        this.remoteEventHandler = remoteEventHandler;
        if (remoteEventHandler != null) {
            remoteEventHandler.addListener(remoteListener);
        }
    }

    /**
     * Other entity names are ignored. Only headers are reloaded, and one modelChanged fires per
     * header the service returns, so ids it does not return give no event.
     */
    private void changedRemotely(String user, String entityName, List<Long> ids) {
        if ("ChartModelEntity".equals(entityName)) {
            load(ids, true).forEach(model -> fireModelChanged(model, new ModelChangeEventImpl(1, null)));
        }
    }

    MTModel createModel(ValueMap vm) {
        return new MTModelImpl(getStore(), vm);
    }

    @Override
    public MTModel findModel(long modelID) {
        // Null when the service returns nothing for the id; if it returned several models, only
        // the first is used.
        List<MTModel> models = findModels(idList(modelID));
        return models.isEmpty() ? null : models.get(0);
    }

    @Override
    public List<MTModel> findModels(List<Long> idList) {
        return load(idList, false);
    }

    @Override
    public List<MTModelHeader> findModelHeaders(List<Long> idList) {
        // Copied into a new list because a List<MTModel> is not a List<MTModelHeader> in Java
        // generics, even though each model is a header.
        return new ArrayList<>(load(idList, true));
    }

    /**
     * Header loads still yield MTModelImpl objects, built by createModel from the smaller
     * ValueMaps that getModelHeaders returns.
     */
    private List<MTModel> load(List<Long> idList, boolean headers) {
        try {
            ModelService service = service(ModelService.class);
            List<MTModel> result = new ArrayList<>();
            for (ValueMap vm : headers ? service.getModelHeaders(idList) : service.getModels(idList)) {
                result.add(createModel(vm));
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading models", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /** Locks all the models or none. */
    @Override
    public void batchLock(List<? extends MTModel> models) throws MTAccessException, MTRemoteChangeException {
        // Each id maps to the last-modified date the caller holds, which the service compares
        // against. If two models share an id, the later one's date wins; an empty list sends an
        // empty map.
        Map<Long, Date> lastSeen = new HashMap<>();
        models.forEach(m -> lastSeen.put(m.getID(), m.getLastModified()));
        try {
            service(ModelService.class).lockModels(lastSeen);
        } catch (RemoteChangeException ex) {
            // Unlike the saving methods, a remote change here is reported as such, built by the
            // symbol store's helper with the current language ID.
            throw MTSymbolStoreImpl.remoteChange(ex, langID());
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error locking models", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void setMaintainers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> maintainers) {
        setPeople("maintainers", maintainers);
    }

    @Override
    public void setReviewers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> reviewers) {
        setPeople("reviewers", reviewers);
    }

    @Override
    public void setApprovers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> approvers) {
        setPeople("approvers", approvers);
    }

    /**
     * The role string comes from the three public setters. Each model id maps to the usernames of
     * its users; an empty set sends an empty list for that model.
     */
    private void setPeople(String role, Map<? extends MTModelHeader, Set<? extends MTUserHeader>> people) {
        Map<Long, List<String>> usernames = new HashMap<>();
        people.forEach((model, users) -> usernames.put(model.getID(),
                users.stream().map(MTUserHeader::getUserName).collect(Collectors.toList())));
        call(() -> service(ModelService.class).setModelPeople(role, usernames));
    }

    @Override
    public void setSubscribers(Map<? extends MTModelHeader, Set<MTSubscriber>> subscribers) {
        Map<Long, Set<Long>> ids = new HashMap<>();
        subscribers.forEach((model, set) -> ids.put(model.getID(),
                set.stream().map(MTSubscriber::getId).collect(Collectors.toSet())));
        call(() -> service(ModelService.class).setModelSubscribers(ids));
    }

    @Override
    public void updateSubscriptions(Map<Long, Set<Long>> subscriptions) {
        // The map is passed on unchanged, scoped to the current workspace ID.
        call(() -> service(ModelService.class).updateSubscriptions(workspaceID(), subscriptions));
    }

    /**
     * Runnable.run declares no checked exceptions, so these service exceptions are unchecked. Here
     * a remote change counts as an access error, unlike in batchLock.
     */
    private void call(Runnable serviceCall) {
        try {
            serviceCall.run();
        } catch (RemoteChangeException | AccessDeniedException ex) {
            throw new MTAccessException("Error saving models", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void addMTModelStoreListener(MTModelStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeMTModelStoreListener(MTModelStoreListener listener) {
        listeners.remove(listener);
    }

    void fireModelAdded(MTModel model) {
        // The current workspace and repository are read again for each listener at the time of
        // firing.
        listeners.forEach(l -> l.modelAdded(model, getStore().getCurrentWorkspace(), getStore().getCurrentRepository()));
    }

    void fireModelRemoved(MTModel model) {
        listeners.forEach(l -> l.modelRemoved(model.getUUID(), model.getType(), getStore().getCurrentWorkspace(),
                getStore().getCurrentRepository()));
    }

    /**
     * Change events carry only the header and the event, with no workspace or repository.
     */
    void fireModelChanged(MTModelHeader model, ModelChangeEvent event) {
        listeners.forEach(l -> l.modelChanged(model, event));
    }

    void fireRevisionLocked(MTModel model, MTRevisionOperation operation) {
        listeners.forEach(l -> l.revisionLocked(model, getStore().getCurrentWorkspace(), getStore().getCurrentRepository()));
    }

    void fireRevisionChanged(MTModel model) {
        listeners.forEach(l -> l.revisionChanged(model, getStore().getCurrentWorkspace(), getStore().getCurrentRepository()));
    }

    void fireRevisionCreated(MTModel model, MTRevisionOperation operation) {
        listeners.forEach(l -> l.revisionCreated(model, getStore().getCurrentWorkspace(), getStore().getCurrentRepository()));
    }
}
