package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * Shows a runnable icon and, while it runs, repaints every component it was painted on, so the
 * animation moves without the icon knowing the components. As a plain Icon it also keeps Swing
 * from treating the wrapped ImageIcon as a still image.
 */
public class UIAnimatedIcon implements Icon {

    private final UIRunnableIcon icon;
    private final Set<Component> painted = Collections.newSetFromMap(new WeakHashMap<>());
    private final Timer timer = new Timer(1000 / 30, e -> repaintPainted());

    public UIAnimatedIcon(UIRunnableIcon icon) {
        this.icon = icon;
    }

    private void repaintPainted() {
        // One more repaint after the icon stopped shows its resting state.
        if (!icon.isRunning()) {
            timer.stop();
        }
        painted.forEach(Component::repaint);
        if (!icon.isRunning()) {
            painted.clear();
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x, y);
        if (c != null && icon.isRunning()) {
            painted.add(c);
            if (!timer.isRunning()) {
                timer.start();
            }
        }
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
