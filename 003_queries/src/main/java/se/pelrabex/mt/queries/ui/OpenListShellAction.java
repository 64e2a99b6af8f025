/*
 * Shell action, bound to Ctrl+Shift+L, that opens OpenListDialog. The shell, type helper and
 * provider helper are all read through the builder factory's context, while the data provider is
 * injected separately. Both must be set before isRunnable or run is called. The action is runnable
 * only while a workspace is open and unlocked, the current user may manage lists, and it has not
 * been disabled through setEnabled.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.TypeHelper;

/**
 * The shell action that opens the dialog for choosing a List or Relation to
 * open.
 *
 */
public class OpenListShellAction implements ShellAction {

    private final AtomicReference<QueryDataProvider> dataProvider
            = new AtomicReference<>();
    private final AtomicReference<QueryBuilderFactoryImpl> builderFactory
            = new AtomicReference<>();
    /**
     * Set through setEnabled and combined with the store checks in isRunnable; it defaults to
     * true.
     */
    private boolean enabled = true;

    /**
     * Called by the OSGi container to provide a
     * query data provider to this class
     * @param dataProvider
     */
    public void setDataProvider(QueryDataProvider dataProvider) {
        this.dataProvider.set(dataProvider);
    }

    /**
     * Called by the OSGi container to provide a
     * query builder factory to this class
     * @param builderFactory
     */
    protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
        this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
    }

    @Override
    public String getID() {
        return "open-list-or-relation";
    }

    @Override
    public boolean isRunnable() {
        // The checks are chained with && so each later call runs only if the earlier ones passed.
        // In particular, isLocked is never called when there is no current workspace.
        MTStore store = dataProvider.get().getSession().getStore();
        boolean listsEditable = store.getCurrentWorkspace() != null;
        listsEditable = listsEditable && store.getCurrentUser().
                hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_LISTS);
        listsEditable = listsEditable && !store.getCurrentWorkspace().isLocked();
        return listsEditable && enabled;
    }

    @Override
    public void run() {
        // The dialog is modal, so setVisible blocks here until it is disposed, while its content
        // loads in the background. Passing null to setLocationRelativeTo centers it on the screen.
        OpenListDialog dialog = new OpenListDialog(
                shell().getShellFrame(), dataProvider.get(), shell(), typeHelper(),
                providerHelper());
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setSelected(boolean selected) {
        // ignore
    }

    @Override
    public KeyStroke getKeyStroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_L,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    }
    
    private Shell shell() {
        return builderFactory.get().getContext().getShell();
    }

    private TypeHelper typeHelper() {
        return builderFactory.get().getContext().getTypeHelper();
    }
    
    private ProviderHelper providerHelper() {
        return builderFactory.get().getContext().getProviderHelper();
    }
}
