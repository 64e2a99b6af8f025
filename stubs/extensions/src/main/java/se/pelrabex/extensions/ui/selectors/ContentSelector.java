// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.selectors).
package se.pelrabex.extensions.ui.selectors;

/** A component selecting content of type T. */
public interface ContentSelector<T> {

    T getSelectedContent();
}
