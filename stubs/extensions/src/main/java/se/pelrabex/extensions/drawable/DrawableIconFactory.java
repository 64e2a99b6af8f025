// Stand-in for the host application's extension API (se.pelrabex.extensions.drawable).
package se.pelrabex.extensions.drawable;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.type.Type;

/** Draws the icon of a type (e.g. a model type or symbol variant) at the given size. */
public interface DrawableIconFactory {

    Icon createDrawableIcon(Type type, Dimension size);
}
