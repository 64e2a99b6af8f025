package se.pelrabex.mt.queries.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Runs a task on the event dispatch thread and waits for it, as the sidebar services build their
 * panels.
 */
final class EventThread {

    private EventThread() {
    }

    /**
     * Runs directly on the event dispatch thread, because SwingUtilities.invokeAndWait throws when
     * called from it. A failure is logged and passed on to the caller.
     */
    static void invokeAndWait(Runnable swingRunner) {
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(swingRunner);
            } catch (InterruptedException ex) {
                Logger.getLogger(EventThread.class.getName()).log(Level.WARNING, "", ex);
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(EventThread.class.getName()).log(Level.WARNING, "", ex);
                Throwable cause = ex.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
    }
}
