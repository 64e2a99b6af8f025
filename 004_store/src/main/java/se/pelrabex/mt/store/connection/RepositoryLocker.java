/*
 * Takes a server-side lock on a repository and succeeds only once no other users remain in it.
 * lock asks RepositoryService for a lock ID; without one it shows a message on the Swing event
 * thread and returns null. If other users are present, it opens a WaitForUsersDialog on the event
 * thread while the calling thread blocks on a latch until the dialog's callback. When the wait
 * does not end with the repository empty, the lock is released and null is returned. Because of
 * invokeAndWait and the blocking await, lock must be called off the Swing event thread.
 */
package se.pelrabex.mt.store.connection;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.store.MTStoreImpl;

public class RepositoryLocker {

    private final ResourceBundle langBundle;
    private final MTStoreImpl store;
    private final MTRepository repository;
    private final MessageService messageService;

    public RepositoryLocker(MTStoreImpl store, MTRepository repository, MessageService messageService) {
        this.store = store;
        this.repository = repository;
        this.messageService = messageService;
        langBundle = ResourceBundle.getBundle("Strings");
    }

    /**
     * Returns the lock ID once other users are gone, or null when locking or waiting fails.
     */
    public Short lock(String reason) {
        Short lockID = null;

        try {
            lockID = store.service(RepositoryService.class).lockRepository(repository.getID());
        }
        catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
        }

        // Null here means the service returned no ID or threw.
        if (lockID == null) {
            lockFailed();
            return null;
        }

        if (waitForUsers(reason)) {
            return lockID;
        }

        // On an unsuccessful wait the lock is released, and null is returned whether or not the
        // unlock succeeds.
        try {
            try {
                repository.unlock(lockID);
                lockID = null;
            }
            catch (Throwable t) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
                lockID = null;
            }
            return lockID;
        }
        finally {
            lockID = null;
        }
    }

    private void lockFailed() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(null,
                            langBundle.getString("RepositoryLocker.lockFailedMessage"),
                            langBundle.getString("RepositoryLocker.lockFailedTitle"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
        catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
        }
    }

    private boolean waitForUsers(String reason) {
        final List<MTUserHeader> users = repository.findUserHeaders();
        // Removes the current user so that only other users keep the lock waiting; with no one
        // else, lock succeeds at once.
        users.remove(store.getCurrentUser());
        if (users.isEmpty())
            return true;

        // The one-element array lets the dialog callback pass its result out. countDown followed
        // by await makes that write visible to the waiting thread.
        final boolean[] result = new boolean[1];

        final CountDownLatch latch = new CountDownLatch(1);

        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    new WaitForUsersDialog(null, store, messageService, repository, reason, users).
                            start(new WaitForUsersDialog.Callback() {
                                @Override
                                public void done(boolean repositoryEmpty) {
                                    result[0] = repositoryEmpty;
                                    latch.countDown();
                                }
                            });
                }
            });
            // Blocks until the callback runs. An interrupt or other failure is logged and treated
            // as not empty.
            latch.await();
        }
        catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
            result[0] = false;
        }
        return result[0];
    }
}
