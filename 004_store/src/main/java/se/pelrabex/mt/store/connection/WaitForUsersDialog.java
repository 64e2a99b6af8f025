/*
 * Shows a modeless list of the other online users and asks them to leave a repository. start keeps
 * only the given users who are online and are not the current user. It then publishes a leave
 * request and shows the dialog. A presence listener removes each user as they go offline. It moves
 * that work onto the event dispatch thread with invokeLater, and finishes with true once the list
 * is empty. Cancel, closing the window, or the message service closing finish with false. finish
 * reports only once: it drops the callback, removes the listener, disposes the dialog, and then
 * calls back.
 */
package se.pelrabex.mt.store.connection;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.messaging.MessageServiceListener;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * Asks the other users online to leave the repository, then waits until none of them is online.
 * The request goes out on {@value #CHANNEL} ("default.value" = "leave", "repositoryID", "reason").
 * The callback hears true once they have all gone, false when the user cancels or the message
 * service closes. Used on the event dispatch thread.
 */
public class WaitForUsersDialog extends JDialog {

    /**
     * Package-private, so other classes in this package can use the same channel name.
     */
    static final String CHANNEL = "/mt/repository-lock";

    public interface Callback {

        void done(boolean repositoryEmpty);
    }

    private final MTStoreImpl store;
    private final MessageService messageService;
    private final MTRepository repository;
    private final String reason;
    private final List<MTUserHeader> users;
    /**
     * Backs the shown list; users are removed from it as they go offline.
     */
    private final DefaultListModel<MTUserHeader> waitingFor = new DefaultListModel<>();
    /**
     * Its calls are passed to the event dispatch thread with invokeLater, where the list model and
     * dialog are used.
     */
    private final MessageServiceListener presence = new MessageServiceListener() {
        @Override
        public void userAdded(MTUserHeader user) {
        }

        @Override
        public void userRemoved(MTUserHeader user) {
            SwingUtilities.invokeLater(() -> left(user.getUserId()));
        }

        @Override
        public void serviceClosing() {
            SwingUtilities.invokeLater(() -> finish(false));
        }
    };
    /**
     * Set by start and cleared by finish; null means the wait is over or has not started.
     */
    private Callback callback;

    public WaitForUsersDialog(Window owner, MTStoreImpl store, MessageService messageService, MTRepository repository, String reason, List<MTUserHeader> users) {
        super(owner, ResourceBundle.getBundle("LangBundle").getString("WaitForUsersDialog.title"), ModalityType.MODELESS);
        this.store = store;
        this.messageService = messageService;
        this.repository = repository;
        this.reason = reason;
        this.users = users;
        ResourceBundle bundle = ResourceBundle.getBundle("LangBundle");
        JList<MTUserHeader> list = new JList<>(waitingFor);
        // Shows each user's full name through a new default renderer for each cell.
        list.setCellRenderer((l, user, index, selected, focus) -> new DefaultListCellRenderer().getListCellRendererComponent(l, user.getFullName(), index, selected, focus));
        JButton cancel = new JButton(bundle.getString("WaitForUsersDialog.cancel"));
        cancel.addActionListener(e -> finish(false));
        JPanel buttons = new JPanel();
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // The reason is passed to the bundle's message pattern as argument {0}.
        content.add(new JLabel(MessageFormat.format(bundle.getString("WaitForUsersDialog.message"), reason)), BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Closing the window does nothing by itself; windowClosing calls finish(false), so the
        // callback always hears the result.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                finish(false);
            }
        });
    }

    /**
     * Only the given users who are online now are waited for; when there are none, the callback
     * hears true at once and no dialog is shown.
     */
    public void start(Callback callback) {
        this.callback = callback;
        // The listener is added before the online users are read. A user who leaves in between is
        // posted to run after start and is still removed from the list.
        messageService.addMessageServiceListener(presence);
        Set<String> online = messageService.getUsers().stream().map(MTUserHeader::getUserId).collect(Collectors.toSet());
        String me = store.getCurrentUser() == null ? null : store.getCurrentUser().getUserId();
        for (MTUserHeader user : users) {
            // Because set removal returns true only the first time, a user given twice is listed
            // once, and the current user is never waited for. For example, users A, A and me, with
            // A and me online, list A once.
            if (online.remove(user.getUserId()) && !user.getUserId().equals(me)) {
                waitingFor.addElement(user);
            }
        }
        if (waitingFor.isEmpty()) {
            // Nobody to wait for, so no request is published; finish removes the listener and
            // calls back true right away.
            finish(true);
            return;
        }
        Map<String, String> request = new HashMap<>();
        request.put("default.value", "leave");
        request.put("repositoryID", String.valueOf(repository.getID()));
        request.put("reason", reason);
        messageService.publish(CHANNEL, request);
        pack();
        setLocationRelativeTo(getOwner());
        // The dialog is modeless, so this returns at once; the result arrives later through the
        // callback.
        setVisible(true);
    }

    private void left(String userId) {
        // Walks backwards so that removing an entry does not skip the next one; every entry with
        // the ID is removed.
        for (int i = waitingFor.size() - 1; i >= 0; i--) {
            if (waitingFor.get(i).getUserId().equals(userId)) {
                waitingFor.remove(i);
            }
        }
        // Can run again after the wait is over; finish then does nothing because the callback is
        // null.
        if (waitingFor.isEmpty()) {
            finish(true);
        }
    }

    /** Hands the result over once; later calls do nothing. */
    private void finish(boolean repositoryEmpty) {
        if (callback != null) {
            Callback c = callback;
            callback = null;
            // The listener is removed and the dialog disposed before the callback runs, so no
            // later event reaches finish.
            messageService.removeMessageServiceListener(presence);
            dispose();
            c.done(repositoryEmpty);
        }
    }
}
