// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.List;

public interface MTUserStore {

    List<MTUserHeader> findUserHeaders(List<String> usernames) throws MTAccessException;

    List<MTUser> findUsers(List<String> usernames) throws MTAccessException;

    MTIterator<MTUserHeader> findUserHeaders() throws MTAccessException;
}
