/*
 * Adapts the server-side user service to the store's user interface by fetching user data as value
 * maps and wrapping each one in an MTUserImpl bound to the owning store. The list-based lookups
 * load every requested user in one service call. The no-argument variants fetch only the usernames
 * and hand them to a batch iterator. Every method translates AccessDeniedException into
 * MTAccessException and ServiceConnectException into MTConnectException.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTUserStore;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Inherits service lookup and the owning store from AbstractMTImpl; the store given to the
 * constructor is the one every wrapped user is bound to.
 */
class MTUserStoreImpl extends AbstractMTImpl implements MTUserStore {

    public MTUserStoreImpl(MTStoreImpl store) {
        super(store);
    }

    @Override
    public List<MTUserHeader> findUserHeaders(List<String> usernames) throws MTAccessException {
        try {
            List<MTUserHeader> result = new ArrayList<>();
            // Headers use the same MTUserImpl wrapper as full users, so only the contents of the
            // value map differ; the result keeps the order the service returns.
            for (ValueMap vm : service(UserService.class).getUserHeaders(usernames)) {
                result.add(new MTUserImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading user headers:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<MTUser> findUsers(List<String> usernames) throws MTAccessException {
        try {
            List<MTUser> result = new ArrayList<>();
            for (ValueMap vm : service(UserService.class).getUsers(usernames)) {
                result.add(new MTUserImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading users:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTIterator<MTUser> findUsers() throws MTAccessException {
        try {
            // The name list is captured once here, so users added after this call are not visited
            // by the iterator.
            List<String> usernames = service(UserService.class).getUserNames(false);
            return new MTBatchIterator.Users(getStore(), usernames);
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading user iterator.", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public MTIterator<MTUserHeader> findUserHeaders() throws MTAccessException {
        try {

            // Same snapshot of names as findUsers(), but the iterator yields headers instead of
            // full users.
            List<String> usernames = service(UserService.class).getUserNames(false);
            return new MTBatchIterator.UserHeaders(getStore(), usernames);
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading user iterator.", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

}
