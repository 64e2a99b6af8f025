// Stand-in for the host application's renderer service (RendererService, DrawableRenderer): renderers that draw on
// Graphics2D by default; the parts only keep them.
package se.pelrabex.host;

import java.awt.Graphics2D;

import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.RendererService;

public class HostRendererService implements RendererService {

    @Override
    public Class<Graphics2D> getDefaultFlavor() {
        return Graphics2D.class;
    }

    @Override
    public <T> DrawableRenderer<T> createDrawableRenderer(Class<T> flavor) {
        return new DrawableRenderer<T>() { };
    }
}
