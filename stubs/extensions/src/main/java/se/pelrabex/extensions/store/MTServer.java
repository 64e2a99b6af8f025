// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;

public interface MTServer {

    List<MTUserHeader> findUsers(boolean includeDisabled);

    MTSubscriber findSubscriber(String email);

    MTSubscriber createSubscriber(String email);

    MTSubscriber createSubscriberGroup(String name);

    MTUserHeader findUser(String userName);

    List<MTColorSchemeHeader> findColorSchemes();

    MTColorSchemeHeader findColorScheme(String name);

    /** The server's se.pelrabex.mt.server.ServerVersion (a type this API cannot name), or null. */
    <V> V getVersion();
}
