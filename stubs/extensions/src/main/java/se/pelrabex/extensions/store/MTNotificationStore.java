// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;

public interface MTNotificationStore {

    List<MTSubscriber> findSubscribers(List<Long> ids) throws MTAccessException;

    MTIterator<MTSubscriber> findSubscribers() throws MTAccessException;

    List<String> findSubscriberEmails();
}
