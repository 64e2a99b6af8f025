/*
 * Answers questions about the whole server rather than one repository: users, subscribers, colour
 * schemes and the reported version. The service() override sends every service lookup in this
 * class through the RemoteServiceProvider, so each call reaches whatever server the provider
 * resolves at that moment. Lookups by name or e-mail wrap the key in a one-element list and return
 * the first match or null. Access and connection failures from the user, subscriber and
 * colour-scheme services are rethrown as MTAccessException and MTConnectException.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ColorSchemeService;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.connection.ServerDataSourceConnection;

/**
 * What the server holds for all its repositories: users, subscribers and colour schemes. Services
 * come from the provider, which follows the store's current connection.
 */
public class MTServerImpl extends AbstractMTImpl implements MTServer {

    /** Reaches the server behind the store's connection, whichever repository is open. */
    abstract static class RemoteServiceProvider {

        /**
         * Called on every service() lookup in this class, so the next call picks up a change of
         * connection.
         */
        abstract <T> T remoteService(Class<T> serviceClass);

        /** The server connection, or null when the store works on a local repository. */
        abstract ServerDataSourceConnection getConnection();
    }

    /**
     * Kept for the object's lifetime; services themselves are not kept, but fetched through it on
     * each call.
     */
    private final RemoteServiceProvider provider;

    MTServerImpl(MTStoreImpl store, RemoteServiceProvider provider) {
        super(store);
        this.provider = provider;
    }

    @Override
    protected <T> T service(Class<T> serviceClass) {
        // Overrides the inherited lookup so that every service call below goes through the
        // provider.
        return provider.remoteService(serviceClass);
    }

    @Override
    public List<MTUserHeader> findUsers(boolean includeDisabled) {
        try {
            List<MTUserHeader> result = new ArrayList<>();
            UserService users = service(UserService.class);
            // Loads header maps only, and unlike the repository's user lookup applies no group
            // filter, so every matching user on the server is returned.
            for (ValueMap vm : users.getUserHeaders(users.getUserNames(includeDisabled))) {
                result.add(new MTUserImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading users:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public MTUserHeader findUser(String userName) {
        try {
            // The single name is wrapped in a list; the first header found is used, or null when
            // there is none.
            List<ValueMap> found = service(UserService.class).getUserHeaders(idList(userName));
            return found.isEmpty() ? null : new MTUserImpl(getStore(), found.get(0));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading user:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public MTSubscriber findSubscriber(String email) {
        try {
            // Looks the subscriber up by e-mail address; null when no subscriber has it.
            List<ValueMap> found = service(NotificationService.class).getSubscribersByEmails(idList(email));
            return found.isEmpty() ? null : new MTSubscriberImpl(getStore(), found.get(0));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading subscriber:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public MTSubscriber createSubscriber(String email) {
        // false marks a single subscriber, while createSubscriberGroup passes true for a group.
        return new MTSubscriberImpl(getStore(), email, false);
    }

    /** A group is known by its name where a subscriber has its e-mail address; the name is also its title. */
    @Override
    public MTSubscriber createSubscriberGroup(String name) {
        MTSubscriber group = new MTSubscriberImpl(getStore(), name, true);
        // The first-name field holds the group's title.
        group.setFirstName(name);
        return group;
    }

    @Override
    public List<MTColorSchemeHeader> findColorSchemes() {
        return colorSchemes(service(QueryService.class).selectColorSchemes());
    }

    @Override
    public MTColorSchemeHeader findColorScheme(String name) {
        // Selects by the one title given and keeps the first scheme found, or null.
        List<MTColorSchemeHeader> found = colorSchemes(service(QueryService.class).selectColorSchemesByTitles(Arrays.asList(name)));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The version the connected server (or the local repository's server code) reports. */
    @Override
    @SuppressWarnings("unchecked")
    public <V> V getVersion() {
        // The cast is unchecked: if the caller's V does not match what the service returns, a
        // ClassCastException comes at the caller's assignment, not here.
        return (V) service(StoreService.class).getVersion();
    }

    private List<MTColorSchemeHeader> colorSchemes(List<Long> ids) {
        try {
            List<MTColorSchemeHeader> result = new ArrayList<>();
            // One service call loads the maps for all the IDs, and the wrappers follow the order
            // the service returns them in.
            for (ValueMap vm : service(ColorSchemeService.class).getColorSchemes(ids)) {
                result.add(new MTColorSchemeImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading colour schemes:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
}
