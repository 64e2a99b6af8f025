/*
 * Wraps any component in a row that adds a drag handle, the move area, and an optional strip of
 * actions, all arranged by a fixed RowLayout. setHovering slides the move area in or out (only for
 * draggable rows) and fades the actions, and each animation resumes from wherever its opposite was
 * cancelled. setPos animates the row to a new x or y position and returns a future for completion.
 * The public add, remove and setLayout paths are blocked, so the constructor calls the superclass
 * methods directly.
 */
package se.pelrabex.mt.ui.dnd;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.FocusEvent;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;

import se.pelrabex.mt.ui.animation.UIAnimation;

@SuppressWarnings("serial")
public final class RowComponent extends JPanel {

    /**
     * Base duration for every animation here; a resumed hover animation gets this value minus the
     * time the cancelled one had left.
     */
    private static final int ANIMATION_TIME = 150;

    private final RowLayout layout;
    private final RowMoveArea rowMoveArea;
    private final Component wrapped;
    private final boolean draggable;

    private final RowActionComponent actionComponent;

    private final UIAnimation showMoveAreaAnimation;
    private final UIAnimation hideMoveAreaAnimation;
    private final UIAnimation showActionsAnimation;
    private final UIAnimation hideActionsAnimation;
    private final UIAnimation rowAnimation;
    private final UIAnimation columnAnimation;

    /**
     * The last hover state applied; setHovering compares against it so that repeated calls don't
     * restart the animations.
     */
    private boolean isHovering;
    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private boolean initialized;

    public static RowComponent wrap(Component component, boolean overlayActions, List<RowAction> actions) {
        return new RowComponent(actions, component, overlayActions);
    }

    public static RowComponent wrap(Component component, List<RowAction> actions) {
        return new RowComponent(actions, component, true);
    }

    public static RowComponent wrap(Component component, List<RowAction> actions, boolean draggable) {
        return new RowComponent(actions, component, true, null, draggable);
    }

    public static RowComponent wrap(Component component, List<RowAction> actions, String customLayout) {
        return new RowComponent(actions, component, true, customLayout, true);
    }

    public static RowComponent wrap(Component component) {
        return new RowComponent(Collections.emptyList(), component, true);
    }

    private RowComponent(List<RowAction> actions, Component toWrap, boolean overlayActions) {
        this(actions, toWrap, overlayActions, null, true);
    }

    private RowComponent(List<RowAction> actions, Component toWrap, boolean overlayActions, String customLayout,
            boolean draggable) {

        layout = new RowLayout(overlayActions);
        // The 24 passed here has the same magnitude as the -24 offset that the move-area
        // animations slide to and from.
        rowMoveArea = new RowMoveArea(24);
        wrapped = toWrap;
        this.draggable = draggable;

        if (customLayout == null) {
            actionComponent = new RowActionComponent(actions);
        }
        else {
            actionComponent = new RowActionComponent(actions, customLayout);
        }

        isHovering = false;

        super.setLayout(layout);

        // The action strip is added only when there are actions, which shifts child indexes
        // (actions 0, move area 1, wrapped 2, or move area 0, wrapped 1); actionComponent still
        // exists in both cases, so the other methods call it without checks.
        if (!actions.isEmpty()) {

            super.addImpl(actionComponent, null, 0);
            super.addImpl(rowMoveArea, null, 1);
            super.addImpl(wrapped, null, 2);
        }
        else {
            super.addImpl(rowMoveArea, null, 0);
            super.addImpl(wrapped, null, 1);
        }

        // Both move-area animations hand their progress, between -24 and 0, to the layout as the
        // handle offset, then revalidate the wrapped component so it is laid out again.
        showMoveAreaAnimation = new UIAnimation((progress, done) -> {
            layout.pushRowMoverTo(progress, this);
            wrapped.revalidate();
            repaint();
        });
        hideMoveAreaAnimation = new UIAnimation((progress, done) -> {
            layout.pushRowMoverTo(progress, this);
            wrapped.revalidate();
            repaint();

        });

        // Maps progress 0 to 100 onto opacity 0.0 to 1.0; visibility is set first so the strip
        // paints during the fade, and the final frame pins the opacity at exactly 1.0.
        showActionsAnimation = new UIAnimation((progress, done) -> {
            actionComponent.setVisible(true);

            if (done) {
                actionComponent.setOpacity(1.0F);
            }
            else {
                actionComponent.setOpacity(progress / 100F);
            }

            repaint();

        });
        // On the final frame, the fade-out forces opacity to 0.0 and hides the strip.
        hideActionsAnimation = new UIAnimation((progress, done) -> {
            actionComponent.setOpacity(progress / 100F);

            if (done) {
                actionComponent.setOpacity(0.0F);
                actionComponent.setVisible(false);
            }
            else {
                actionComponent.setOpacity(progress / 100F);
            }

            repaint();
        });

        // Progress is an absolute y coordinate; the parent is repainted so the area the row left
        // is redrawn too.
        rowAnimation = new UIAnimation((progress, done) -> {
            setLocation(getX(), progress);
            final Container repainter = getParent();
            if (repainter != null) {
                repainter.repaint();
            }
            else {
                System.out.println("Mouse released while animating, should cancel animation.");
            }
        });

        columnAnimation = new UIAnimation((progress, done) -> {
            setLocation(progress, getY());
            final Container repainter = getParent();
            if (repainter != null) {
                repainter.repaint();
            }
            else {
                System.out.println("Mouse released while animating, should cancel animation.");
            }
        });

    }

    RowMoveArea getRowMoveArea() {
        return this.rowMoveArea;
    }

    public void setHovering(boolean hovering) {
        if (this.isHovering == hovering) {
            return;
        }

        this.isHovering = hovering;
        if (hovering) {
            showActions();
        }
        else {
            hideActions();
        }
    }

    /**
     * y is the target x when verticalPos is false. A running animation on that axis is cancelled
     * and a new one starts from the current position; for example, a row at y 40 sent to 80
     * animates from 40 to 80.
     */
    public CompletableFuture<Void> setPos(int y, boolean verticalPos) {
        if (verticalPos) {
            rowAnimation.cancel();
            return rowAnimation.start(getY(), y, ANIMATION_TIME);
        }

        columnAnimation.cancel();
        return columnAnimation.start(getX(), y, ANIMATION_TIME);
    }

    /**
     * true hides the move area and the actions, leaving only the wrapped component; false shows
     * both again.
     */
    public void setOnlyWrappedVisible(boolean visible) {
        rowMoveArea.setVisible(!visible);
        actionComponent.setVisible(!visible);
    }

    public void setActionsVisible(boolean visible) {
        actionComponent.setVisible(visible);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Focus requests go to the wrapped component.
     */
    @Override
    public boolean requestFocusInWindow() {
        return wrapped.requestFocusInWindow();
    }

    @Override
    public boolean requestFocusInWindow(FocusEvent.Cause e) {
        return wrapped.requestFocusInWindow(e);
    }

    @Override
    public void setLayout(LayoutManager mgr) {
        // Disabled, the layout is fixed
    }

    /**
     * Blocking addImpl blocks every add overload, which is why the constructor calls
     * super.addImpl.
     */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // Disabled, nothing but internal changes allowed
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(int index) {
        // Disabled, nothing but internal changes allowed
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Component comp) {
        // Disabled, nothing but internal changes allowed
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAll() {
        // Disabled, nothing but internal changes allowed
        throw new UnsupportedOperationException();
    }

    /**
     * If the hide animation was cancelled before it finished, the show starts from its progress
     * and runs for ANIMATION_TIME minus its time left; for example, progress 40 with 50 left gives
     * a start at 40 over 100. Otherwise it runs from the fully hidden value over the full time.
     */
    private void showActions() {
        if (this.draggable) {
            UIAnimation.CancelInfo info = hideMoveAreaAnimation.cancel();
            int from = -24;
            long time = ANIMATION_TIME;
            if (!info.wasDone) {
                from = info.progress;
                time = ANIMATION_TIME - info.timeLeft;
            }
            showMoveAreaAnimation.start(from, 0, time, UIAnimation.CUBIC_OUT);
        }

        UIAnimation.CancelInfo info = hideActionsAnimation.cancel();
        int from = 0;
        long time = ANIMATION_TIME;
        if (!info.wasDone) {
            from = info.progress;
            time = ANIMATION_TIME - info.timeLeft;
        }
        showActionsAnimation.start(from, 100, time, UIAnimation.CUBIC_OUT);
    }

    /**
     * Applies the same resume logic as showActions in reverse: the move area returns to -24 and
     * the actions fade to 0, with CUBIC_IN easing.
     */
    private void hideActions() {

        if (this.draggable) {
            UIAnimation.CancelInfo info = showMoveAreaAnimation.cancel();
            int from = 0;
            long time = ANIMATION_TIME;
            if (!info.wasDone) {
                from = info.progress;
                time = ANIMATION_TIME - info.timeLeft;
            }
            hideMoveAreaAnimation.start(from, -24, time, UIAnimation.CUBIC_IN);
        }

        UIAnimation.CancelInfo info = showActionsAnimation.cancel();
        int from = 100;
        long time = ANIMATION_TIME;
        if (!info.wasDone) {
            from = info.progress;
            time = ANIMATION_TIME - info.timeLeft;
        }
        hideActionsAnimation.start(from, 0, time, UIAnimation.CUBIC_IN);
    }

    public Component getWrapped() {
        return wrapped;
    }

}
