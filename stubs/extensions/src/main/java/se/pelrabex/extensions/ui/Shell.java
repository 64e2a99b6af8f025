// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.swing.JFrame;

/**
 * The main window as the host hands it to the parts. edit opens the editor that supports the
 * value on the named page (null: the default page); onSaved, if given, gets the value once saved.
 */
public interface Shell {

    JFrame getShellFrame();

    void open(Object value);

    <T> void edit(T value, String page, Consumer<? super T> onSaved);

    /** Opens a small editor near the screen point x, y. */
    <T> void edit(T value, int x, int y, String page, Consumer<? super T> onSaved);

    default void edit(Object value, String page) {
        edit(value, page, null);
    }

    default void edit(Object value, int x, int y, String page) {
        edit(value, x, y, page, null);
    }

    /** Shows text in the progress display until the task is done. */
    void showProgress(Future<?> task, String text);

    void setBusy(boolean busy);

    void addNotification(ShellNotification notification);
}
