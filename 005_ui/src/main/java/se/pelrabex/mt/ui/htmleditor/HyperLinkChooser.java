/*
 * Dialog that lets the user pick models, symbols or documents from the store, with one tabbed list
 * per requested type. Each list is filled in the background and kept sorted by title. The
 * constructor builds one Selector panel per requested type, in the given order, and calls each
 * one's refresh(), which streams headers from the store through a SwingWorker into the selector's
 * data list and list model. The OK button is enabled only while the visible tab has a selection.
 * Pressing OK copies that tab's selection into selectedObjects, which getSelection and
 * getSingleSelection then return. setSelectedObject may be called while a tab is still loading;
 * the UUID is kept and applied once loading finishes.
 */
package se.pelrabex.mt.ui.htmleditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.internal.UIBabel;

class HyperLinkChooser extends javax.swing.JDialog {

    /**
     * Each value passed to the constructor adds one tab whose Selector lists store entries of that
     * kind.
     */
    public enum ChoosableType {

        MODEL, SYMBOL, DOCUMENT
    }

    private MTStore store;
    private DrawableIconFactory iconFactory;

    /**
     * Kept in the same order as the tabs, so a tab index from tp can be used directly as an index
     * into this list, as updateOkButton and btnOkActionPerformed do.
     */
    private List<Selector> selectors = new ArrayList<Selector>();
    /**
     * Maps each selector to the tab index it was added at, so setSelectedObject can bring the
     * matching tab to the front.
     */
    private Map<Selector, Integer> tabIndexMap = new HashMap<Selector, Integer>();
    
    private boolean allowMultipleSelection;
    /**
     * Starts empty and is replaced only when OK is pressed; Cancel or closing the window leaves
     * the previous value in place.
     */
    private Set selectedObjects = new HashSet();

    
    /**
     * Creates new form HyperLinkChooser
     */
    public HyperLinkChooser(Window parent, 
            boolean modal,
            MTStore store, 
            DrawableIconFactory iconFactory,
            boolean allowMultipleSelection,
            ChoosableType... types) {

        super(parent);
        setModal(modal);

        this.store = store;
        this.iconFactory = iconFactory;
        // Must be assigned before the loop below, because each Selector constructor reads
        // allowMultipleSelection to choose its list's selection mode.
        this.allowMultipleSelection = allowMultipleSelection;

        initComponents();

        // If the same type is passed twice, two tabs of that kind are created.
        for (ChoosableType type : types) {
            Selector s = null;
            switch (type) {
                case MODEL:
                    s = new ModelSelector();
                    break;
                case SYMBOL:
                    s = new SymbolSelector();
                    break;
                case DOCUMENT:
                    s = new DocumentSelector();
                    break;
            }
            selectors.add(s);
            // The tab count read before the add is the index the new tab receives, e.g. 0 for the
            // first type and 1 for the second.
            int nextIndex = tp.getTabCount();
            tp.add(s.getTitle(), s);
            tabIndexMap.put(s, nextIndex);
            // Only starts a background load; the list is still empty and loading is true when the
            // constructor returns.
            s.refresh();
        }
        
        // Switching tabs re-evaluates the OK button against the newly visible tab's own selection.
        tp.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateOkButton();
            }
        });
    }

    /**
     * Selects the object with the given uuid in the tab handling the given
     * type, and shows that tab.
     * 
     * @param type
     * @param uuid 
     */
    public void setSelectedObject(ChoosableType type, String uuid) {

        // First find the chooser handling this type
        Selector toSelect = null;
        // The loop does not stop at a match, so if several selectors handle the type, the last one
        // wins.
        for (Selector sel : selectors) {

            if (sel instanceof ModelSelector && type == ChoosableType.MODEL) {
                toSelect = sel;
            } else if (sel instanceof SymbolSelector && type == ChoosableType.SYMBOL) {
                toSelect = sel;
            } else if (sel instanceof DocumentSelector && type == ChoosableType.DOCUMENT) {
                toSelect = sel;
            }
        }

        // A type that was not passed to the constructor has no selector, and the call does
        // nothing.
        if (toSelect != null) {
            toSelect.setSelectedObject(uuid);
            tp.setSelectedIndex(tabIndexMap.get(toSelect));
        }
    }

    /**
     * Clears only what is selected in the lists; the set held in selectedObjects keeps its last
     * confirmed value.
     */
    public void clearSelection() {
        for (Selector sel : selectors) {
            sel.list.clearSelection();
        }
    }

    /**
     * Returns the currently selected set of objects. If nothing is selected,
     * an empty set is returned.
     * 
     * If the user has chosen not to have multiple selection, this set contains
     * at most one object.
     * 
     * @return the selected set
     */
    public Set getSelection() {
        // Returns the set stored by the last OK press, not the lists' live selection.
        return selectedObjects;
    }

    /**
     * Returns the first of the currently selected objects. If nothing at all is 
     * selected, null is returned.
     * 
     * @return 
     */
    public Object getSingleSelection() {
        Set selected = getSelection();
        // Because the set is a HashSet, "first" means whichever element the iterator yields first;
        // with single selection mode there is at most one element.
        return selected.isEmpty() ? null : selected.iterator().next();
    }
    
    /**
     * Reads the live selection of the visible tab, so selections left in other tabs do not enable
     * OK.
     */
    private void updateOkButton() {
        int tabIndex = tp.getSelectedIndex();
        Selector sel = selectors.get(tabIndex);
        btnOk.setEnabled(!sel.getSelection().isEmpty());
    }

    /**
     * One tab's panel: a JList backed by the data list through ModelImpl, plus a refresh button.
     * Subclasses supply the title, the store query, the renderer, the sort order and the UUID
     * test.
     */
    private abstract class Selector<T> extends JPanel {

        private JList list;
        private JButton refreshButton;
        /**
         * Kept sorted by the subclass comparator as items arrive; list indices and data indices
         * match one to one.
         */
        private List<T> data = new ArrayList<T>();
        private ModelImpl model;
        /**
         * A UUID requested while loading, applied in done() after all items have been inserted.
         */
        private String uuidToSelect;
        /**
         * True from the start of refresh() until its worker finishes, successfully or not.
         */
        private boolean loading;
        
        public Selector() {
            
            setLayout(new BorderLayout());
            JScrollPane sp = new JScrollPane();
            sp.setViewportView(list = new JList<T>());
            add(sp, BorderLayout.CENTER);
            
            list.setModel(model = new ModelImpl());
            
            JPanel lower = new JPanel(new FlowLayout(FlowLayout.LEFT));
            refreshButton = new JButton("");
            refreshButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/refresh.png")));
            refreshButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    refresh();
                }
            });
            lower.add(refreshButton);
            
            add(lower, BorderLayout.SOUTH);
            
            // Follows the dialog-wide flag, so in single mode getSelection never returns more than
            // one element.
            if (allowMultipleSelection) {
                list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            } else {
                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
            
            list.addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Ignores intermediate events while the user is still dragging a selection;
                    // only the final state updates OK.
                    if (!e.getValueIsAdjusting()) {
                        updateOkButton();
                    }
                }
            });

            list.setCellRenderer(getRenderer());
        }
        
        public void setSelectedObject(String uuid) {
            // Clears any earlier pending UUID, so only the most recent request is applied.
            uuidToSelect = null;
            if (loading) {
                this.uuidToSelect = uuid; // After loading, will select it
            } else {
                selectByUUID(uuid);
            }
        }

        /**
         * Returns the current selection
         * 
         * @return set containing the current selection
         */
        public Set<T> getSelection() {
            Set<T> selection = new HashSet<T>();
            // Maps each selected list index back to the item at the same position in data.
            for (int idx : list.getSelectedIndices()) {
                selection.add(data.get(idx));
            }

            return selection;
        }

        /**
         * Linear scan that selects and scrolls to the first item whose UUID matches; if none
         * matches, the current selection is left unchanged.
         */
        private void selectByUUID(String uuid) {
            for (int i = 0; i < data.size(); i++) {
                if (isUUID(data.get(i), uuid)) {
                    list.setSelectedIndex(i);
                    list.ensureIndexIsVisible(i);
                    break;
                }
            }            
        }
        
        private void refresh() {
            
            // While true, setSelectedObject defers its selection to done() instead of searching a
            // list that is still filling.
            loading = true;
            
            refreshButton.setEnabled(false);
            // The data is emptied and listeners are told before the worker starts, so the list
            // shows nothing until the first items are published.
            data.clear();
            model.fireListDataChanged();
            list.clearSelection();

            // Insert sorted
            final Comparator<T> comp = getComparator();

            SwingWorker<Void, T> sw;
            sw = new SwingWorker<Void, T>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // Runs off the event thread. Each header is handed to publish, and Swing
                    // delivers it in batches to process on the event thread, so data is only
                    // changed there.
                    MTIterator<T> it = getIterator();
                    while (it.hasNext()) {
                        publish(it.next());
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        if (uuidToSelect != null) {
                            selectByUUID(uuidToSelect);
                            uuidToSelect = null;
                        }
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    } finally {
                        // Runs whether the load succeeded or failed, so the selector never stays
                        // locked in the loading state with its refresh button disabled.
                        loading = false;
                        refreshButton.setEnabled(true);
                    }
                }

                @Override
                protected void process(List<T> chunks) {
                    for (T object : chunks) {
                        int i, index;
                        // Insertion sort: the item goes before the first element it compares less
                        // than. For titles [alpha, Gamma] and a new "beta", "beta" is greater than
                        // "alpha" and less than "gamma" ignoring case, so i stops at 1. Equal
                        // titles land after existing equals.
                        for (i = 0; i < data.size(); i++) {
                            T other = data.get(i);
                            if (comp.compare(object, other) < 0) {
                                break;
                            }
                        }
                        index = i;

                        data.add(index, object);
                        // Reports only the single inserted row, so the JList shifts the rows after
                        // it instead of rebuilding the whole view.
                        model.fireElementInserted(index);
                    }
                }
            };

            sw.execute();
        }
        
        abstract String getTitle();
        
        abstract MTIterator<T> getIterator();
        
        abstract ListCellRenderer getRenderer();
        
        abstract Comparator<T> getComparator();
        
        abstract boolean isUUID(T element, String uuid);
        
        /**
         * List model backed by the selector's data list.
         */
        private class ModelImpl implements ListModel {

            @Override
            public void addListDataListener(ListDataListener l) {
                // Listeners are stored in the enclosing panel's listenerList inherited from
                // JComponent, keyed by ListDataListener.class, so they do not mix with the panel's
                // other listener types.
                listenerList.add(ListDataListener.class, l);
            }

            @Override
            public Object getElementAt(int index) {
                return data.get(index);
            }

            @Override
            public int getSize() {
                return data.size();
            }

            @Override
            public void removeListDataListener(ListDataListener l) {
                listenerList.remove(ListDataListener.class, l);
            }

            void fireListDataChanged() {
                ListDataEvent evt = new ListDataEvent(
                        this, ListDataEvent.CONTENTS_CHANGED, 0, data.size() - 1);

                // Sent after the data has already been cleared in refresh(), so the reported range
                // is computed from the new, empty size.
                for (ListDataListener l : listenerList.getListeners(ListDataListener.class)) {
                    l.contentsChanged(evt);
                }
            }

            void fireElementInserted(int index) {
                ListDataEvent evt = new ListDataEvent(
                        this, ListDataEvent.INTERVAL_ADDED, index, index);
                for (ListDataListener l : listenerList.getListeners(ListDataListener.class)) {
                    l.intervalAdded(evt);
                }
            }
        }
    }
    
    /**
     * List selection handler for the models
     */
    private class ModelSelector extends Selector<MTModelHeader> {

        @Override
        String getTitle() {
            return UIBabel.getInstance().getString("HyperLinkChooser.models");
        }

        @Override
        MTIterator<MTModelHeader> getIterator() {
            // Called on the worker thread. Model headers come from the store's current workspace,
            // read when the refresh starts.
            return store.getCurrentWorkspace().findModelHeaders();
        }

        @Override
        ListCellRenderer getRenderer() {
            return new DefaultListCellRenderer() {

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    MTModelHeader model = (MTModelHeader) value;
                    setText(model.getTitle());
                    // The superclass call sets the selection colours and focus border first; only
                    // the text and a 16×16 icon for the model type are replaced.
                    setIcon(iconFactory.createDrawableIcon(model.getType(), new Dimension(16, 16)));
                    
                    return this;
                }
            };
        }

        @Override
        Comparator<MTModelHeader> getComparator() {
            return new Comparator<MTModelHeader>() {

                @Override
                public int compare(MTModelHeader o1, MTModelHeader o2) {
                    // Orders by title ignoring case; the same comparison decides the insertion
                    // position in process.
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            };
        }

        @Override
        boolean isUUID(MTModelHeader element, String uuid) {
            return element.getUUID().equals(uuid);
        }
    }

    /**
     * List selection handler for the symbols
     */
    private class SymbolSelector extends Selector<MTSymbolHeader> {

        @Override
        String getTitle() {
            return UIBabel.getInstance().getString("HyperLinkChooser.objects");
        }

        @Override
        MTIterator<MTSymbolHeader> getIterator() {
            // Symbol headers also come from the current workspace.
            return store.getCurrentWorkspace().findSymbolHeaders();
        }

        @Override
        ListCellRenderer getRenderer() {
            return new DefaultListCellRenderer() {

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    MTSymbolHeader symbol = (MTSymbolHeader) value;
                    setText(symbol.getTitle());
                    // The icon is chosen by the symbol's variant rather than by a type.
                    setIcon(iconFactory.createDrawableIcon(symbol.getVariant(), new Dimension(16, 16)));
                    
                    return this;
                }
            };
        }

        @Override
        Comparator<MTSymbolHeader> getComparator() {
            return new Comparator<MTSymbolHeader>() {

                @Override
                public int compare(MTSymbolHeader o1, MTSymbolHeader o2) {
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            };
        }

        @Override
        boolean isUUID(MTSymbolHeader element, String uuid) {
            return element.getUUID().equals(uuid);
        }
    }

    /**
     * List selection handler for the documents
     */
    private class DocumentSelector extends Selector<MTDocumentHeader> {

        @Override
        String getTitle() {
            return UIBabel.getInstance().getString("HyperLinkChooser.documents");
        }

        @Override
        MTIterator<MTDocumentHeader> getIterator() {
            // Unlike the other two tabs, documents are read from the current repository, not the
            // workspace.
            return store.getCurrentRepository().findDocumentHeaders();
        }

        @Override
        ListCellRenderer getRenderer() {
            return new DefaultListCellRenderer() {

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    MTDocumentHeader doc = (MTDocumentHeader) value;
                    setText(doc.getTitle());
                    setIcon(new ImageIcon(doc.getIcon()));

                    return this;
                }
            };
        }

        @Override
        Comparator<MTDocumentHeader> getComparator() {
            return new Comparator<MTDocumentHeader>() {

                @Override
                public int compare(MTDocumentHeader o1, MTDocumentHeader o2) {
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                }
            };
        }

        @Override
        boolean isUUID(MTDocumentHeader element, String uuid) {
            return element.getUUID().equals(uuid);
        }
    }

    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        tp = new javax.swing.JTabbedPane();
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();

        // Closing the window disposes the dialog, while the buttons only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        btnCancel.setText(UIBabel.getInstance().getString("text.cancel"));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText(UIBabel.getInstance().getString("text.ok"));
        // Starts disabled because no list has a selection yet; updateOkButton enables it later.
        btnOk.setEnabled(false);
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(tp, javax.swing.GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnOk)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tp, javax.swing.GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        pack();
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // Hides without touching selectedObjects, so callers see the selection from the last OK,
        // or an empty set.
        setVisible(false);
    }

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
        // Only the visible tab's selection is kept; anything selected in other tabs is discarded.
        Selector sel = selectors.get(tp.getSelectedIndex());
        selectedObjects = sel.getSelection();
        setVisible(false);
    }


    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOk;
    private javax.swing.JTabbedPane tp;
}
