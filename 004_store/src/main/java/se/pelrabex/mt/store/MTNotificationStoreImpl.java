/*
 * Adapts the remote notification service to the store's notification API. Each lookup asks
 * service(NotificationService.class) for raw ValueMap records and wraps each one in the matching
 * store object (publication, notification model, receipt or subscriber) built against getStore().
 * Service errors are translated the same way throughout. AccessDeniedException becomes
 * MTAccessException, carrying a context message and the cause, and ServiceConnectException becomes
 * MTConnectException. Single-record lookups that check for a null map return null when nothing
 * matches, and list lookups return a new list in the service's order.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.extensions.store.MTNotificationReceipt;
import se.pelrabex.extensions.store.MTNotificationStore;
import se.pelrabex.extensions.store.MTPublication;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Declares no fields of its own; every call goes through the store and service reached via
 * AbstractMTImpl.
 */
public class MTNotificationStoreImpl extends AbstractMTImpl implements MTNotificationStore {
	
	public MTNotificationStoreImpl(MTStoreImpl store) {
		super(store);
	}
	
	/**
	 * Builds the publication locally, stamped with the current time, and makes no service call, so
	 * the given ids are neither looked up nor checked here.
	 */
	public MTPublication createPublication(long pluginDataID, long snapshotID, String baseUrl) {
		return new MTPublicationImpl(getStore(), pluginDataID, snapshotID, new Date(), baseUrl);
	}
	
	/**
	 * Looks up by the pair of plugin data id and snapshot id; a null map from the service yields
	 * null rather than an empty wrapper.
	 */
	public MTPublication findPublication(long pluginDataID, long snapshotID) {
		try {
			ValueMap vm = service(NotificationService.class).getPublication(pluginDataID, snapshotID);
			if(vm == null)
				return null;
			
			return new MTPublicationImpl(getStore(), vm);
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading publication:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}
	
	/**
	 * Looks up by the publication's own id and wraps whatever map the service returns.
	 */
	public MTPublication findPublication(long publicationID) {
		try {
			ValueMap vm = service(NotificationService.class).getPublicationByID(publicationID);
			return new MTPublicationImpl(getStore(), vm);
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading publication:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}
	
	/**
	 * Maps each returned record to one MTNotificationModelImpl; an empty service result gives an
	 * empty list.
	 */
	public List<MTNotificationModel> findNotificationModels(long publicationID) {
		try {
			List<ValueMap> vmList = service(NotificationService.class).getNotificationModels(publicationID);
			return vmList
				.stream()
				.map(vm -> new MTNotificationModelImpl(getStore(), vm))
				.collect(Collectors.toList());
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading notification model:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	/**
	 * Selects models by UUID and one revision number, passing both to the service unchanged.
	 */
	public List<MTNotificationModel> findNotificationModels(String modelUUID, int revision) {
		try {
			List<ValueMap> vmList = service(NotificationService.class).getNotificationModelsByRevision(modelUUID, revision);
			return vmList
				.stream()
				.map(vm -> new MTNotificationModelImpl(getStore(), vm))
				.collect(Collectors.toList());
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading notification model:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	/**
	 * UUID-only variant: the service decides which records come back, and they are wrapped in its
	 * order.
	 */
	public List<MTNotificationModel> findNotificationModels(String modelUUID) {
		try {
			List<ValueMap> vmList = service(NotificationService.class).getNotificationModelsByUUID(modelUUID);
			return vmList
				.stream()
				.map(vm -> new MTNotificationModelImpl(getStore(), vm))
				.collect(Collectors.toList());
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading notification model:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	/**
	 * Narrows to one model by publication id plus UUID, and returns null when the service finds
	 * none.
	 */
	public MTNotificationModel findNotificationModel(long publicationID, String modelUUID) {
		try {
			ValueMap vm = service(NotificationService.class).getNotificationModel(publicationID, modelUUID);
			if(vm == null)
				return null;
			return new MTNotificationModelImpl(getStore(), vm);
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading notification model:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}
	
	public MTNotificationModel findNotificationModel(long notificationModelID) {
		try {
			ValueMap vm = service(NotificationService.class).getNotificationModelByID(notificationModelID);
			return new MTNotificationModelImpl(getStore(), vm);
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading notification model:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	/**
	 * Lists the receipts of one notification model, wrapped the same way the model lists are.
	 */
	public List<MTNotificationReceipt> findNotificationReceipts(long notificationModelID) {
		try {
			List<ValueMap> vmList = service(NotificationService.class).getNotificationReceipts(notificationModelID);
			return vmList
				.stream()
				.map(vm -> new MTNotificationReceiptImpl(getStore(), vm))
				.collect(Collectors.toList());
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading notification receipt:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	/**
	 * A receipt is keyed by the pair of model id and subscriber id; a null map means none exists
	 * for that pair and yields null.
	 */
	public MTNotificationReceipt findNotificationReceipt(long notificationModelID, long subscriberID) {
		try {
			ValueMap vm = service(NotificationService.class).getNotificationReceipt(notificationModelID, subscriberID);
			if(vm == null)
				return null;
			return new MTNotificationReceiptImpl(getStore(), vm);
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading notification receipt:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	/**
	 * Resolves all ids in one service call and copies each record into a fresh ArrayList that the
	 * caller may modify.
	 */
	@Override
	public List<MTSubscriber> findSubscribers(List<Long> ids) throws MTAccessException {
		try {
			List<MTSubscriber> result = new ArrayList<>();
			List<ValueMap> vmList = service(NotificationService.class).getSubscribersByIds(ids);
			for(ValueMap vm : vmList)
				result.add(new MTSubscriberImpl(getStore(), vm));
			return result;
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading subscribers:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}
	
	/**
	 * Email-keyed counterpart of the id lookup, with the same single-call flow, ArrayList copy and
	 * error mapping.
	 */
	public List<MTSubscriber> findSubscribersByEmails(List<String> emails) throws MTAccessException {
		try {
			List<MTSubscriber> result = new ArrayList<>();
			List<ValueMap> vmList = service(NotificationService.class).getSubscribersByEmails(emails);
			for(ValueMap vm : vmList)
				result.add(new MTSubscriberImpl(getStore(), vm));
			return result;
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading subscribers:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	/**
	 * Fetches the full id list first through findSubscriberIds, then hands it to
	 * MTBatchIterator.Subscribers with the store; no subscriber records are loaded by this method
	 * itself.
	 */
	public MTIterator<MTSubscriber> findSubscribers() throws MTAccessException {
		return new MTBatchIterator.Subscribers(getStore(), findSubscriberIds());
	}

	/**
	 * Returns the service's list directly, with no wrapping and no exception translation.
	 */
	public List<String> findSubscriberEmails() {
		return service(NotificationService.class).getSubscriberEmails();
	}

	/**
	 * Same direct pass-through; findSubscribers() builds its iterator from this list.
	 */
	public List<Long> findSubscriberIds() {
		return service(NotificationService.class).getSubscriberIds();
	}

	public List<MTSubscriber> findSubscribersInModel(long modelID) {
		try {
			List<MTSubscriber> result = new ArrayList<>();
			List<ValueMap> vmList = service(NotificationService.class).getSubscribersFromModel(modelID);
			for(ValueMap vm : vmList)
				result.add(new MTSubscriberImpl(getStore(), vm));
			return result;
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading subscribers:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	/**
	 * The varargs ids are forwarded as one array in a single service call; calling with no
	 * arguments sends an empty array.
	 */
	public List<MTSubscriber> findSubscribersInModels(Long... modelIDs) {
		try {
			List<MTSubscriber> result = new ArrayList<>();
			List<ValueMap> vmList = service(NotificationService.class).getSubscribersFromModels(modelIDs);
			for(ValueMap vm : vmList)
				result.add(new MTSubscriberImpl(getStore(), vm));
			return result;
		} catch (AccessDeniedException t) {
			throw new MTAccessException("Error loading subscribers:", t);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

}
