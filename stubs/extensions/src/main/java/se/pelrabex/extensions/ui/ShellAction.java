// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import javax.swing.KeyStroke;

/** An action the shell offers in its menus and through a key stroke. */
public interface ShellAction extends Runnable {

    String getID();

    boolean isRunnable();

    @Override
    void run();

    void setEnabled(boolean enabled);

    void setSelected(boolean selected);

    KeyStroke getKeyStroke();
}
