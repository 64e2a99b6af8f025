// Stand-in for the host application's extension API (se.pelrabex.extensions.merge).
package se.pelrabex.extensions.merge;

public interface Difference<T> {

    /** False takes the other version's value. */
    void setKeepExisting(boolean keepExisting);
}
