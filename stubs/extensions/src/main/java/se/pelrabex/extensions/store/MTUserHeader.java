// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Optional;

public interface MTUserHeader {

    String getUserName();

    String getFullName();

    Optional<String> getGlobalID();

    boolean isEnabled();

    /** Users are identified by their user names. */
    default String getUserId() {
        return getUserName();
    }

    /** Rights a user can hold in a repository. */
    enum RepositoryPrivilege {
        EXPORT_DATA, PUBLISH, MANAGE_FIELDS, MANAGE_WORKFLOW, MANAGE_LISTS, EDIT_APPROVED, LOCK_PREFIX;

        /** The privilege's bit in the server's privilege mask. */
        public long bit() {
            return 1L << ordinal();
        }
    }

    /** Rights a user can hold on the server. */
    enum ServerPrivilege {
        ;

        /** The privilege's bit in the server's privilege mask. */
        public long bit() {
            return 1L << ordinal();
        }

        /** Whether administrators hold the privilege without being given it. */
        public boolean isAdminPrivilege() {
            return true;
        }
    }
}
