// Stand-in for the host application's extension API (se.pelrabex.extensions.drawable).
package se.pelrabex.extensions.drawable;

/** Makes the drawables of model and symbol types; the parts only collect these services. */
public interface DrawableFactory {
}
