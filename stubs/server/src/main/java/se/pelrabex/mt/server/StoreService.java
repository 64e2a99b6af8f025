// Stand-in for the repository server's store service: version, current user, SQL and publish templates.
package se.pelrabex.mt.server;

import java.util.List;

public interface StoreService {

    ServerVersion SERVER_VERSION = new ServerVersion(5, 4, 18);

    ServerVersion getVersion();

    /** False for unknown users. Callable without signing in. */
    boolean isUserDisabled(String username);

    /** The signed-in user ("UserEntity"). */
    ValueMap getCurrentUser();

    /**
     * Runs one SQL statement. The reply's first element is the list of column names; the rows
     * follow, each a list of values. On failure the reply is the header and the exception.
     */
    List runSQL(String sql);

    int getDatabaseVersion();

    List<ValueMap> getPublishTemplates(List<Long> ids);

    Long savePublishTemplate(ValueMap template);

    void removePublishTemplate(long id);
}
