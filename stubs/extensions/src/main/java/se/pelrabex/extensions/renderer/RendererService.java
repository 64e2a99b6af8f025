// Stand-in for the host application's extension API (se.pelrabex.extensions.renderer).
package se.pelrabex.extensions.renderer;

import java.awt.Graphics2D;

/** Makes drawable renderers; a flavor is the target type a renderer draws on. */
public interface RendererService {

    /** The flavor renderers draw on by default. */
    Class<Graphics2D> getDefaultFlavor();

    <T> DrawableRenderer<T> createDrawableRenderer(Class<T> flavor);
}
