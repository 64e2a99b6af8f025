/*
 * Panel that edits a list definition as a horizontal row of filter editors, one per filter
 * sequence of a ListEditorModel, and writes the edited model back into the list's script. It
 * listens to the model, so filters added or removed later get an editor inserted or dropped in
 * place. filterModels is kept in the same order as the editors in filtersPanel. Any edit reported
 * by a filter editor marks the panel changed and notifies ChangeListeners. save then regenerates
 * the script, and the new script is kept only if it interprets without errors. initComponents must
 * run before setModel, because createUI puts the filters into the scroll pane that initComponents
 * creates.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.storage.TypeHelper;
import se.pelrabex.tpp2.generators.adapter.GeneratorAdapter;
import se.pelrabex.tpp2.interpreter.TppInterpreter;
import se.pelrabex.tpp2.interpreter.generation.Generator;

public class SimpleListEditor extends JPanel implements ListEditorModelListener {

    private boolean changed;
    private ListEditorModel model;
    private JPanel filtersPanel;
    /**
     * Passed as the new-filter flag to each editor built while the model's filters are loaded.
     */
    private boolean newList;
    private final List<ListFilterModel> filterModels = new ArrayList<>();
    private final DrawableIconFactory iconFactory;
    private final WidgetFactory widgets;
    private final TypeHelper typeHelper;
    private final MTStore store;
    private final ContentSelectorFactory contentSelector;

    public SimpleListEditor(ListEditorModel model, DrawableIconFactory iconFactory, WidgetFactory widgets, TypeHelper typeHelper, MTStore store, ContentSelectorFactory contentSelector, Shell shell, boolean newList) {
        super();
        this.iconFactory = iconFactory;
        this.widgets = widgets;
        this.typeHelper = typeHelper;
        this.store = store;
        this.contentSelector = contentSelector;
        this.newList = newList;
        initComponents();
        setModel(model);
    }

    public void addChangeListener(ChangeListener cl) {
        // Uses JComponent's shared listenerList, keyed by the ChangeListener class.
        listenerList.add(ChangeListener.class, cl);

    }

    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }

    public boolean isChanged() {
        return changed;
    }

    public void save() {
        if (isChanged()) {
            updateList();
        }
    }

    @Override
    public void filterAdded(ListEditorModel.Sequence filter, ListEditorModel.Sequence previous, boolean newFilter) {
        // The new filter goes right after previous. If previous is null or not found, it goes at
        // the end. For example, previous at index 1 of three gives index 2.
        int index = filterModels.size();
        for (int i = 0; i < filterModels.size(); i++) {
            if (previous == filterModels.get(i).getFilter()) {
                index = i + 1;
                break;
            }
        }
        ListFilterModel filterModel = new ListFilterModel(model, filter);
        filterModels.add(index, filterModel);
        // The anonymous subclass routes the editor's listChanged hook into this panel's changed
        // flag and change events.
        ListFilterEditor editor = new ListFilterEditor(filterModel, iconFactory, widgets, typeHelper, store, contentSelector, newFilter) {
            @Override
            public void listChanged() {
                SimpleListEditor.this.changed = true;
                SimpleListEditor.this.fireChange();
            }
        };
        // Uses the same index as filterModels, which keeps the two lists aligned.
        filtersPanel.add(editor, index);
        filtersPanel.revalidate();
        filtersPanel.repaint();
    }

    @Override
    public void filterRemoved(ListEditorModel.Sequence filter) {
        Component removed = null;
        for (Component c : filtersPanel.getComponents()) {
            // Expects every child of filtersPanel to be a ListFilterEditor; any other component
            // throws ClassCastException here.
            ListFilterEditor editor = (ListFilterEditor) c;
            // Matches the sequence by identity and stops at the first hit.
            if (filter == editor.getFilterModel().getFilter()) {
                removed = editor;
                filterModels.remove(editor.getFilterModel());
                break;
            }
        }
        if (removed != null) {
            filtersPanel.remove(removed);
            filtersPanel.revalidate();
            filtersPanel.repaint();
        }
    }

    private ListEditorModel getModel() {
        return model;
    }

    private final void setModel(ListEditorModel model) {
        if (this.model != null) {
            // Detaches from the previous model, so its filter events no longer reach this panel.
            this.model.removeListEditorModelListener(this);
        }
        this.model = model;
        model.addListEditorModelListener(this);
        createUI();
    }

    private void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }

    private void createUI() {
        filtersPanel = new JPanel(new HorizontalLayout());
        filtersPanel.setBackground(Color.WHITE);
        ListEditorModel.Sequence prev = null;
        // Passing each filter its predecessor appends the editors in the model's order.
        for (ListEditorModel.Sequence filter : model.getFilters()) {
            filterAdded(filter, prev, newList);
            prev = filter;
        }
        spFilters.setViewportView(filtersPanel);
        spFilters.getViewport().setBackground(Color.WHITE);
    }

    /**
     * Returns true if the generated script interprets without errors;
     * otherwise the previous script is restored.
     */
    private boolean updateList() {
        MTList list = getModel().getList();
        // The list is flagged as UI generated before its script is replaced.
        list.setUIGenerated(true);
        String current = list.getScript();
        list.setScript(getModel().generateScript());
        TppInterpreter interpreter = new TppInterpreter(list.getScript());
        // The result of the run is not used; only hasErrors decides whether the new script stays.
        interpreter.interpret((Generator) new GeneratorAdapter());
        if (interpreter.hasErrors()) {
            // On errors the previous script is restored, so a script that failed to interpret is
            // not left on the list by this method.
            list.setScript(current);
            return (false);
        } else {
            return (true);
        }
    }

    /**
     * Creates the scroll pane holding the filter editors and lays out the panel.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        spFilters = new JScrollPane();

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(spFilters, GroupLayout.DEFAULT_SIZE, 683, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(spFilters, GroupLayout.DEFAULT_SIZE, 298, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }

    private ButtonGroup buttonGroup1;
    private JScrollPane spFilters;
}
