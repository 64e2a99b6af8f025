/*
 * An icon that can be started and stopped, optionally with components to repaint, a stop delay and
 * a completion callback.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.Icon;

public interface UIRunnableIcon extends Icon {

    public void start();

    public void start(Component... repaint);

    public void stop();

    public boolean isRunning();

    public void stop(int delay);

    public void stop(int delay, final ActionListener callback);

}
