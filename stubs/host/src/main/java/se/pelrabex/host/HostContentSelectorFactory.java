// Stand-in for the host application's content selectors (ContentSelectorFactory): lists of the current workspace's
// models or symbols of one type, loaded through a query.
package se.pelrabex.host;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;

public class HostContentSelectorFactory implements ContentSelectorFactory {

    private static final Logger LOG = Logger.getLogger(HostContentSelectorFactory.class.getName());

    private final MTStore store;

    public HostContentSelectorFactory(MTStore store) {
        this.store = store;
    }

    /** showAll lists the models of every type. */
    @Override
    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean showAll) {
        return new Selector<>(new ValueList<>(() -> models(store, showAll ? null : type)));
    }

    /** showAll lists the symbols of every type. */
    @Override
    public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean showAll) {
        return new Selector<>(new ValueList<>(() -> symbols(store, showAll ? null : type)));
    }

    /** The current workspace's models of the type (all when type is null), by title. */
    static List<MTModelHeader> models(MTStore store, ModelType type) {
        MTWorkspace workspace = store.getCurrentWorkspace();
        if (workspace == null) {
            return List.of();
        }
        MTModelQuery query = workspace.createQuery().models().selectAll();
        if (type != null) {
            query = query.withTypes(type);
        }
        return query.sort(MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(), Locale.getDefault()).execute()
                .getHeaderIterator(MTModelHeader.class).stream().collect(Collectors.toList());
    }

    static List<MTSymbolHeader> symbols(MTStore store, SymbolType type) {
        MTWorkspace workspace = store.getCurrentWorkspace();
        if (workspace == null) {
            return List.of();
        }
        MTSymbolQuery query = workspace.createQuery().symbols().selectAll();
        if (type != null) {
            query = query.withTypes(type);
        }
        return query.sort(MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(), Locale.getDefault()).execute()
                .getHeaderIterator(MTSymbolHeader.class).stream().collect(Collectors.toList());
    }

    /** The text shown for a value: a named object's title, a type's name. */
    static String title(Object value) {
        if (value instanceof MTNamedObject) {
            return ((MTNamedObject) value).getTitle();
        }
        return value instanceof Type ? ((Type) value).getName() : String.valueOf(value);
    }

    /** Shows values by title; for lists and combo boxes. */
    static class TitleRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                boolean focus) {
            return super.getListCellRendererComponent(list, title(value), index, selected, focus);
        }
    }

    /**
     * A list whose values are loaded off the event thread. A double click or Enter on a selection is a choice; values
     * asked to be selected before the load are selected when it ends.
     */
    static class ValueList<T> extends JList<T> {
        private Runnable onChosen = () -> { };
        private List<?> toSelect = List.of();

        ValueList(Callable<List<T>> loader) {
            setCellRenderer(new TitleRenderer());
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && !isSelectionEmpty()) {
                        onChosen.run();
                    }
                }
            });
            getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "choose");
            getActionMap().put("choose", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!isSelectionEmpty()) {
                        onChosen.run();
                    }
                }
            });
            new SwingWorker<List<T>, Void>() {
                @Override
                protected List<T> doInBackground() throws Exception {
                    return loader.call();
                }

                @Override
                protected void done() {
                    try {
                        setListData(new Vector<>(get()));
                        select(toSelect);
                    } catch (InterruptedException | ExecutionException e) {
                        LOG.log(Level.WARNING, "Could not load the values", e);
                    }
                }
            }.execute();
        }

        void setOnChosen(Runnable onChosen) {
            this.onChosen = onChosen;
        }

        /** Selects the listed values; named objects match by UUID. */
        void select(List<?> values) {
            toSelect = values;
            clearSelection();
            for (int i = 0; i < getModel().getSize(); i++) {
                T value = getModel().getElementAt(i);
                if (values.stream().anyMatch(v -> v.equals(value) || v instanceof MTNamedObject
                        && value instanceof MTNamedObject
                        && ((MTNamedObject) v).getUUID().equals(((MTNamedObject) value).getUUID()))) {
                    addSelectionInterval(i, i);
                }
            }
        }
    }

    private static class Selector<T> implements SingleSelector<T> {
        private final ValueList<T> list;
        private final JScrollPane pane;
        private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
        private boolean chosen;

        Selector(ValueList<T> list) {
            this.list = list;
            pane = new JScrollPane(list);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    chosen = false;
                    fireChanged();
                }
            });
            list.setOnChosen(() -> {
                chosen = true;
                fireChanged();
            });
        }

        private void fireChanged() {
            ChangeEvent event = new ChangeEvent(this);
            listeners.forEach(l -> l.stateChanged(event));
        }

        @Override
        public JComponent getSelectorUI() {
            return pane;
        }

        @Override
        public boolean isContentSelected() {
            return !list.isSelectionEmpty();
        }

        @Override
        public boolean isContentChosen() {
            return chosen;
        }

        @Override
        public Optional<T> getSingleSelectedContent() {
            return Optional.ofNullable(list.getSelectedValue());
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
            listeners.add(listener);
        }
    }
}
