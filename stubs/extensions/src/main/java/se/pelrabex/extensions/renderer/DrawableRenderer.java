// Stand-in for the host application's extension API (se.pelrabex.extensions.renderer).
package se.pelrabex.extensions.renderer;

/** Renders drawables onto a target of type T (e.g. Graphics2D); the parts only keep it. */
public interface DrawableRenderer<T> {
}
