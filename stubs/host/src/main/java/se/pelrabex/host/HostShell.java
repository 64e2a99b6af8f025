// Stand-in for the host application's shell window (Shell) and its editor area (Binder): a frame with a
// sidebar area, an editor area, a Tools menu and a status bar; new documents and attribute types get the host's editors.
package se.pelrabex.host;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;

public class HostShell implements Shell, Binder {

    private static final Logger LOG = Logger.getLogger(HostShell.class.getName());

    private final JFrame frame;
    private final JTabbedPane sidebars = new JTabbedPane(JTabbedPane.LEFT);
    private final JTabbedPane editors = new JTabbedPane();
    private final JMenu tools = new JMenu("Tools");
    private final JLabel status = new JLabel(" ");
    private final JProgressBar progress = new JProgressBar();
    private final List<Page<?>> pages = new ArrayList<>();
    private final List<Page<?>> attached = new ArrayList<>();
    private final List<EditorFactory> editorFactories = new CopyOnWriteArrayList<>();
    private final List<BinderListener> binderListeners = new CopyOnWriteArrayList<>();
    private final List<ShellNotification> notifications = new CopyOnWriteArrayList<>();
    private final List<AttributeDataType> dataTypes = new CopyOnWriteArrayList<>();
    private MTStore store;

    public HostShell(String title) {
        frame = new JFrame(title);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidebars, editors);
        split.setDividerLocation(360);
        JPanel statusBar = new JPanel(new BorderLayout());
        progress.setVisible(false);
        statusBar.add(status, BorderLayout.CENTER);
        statusBar.add(progress, BorderLayout.EAST);
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.getContentPane().add(statusBar, BorderLayout.SOUTH);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(tools);
        frame.setJMenuBar(menuBar);
        frame.setSize(new Dimension(1280, 800));
        editors.addChangeListener(e -> {
            BinderEvent event = new BinderEvent(this, getSelectedPage());
            binderListeners.forEach(l -> l.pageSelected(event));
        });
    }

    public void show() {
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public void addSidebar(Sidebar sidebar) {
        sidebars.addTab(sidebar.getTitle(), sidebar.getIcon(), sidebar.getContent());
    }

    public void removeSidebar(Sidebar sidebar) {
        sidebars.remove(sidebar.getContent());
    }

    public void addEditorFactory(EditorFactory factory) {
        editorFactories.add(factory);
    }

    /** The data types a new attribute type can have. */
    public void addDataType(AttributeDataType dataType) {
        dataTypes.add(dataType);
    }

    public void removeDataType(AttributeDataType dataType) {
        dataTypes.remove(dataType);
    }

    /** The store whose current repository new attribute types are made in. */
    public void setStore(MTStore store) {
        this.store = store;
    }

    /** The modelling actions that a provider offers for the Tools menu. */
    public void addModelingActionProvider(ModelingActionProvider provider) {
        addToMenu(provider.getToolsActions());
    }

    private void addToMenu(List<? extends ModelingAction> actions) {
        for (ModelingAction action : actions) {
            if (action instanceof ModelingActionGroup) {
                ModelingActionGroup group = (ModelingActionGroup) action;
                if (group.isSeparated() && tools.getItemCount() > 0) {
                    tools.addSeparator();
                }
                addToMenu(group.getModelingActions());
            } else {
                tools.add(action.getAction());
            }
        }
    }

    /** Binds a shell action to its key stroke in the whole window. */
    public void addShellAction(ShellAction action) {
        JComponent root = frame.getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(action.getKeyStroke(), action.getID());
        root.getActionMap().put(action.getID(), new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (action.isRunnable()) {
                    action.run();
                }
            }
        });
    }

    public List<ShellNotification> getNotifications() {
        return notifications;
    }

    @Override
    public JFrame getShellFrame() {
        return frame;
    }

    @Override
    public void open(Object value) {
        edit(value, null, null);
    }

    @Override
    public <T> void edit(T value, String page, Consumer<? super T> onSaved) {
        edit(value, -1, -1, page, onSaved);
    }

    /** The parts' editor factories come first; a new document or attribute type not taken gets the host's editor. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> void edit(T value, int x, int y, String page, Consumer<? super T> onSaved) {
        for (EditorFactory factory : editorFactories) {
            EditSupport support = factory.getSupport(value, page);
            if (support != null && support.isSupporting()) {
                Editor editor = factory.getEditor(support);
                editor.startEdit(support, x, y);
                return;
            }
        }
        if (value instanceof Document && ((Document) value).getID().isEmpty()) {
            new HostDocumentEditor(frame, (Document) value, (Consumer<Document>) onSaved).setVisible(true);
        } else if (value instanceof MTAttributeType && ((MTAttributeType) value).getID() == 0) {
            new HostAttributeTypeEditor(frame, store, dataTypes, (MTAttributeType) value,
                    (Consumer<MTAttributeType>) onSaved).setVisible(true);
        } else {
            status.setText("No editor for " + value);
        }
    }

    @Override
    public void showProgress(Future<?> task, String text) {
        status.setText(text);
        progress.setIndeterminate(true);
        progress.setVisible(true);
        Timer timer = new Timer(200, null);
        timer.addActionListener(e -> {
            if (task.isDone()) {
                timer.stop();
                progress.setVisible(false);
                status.setText(" ");
            }
        });
        timer.start();
    }

    @Override
    public void setBusy(boolean busy) {
        frame.getGlassPane().setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        frame.getGlassPane().setVisible(busy);
    }

    @Override
    public void addNotification(ShellNotification notification) {
        notifications.add(notification);
        LOG.info(notification.getCategory() + ": " + notification.getTitle() + " " + notification.getText());
        status.setText(notification.getTitle() + ": " + notification.getText());
    }

    @Override
    public List<Page<?>> findAllPages() {
        return new ArrayList<>(pages);
    }

    @Override
    public Page<?> findPageByContent(Object content) {
        return pages.stream().filter(p -> content.equals(p.getContent())).findFirst().orElse(null);
    }

    @Override
    public Page<?> getSelectedPage() {
        int index = editors.getSelectedIndex();
        return index < 0 ? null : pages.get(index);
    }

    @Override
    public void openPage(Page<?> page) {
        int index = pages.indexOf(page);
        if (index < 0) {
            pages.add(page);
            editors.addTab(page.getTitle(), page.getIcon(16), page.getComponent());
            index = pages.size() - 1;
        }
        editors.setSelectedIndex(index);
    }

    @Override
    public void openAttachedPage(Page<?> page) {
        openAttachedPage(page, pages.size());
    }

    @Override
    public void openAttachedPage(Page<?> page, int index) {
        if (!pages.contains(page)) {
            int at = Math.min(index, pages.size());
            pages.add(at, page);
            attached.add(page);
            editors.insertTab(page.getTitle(), page.getIcon(16), page.getComponent(), null, at);
        }
        editors.setSelectedComponent(page.getComponent());
    }

    @Override
    public void closePage(Page<?> page, boolean askToSave, Runnable onClosed) {
        if (askToSave && !page.isSaved()) {
            int answer = JOptionPane.showConfirmDialog(frame, "Save " + page.getTitle() + "?", "Close",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.CANCEL_OPTION) {
                return;
            }
            if (answer == JOptionPane.YES_OPTION) {
                try {
                    page.getSaveCallable().call();
                } catch (Exception e) {
                    status.setText("Could not save " + page.getTitle() + ": " + e.getMessage());
                    return;
                }
            }
        }
        int index = pages.indexOf(page);
        if (index >= 0) {
            pages.remove(index);
            attached.remove(page);
            editors.removeTabAt(index);
            page.dispose();
        }
        if (onClosed != null) {
            onClosed.run();
        }
    }

    @Override
    public boolean isAttached(Page<?> page) {
        return attached.contains(page);
    }

    @Override
    public void addBinderListener(BinderListener listener) {
        binderListeners.add(listener);
    }

    @Override
    public void removeBinderListener(BinderListener listener) {
        binderListeners.remove(listener);
    }
}
