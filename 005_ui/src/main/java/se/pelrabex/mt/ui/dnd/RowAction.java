/*
 * Describes one clickable row action: an icon, a tooltip and a callback that receives the mouse
 * position and the invoking component. Every static factory ends in the BiConsumer version, so a
 * shorter callback is wrapped in a lambda that drops the arguments it doesn't take.
 */
package se.pelrabex.mt.ui.dnd;

import java.awt.Point;
import java.net.URL;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public interface RowAction {

    /**
     * The HiDpiIcon is built once here, so every getIcon call on the returned action gives back
     * the same instance.
     */
    static RowAction createRowAction(URL resource, BiConsumer<Point, JComponent> actionPerformed, String tooltip) {

        Icon icon = new HiDpiIcon(resource);

        return new RowAction() {

            @Override
            public Icon getIcon() {
                return icon;
            }

            @Override
            public void actionPerformed(Point mousePosition, JComponent invoker) {
                actionPerformed.accept(mousePosition, invoker);
            }

            @Override
            public String getToolTip() {
                return tooltip;
            }

        };
    }

    /**
     * Passes an empty tooltip, which RowActionComponent treats as none because it only sets
     * tooltips that are non-null and not blank.
     */
    static RowAction createRowAction(URL resource, BiConsumer<Point, JComponent> actionPerformed) {
        return createRowAction(resource, actionPerformed, "");
    }

    static RowAction createRowAction(URL resource, Consumer<JComponent> actionPerformed, String tooltip) {
        // The mouse position is dropped, and only the invoking component reaches the callback.
        return createRowAction(resource, (dontCare, invoker) -> actionPerformed.accept(invoker), tooltip);
    }

    static RowAction createRowAction(URL resource, Consumer<JComponent> actionPerformed) {
        return createRowAction(resource, actionPerformed, "");
    }

    static RowAction createRowAction(URL resource, Runnable actionPerformed, String tooltip) {
        // Both the position and the invoker are ignored.
        return createRowAction(resource, (dontCare, invoker) -> actionPerformed.run(), tooltip);
    }

    static RowAction createRowAction(URL resource, Runnable actionPerformed) {
        return createRowAction(resource, actionPerformed, "");
    }

    Icon getIcon();

    String getToolTip();

    /**
     * @param mousePosition
     *            A point representing the mouse position (in {@code invoker}
     *            coords) when the action was triggered
     * @param invoker
     *            The component associated with this action
     */
    void actionPerformed(Point mousePosition, JComponent invoker);

}
