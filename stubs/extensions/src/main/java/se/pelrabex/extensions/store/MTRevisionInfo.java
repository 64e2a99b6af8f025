// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

public interface MTRevisionInfo {

    long getID();

    int getRevision();

    Integer getParentRevision();

    /** The first revision of an object has no parent revision. */
    default boolean isFirst() {
        return getParentRevision() == null;
    }
}
