// Stand-in for the host application's extension API (se.pelrabex.extensions.attribute).
package se.pelrabex.extensions.attribute;

/** One edit of a prepared attribute, reported to by the editor. */
public interface Edit {

    PreparedAttribute getPreparedAttribute();

    void setValue(String value);

    void setInvalid(String cause);

    /** The edit is finished; an edit that takes its value from setValue needs no more. */
    default void commit() {
    }

    /** While true, the value set last is not final. */
    default void setEditInProgress(boolean editing) {
    }
}
