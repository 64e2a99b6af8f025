package se.pelrabex.mt.ui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Modal popup that lists the approved (revision locked) objects an action would change and asks
 * how to go on: skip them, create new versions of them, or cancel. Creating the new versions runs
 * the revision operations, with a comment the user gives, before the popup closes. Show it, then
 * read getUserOption.
 */
public class UIRevisionTransitionPopup extends UIPopup {

    private static final Logger LOG = Logger.getLogger(UIRevisionTransitionPopup.class.getName());

    public enum Option {
        SKIP_APPROVED, CREATE_NEW_VERSIONS, CANCEL
    }

    private final LockedObjects<?> objects;
    private final JTextField comment = new JTextField(30);
    private final List<JButton> buttons = new ArrayList<>();
    private Option userOption = Option.CANCEL;

    /**
     * @param canEditApproved whether the user may create new versions of approved objects
     * @param skippable       whether the user may go on without the approved objects
     * @param hideable        whether a click outside the popup closes it, as cancel does
     */
    public UIRevisionTransitionPopup(Window parent, LockedObjects<?> objects, boolean canEditApproved, boolean skippable,
            boolean hideable) {
        super(parent, false, hideable);
        this.objects = objects;
        UIBabel babel = UIBabel.getInstance();
        JPanel panel = new JPanel(new MigLayout("wrap 1, insets 10", "[grow, fill]"));
        panel.setOpaque(false);
        panel.add(new JLabel(babel.getString("UIRevisionTransitionPopup.message"),
                new HiDpiIcon("icon:t32/question.png"), SwingConstants.LEFT));
        JList<String> list = new JList<>(objects.getTitles().toArray(new String[0]));
        list.setVisibleRowCount(Math.min(8, list.getModel().getSize()));
        panel.add(new JScrollPane(list));
        if (canEditApproved) {
            panel.add(new JLabel(babel.getString("UIRevisionTransitionPopup.comment")));
            panel.add(comment);
        }
        JPanel row = new JPanel(new MigLayout("insets 0", "push[][][]"));
        row.setOpaque(false);
        if (canEditApproved) {
            row.add(button(babel.getString("UIRevisionTransitionPopup.createNewVersions"), this::createNewVersions));
        }
        if (skippable) {
            row.add(button(babel.getString("UIRevisionTransitionPopup.skip"), () -> {
                userOption = Option.SKIP_APPROVED;
                close(true);
            }));
        }
        row.add(button(babel.getString("text.cancel"), () -> close(false)));
        panel.add(row);
        add(panel);
    }

    private JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        buttons.add(button);
        return button;
    }

    /**
     * Runs the revision operations in the background while the popup waits; a failure is shown
     * and counts as cancel.
     */
    private void createNewVersions() {
        buttons.forEach(b -> b.setEnabled(false));
        setBusy(true);
        String message = comment.getText().trim();
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                objects.createNewVersions(message);
                return null;
            }

            @Override
            protected void done() {
                setBusy(false);
                try {
                    get();
                    userOption = Option.CREATE_NEW_VERSIONS;
                    close(true);
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, "Creating new versions failed", ex);
                    JOptionPane.showMessageDialog(UIRevisionTransitionPopup.this,
                            UIBabel.getInstance().getString("UIRevisionTransitionPopup.failed") + "\n"
                                    + (ex.getCause() == null ? ex : ex.getCause()).getMessage(),
                            UIBabel.getInstance().getString("UIRevisionTransitionPopup.createNewVersions"),
                            JOptionPane.ERROR_MESSAGE);
                    close(false);
                }
            }
        };
        objects.shell.showProgress(worker, UIBabel.getInstance().getString("UIRevisionTransitionPopup.creating"));
        worker.execute();
    }

    /**
     * @return the option the user chose; CANCEL when the popup was closed in any other way
     */
    public Option getUserOption() {
        return userOption;
    }

    @Override
    protected void onConfirm() {
    }

    @Override
    protected void onCancel() {
        userOption = Option.CANCEL;
    }

    @Override
    protected void onHide() {
        userOption = Option.CANCEL;
    }

    /**
     * Approved objects of one kind, with the revision operations that make new versions of them.
     *
     * @param <T> the kind of object
     */
    public abstract static class LockedObjects<T> {

        final Map<MTRevisionOperation, T> operations;
        final Shell shell;
        final MTStore store;
        private final boolean showAffected;

        /**
         * @param showAffected whether the popup also lists the other models and symbols that get
         *                     new versions along with the approved objects
         */
        LockedObjects(Map<MTRevisionOperation, T> operations, Shell shell, MTStore store, boolean showAffected) {
            this.operations = operations;
            this.shell = shell;
            this.store = store;
            this.showAffected = showAffected;
        }

        abstract Collection<T> getLocked();

        abstract String getTitle(T object);

        /**
         * Finds the new versions once the operations have run.
         */
        abstract void findNewVersions();

        List<String> getTitles() {
            Set<String> titles = new LinkedHashSet<>();
            getLocked().forEach(o -> titles.add(getTitle(o)));
            if (showAffected) {
                operations.keySet().forEach(op -> {
                    op.getModels().forEach(m -> titles.add(m.getTitle()));
                    op.getSymbols().forEach(s -> titles.add(s.getTitle()));
                });
            }
            return new ArrayList<>(titles);
        }

        void createNewVersions(String message) throws Exception {
            for (MTRevisionOperation op : operations.keySet()) {
                op.performOperation(message);
            }
            findNewVersions();
        }

        static List<String> uuids(Collection<? extends MTNamedObject> objects) {
            return objects.stream().map(MTNamedObject::getUUID).collect(Collectors.toList());
        }
    }

    /**
     * Approved models, each with the operation that makes its new version.
     */
    public static class Models extends LockedObjects<MTModel> {

        private Set<MTModel> newModels = new HashSet<>();

        public Models(Map<MTRevisionOperation, MTModel> operations, Shell shell, MTStore store, boolean showAffected) {
            super(operations, shell, store, showAffected);
        }

        @Override
        Collection<MTModel> getLocked() {
            return operations.values();
        }

        @Override
        String getTitle(MTModel model) {
            return model.getTitle();
        }

        @Override
        void findNewVersions() {
            newModels = new HashSet<>(store.getCurrentWorkspace().findModelsByUUID(uuids(getLocked())));
        }

        /**
         * @return the new versions of the models, once they have been created
         */
        public Set<MTModel> getNewModels() {
            return newModels;
        }
    }

    /**
     * Approved symbols, with the operations that make their new versions: revisions of the
     * symbols themselves or of the approved models they are in.
     */
    public static class Symbols extends LockedObjects<MTSymbol> {

        private final Set<MTSymbol> locked;
        private Set<MTSymbol> newSymbols = new HashSet<>();
        private Set<MTSymbol> cascadingNewSymbols = new HashSet<>();

        public Symbols(Map<MTRevisionOperation, MTSymbol> operations, Set<MTSymbol> locked, Shell shell, MTStore store,
                boolean showAffected) {
            super(operations, shell, store, showAffected);
            this.locked = locked;
        }

        @Override
        Collection<MTSymbol> getLocked() {
            return locked;
        }

        @Override
        String getTitle(MTSymbol symbol) {
            return symbol.getTitle();
        }

        @Override
        void findNewVersions() {
            newSymbols = find(locked);
            Set<MTSymbol> all = new HashSet<>(locked);
            operations.keySet().forEach(op -> all.addAll(op.getSymbols()));
            cascadingNewSymbols = find(all);
        }

        private Set<MTSymbol> find(Collection<MTSymbol> symbols) {
            Set<MTSymbol> found = new HashSet<>();
            for (String uuid : uuids(symbols)) {
                MTSymbol symbol = store.getCurrentWorkspace().findSymbol(uuid);
                if (symbol != null) {
                    found.add(symbol);
                }
            }
            return found;
        }

        /**
         * @return the new versions of the approved symbols, once they have been created
         */
        public Set<MTSymbol> getNewSymbols() {
            return newSymbols;
        }

        /**
         * @return the new versions of the approved symbols and of every other symbol that got a
         *         new version with them
         */
        public Set<MTSymbol> getCascadingNewSymbols() {
            return cascadingNewSymbols;
        }
    }

    /**
     * Approved documents, each with the operation that makes a new version of it.
     */
    public static class Documents extends LockedObjects<Document> {

        public Documents(Map<MTRevisionOperation, Document> operations, Shell shell, MTStore store, boolean showAffected) {
            super(operations, shell, store, showAffected);
        }

        @Override
        Collection<Document> getLocked() {
            return operations.values();
        }

        @Override
        String getTitle(Document document) {
            return document.getTitle();
        }

        @Override
        void findNewVersions() {
            // callers read no new documents
        }
    }
}
