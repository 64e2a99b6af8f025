// Stand-in for the host application's drawable factory (DrawableFactory): the parts only collect it.
package se.pelrabex.host;

import se.pelrabex.extensions.drawable.DrawableFactory;

public class HostDrawableFactory implements DrawableFactory {
}
