/*
 * Swing editor page for one list or custom relation, built either graphically from filter
 * sequences or as a hand-written script. The ListEditorModel supplies the filters, and filterAdded
 * and filterRemoved keep a row of ListFilterEditor panels and the parallel filterModels list in
 * step. A CardLayout switches between the graphical card and the script card. Every edit sets
 * hasChanges and calls fireChange, which notifies page listeners and enables the save button.
 * updateList copies the title, mode and script into the MTList and test-compiles it; the preview,
 * the results callbacks and saving all go through it, and saves run on a single-thread executor.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.TypeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UIWrappedLayout;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;
import se.pelrabex.tpp2.generators.adapter.GeneratorAdapter;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.interpreter.TppInterpreter;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.Generator;

/**
 * The Window that lets you create lists
 *
 */
public class ListEditor extends JPanel implements Page, ListEditorModelListener
{
    /**
     * Unsaved-edit flag. Title, filter, script, selector and results edits set it, and it is
     * cleared only after a save whose script compiled. fireChange mirrors it onto the save button.
     */
    private boolean hasChanges;
    private ListEditorModel model;
    private JPanel filtersPanel;
    /**
     * Recomputed only in createUI, and only for graphically built lists: true when the action
     * object is null or STATIC. It chooses between list wording and custom-relation wording in
     * messages.
     */
    private boolean isStatic; //if the saved object is a static list or a relation

    private boolean uiGenerated = false; //true iff the list is edited in the graphical mode

    private boolean showingScript = false; //true iff the script editor card is shown
    private ListResults results;

    /**
     * Kept as a field so languageChanged can remove it and re-add it around programmatic title
     * changes.
     */
    private final DocumentListener titleListener;
    /**
     * Kept as a field so dispose can unregister it from the store.
     */
    private final MTListListener listListener;

    private MTLanguage language;
    /**
     * Titles typed per language, cached when the language changes. updateList writes every entry
     * back to the list before it sets the current title.
     */
    private final Map<MTLanguage, String> titles = new HashMap<>();
    /**
     * Kept parallel to the components of filtersPanel and, by order, to model.getFilters(). save()
     * indexes it by filter position.
     */
    private final List<ListFilterModel> filterModels = new ArrayList<>();
    /**
     * Runs SaveListCallable instances one at a time and off the event thread; dispose shuts it
     * down.
     */
    private final ExecutorService service = Executors.newSingleThreadExecutor();

    private final DrawableIconFactory iconFactory;
    private final WidgetFactory widgets;
    private final TypeHelper typeHelper;
    private final MTStore store;
    private final ContentSelectorFactory contentSelector;
    private final Shell shell;
    private final AttributeHelper attributeHelper;
    private final JButton btnSave;
    private final JTextField tfListName;
    /**
     * While true, title text changes made by the store listener do not set hasChanges.
     */
    private boolean ignoreTitleChange;

    /**
     * Builds the form, adds the save toolbar and the title field, then binds the model. setModel
     * has to run after tfListName exists, because createUI writes the title into it. Both document
     * listeners are attached only after the initial texts are set, so loading a list does not mark
     * it as changed.
     */
    public ListEditor(ListEditorModel model,
                      DrawableIconFactory iconFactory,
                      WidgetFactory widgets,
                      TypeHelper typeHelper,
                      MTStore store,
                      ContentSelectorFactory contentSelector,
                      Shell shell,
                      AttributeHelper attributeHelper)
    {
        this.iconFactory = iconFactory;
        this.widgets = widgets;
        this.typeHelper = typeHelper;
        this.store = store;
        this.contentSelector = contentSelector;
        this.shell = shell;
        this.attributeHelper = attributeHelper;
        initComponents();

        pnlToolbar.setLayout(new UIWrappedLayout(UIWrappedLayout.LEADING));
        UIToolBar tb = new UIToolBar(SwingConstants.HORIZONTAL);
        btnSave = tb.addLeft(new AbstractAction(Babel.getInstance().getString("Text.save"),
                new HiDpiIcon(URLS.createURL("icon:t24/floppy_disk.png"))) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        save();
                    }
                });
        // hasChanges is still false at this point; the real state is applied once the model is
        // bound below.
        btnSave.setEnabled(hasChanges);
        pnlToolbar.add(tb);
        pnlToolbar.add(tfListName = new JTextField(30));
        tfListName.setFont(tfListName.getFont().deriveFont(16.0f));
        pnlToolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
        setModel(model);
        // Example: a list that has not been stored yet has ID 0, so hasChanges is true and the
        // save button starts enabled; a loaded list starts clean with the button disabled.
        hasChanges = model.getList().getID() == 0;
        btnSave.setEnabled(hasChanges);
        taScript.setTabSize(4);
        taScript.setFont(new Font("Courier New", Font.PLAIN, 12));
        taErrors.setEditable(false);
        CardLayout layout = (CardLayout) pnlCard.getLayout();
        // setModel has already set uiGenerated from the list, so only the script branch needs to
        // reset it and load the script text.
        if (model.getList().isUIGenerated()) layout.show(pnlCard, "ui");
        else {
            uiGenerated = false;
            layout.show(pnlCard, "script");
            showingScript = true;
            taScript.setText(model.getList().getScript());
        }
        addComboBoxListener();

        // Selecting the whole title lets typing replace it. The focus request is deferred with
        // invokeLater so that it runs after the current event-thread work.
        tfListName.selectAll();

        SwingUtilities.invokeLater(() -> {
            tfListName.requestFocusInWindow();
        });

        tfListName.getDocument().addDocumentListener(titleListener = new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                // Updates from the store listener raise ignoreTitleChange, so they are not counted
                // as user edits.
                if (!ignoreTitleChange) {
                    hasChanges = true;

                    fireChange();
                }
            }
        });

        // The Shift+Alt+Enter shortcut that opens the script editor is bound only for graphically
        // built lists. enableScriptMode removes its action again.
        if (uiGenerated) {
            KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "scriptEditor");

            getActionMap().put("scriptEditor", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    enableScriptMode();
                }
            });
        }

        // Attached after setModel has set the script text, so loading a list does not reach
        // scriptEdited.
        taScript.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                scriptEdited();
            }
        });

        // Remembered so that languageChanged knows which language the current title text belongs
        // to.
        language = model.getStore().getCurrentLanguage();

        lblClickedSymbol.setText(Babel.getInstance().getString("ListEditor.clickedSymbolType"));

        // Ctrl+S is routed through the save button, so it does nothing while the button is
        // disabled, that is, while there are no changes.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
            put(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                       KeyEvent.CTRL_DOWN_MASK),
                "save"); //ctrl-s
        getActionMap().put("save", new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (btnSave.isEnabled()) {
                    btnSave.doClick();
                }
            }
        });
        store.addListListener(listListener = new MTListListener() {
            @Override
            public void listAdded(MTList list, MTRepository repository) {
                //no-op
            }
            @Override
            public void listRemoved(MTList list, MTRepository repository) {
                //no-op
            }
            @Override
            public void listChanged(MTList list, ListChangeEvent evt) {
                // Only the list open in this editor reacts, matched by UUID. Its new title
                // replaces the field text without marking a change, but fireChange still tells
                // page listeners that the title may differ.
                if (model.getList().getUUID().equals(list.getUUID())) {
                    ignoreTitleChange = true;
                    tfListName.setText(list.getTitle());
                    ignoreTitleChange = false;
                    fireChange();
                }
            }
        });

    }

    /**
     * Closing is never refused here; the unsaved state is reported through isSaved.
     */
    @Override
    public boolean canClose()
    {
        return true;
    }

    @Override
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        return false;
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        // Uses the listenerList inherited from JComponent; fireChange reads these listeners back.
        listenerList.add(ChangeListener.class, cl);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public Object getContent() {
        return model.getList();
    }

    /**
     * Each call wraps the list the model holds at that moment. The callable reads the UI through
     * updateList only when it runs.
     */
    @Override
    public Callable<Boolean> getSaveCallable() {
        return new SaveListCallable(model.getList());
    }

    @Override
    public boolean isSaved() {
        return !hasChanges;
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }

    @Override
    public void dispose() {
        // The model and store listeners are removed here; the save worker is shut down once queued saves finish.
        model.removeListEditorModelListener(this);
        store.removeListListener(listListener);
        service.shutdown();
    }

    /**
     * Detaches titleListener so that swapping the text is not seen as an edit. Example: switching
     * from language A to B caches the text for A in titles, then shows a title typed earlier for
     * B, or the list's own title if none was typed.
     */
    private void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        tfListName.getDocument().removeDocumentListener(titleListener);
        titles.put(oldLanguage, tfListName.getText());
        if (titles.containsKey(newLanguage)) {
            tfListName.setText(titles.get(newLanguage));
        } else {
            tfListName.setText(model.getList().getTitle());
        }

        tfListName.getDocument().addDocumentListener(titleListener);
    }

    /**
     * @param language the language to set
     */
    public void setLanguage(MTLanguage language) {
        MTLanguage oldLanguage = this.language;
        this.language = language;
        languageChanged(oldLanguage, this.language);
    }

    /**
     * Sizes of 24 and above get the 24-pixel icon; smaller sizes get the 16-pixel icon.
     */
    @Override
    public Icon getIcon(int dimension) {
        if (dimension >= 24)
            return new HiDpiIcon(URLS.createURL("icon:t24/graph_connection_directed.png"));
        else
            return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
    }

    @Override
    public String getTitle() {
        return tfListName.getText();
    }

    public boolean isUIGenerated() {
        return uiGenerated;
    }

    public ListEditorModel getModel() {
        return model;
    }

    /**
     * In graphical mode the script is regenerated from the model; otherwise it is the text area
     * content, whether or not it compiles.
     */
    public String toScript() {
        return uiGenerated ? getModel().generateScript() : taScript.getText();
    }

    /**
     * Detaches from the previous model before attaching to the new one, so events are not received
     * from both. It then rebuilds the filter row and the results view through createUI.
     */
    public final void setModel(ListEditorModel model) {
        if (this.model != null) {
            this.model.removeListEditorModelListener(this);
        }
        this.model = model;
        uiGenerated = model.getList().isUIGenerated();
        taScript.setText(model.getList().getScript());
        model.addListEditorModelListener(this);
        createUI();
    }

    @Override
    public void filterAdded(ListEditorModel.Sequence filter, ListEditorModel.Sequence previous, boolean newFilter) {
        // Inserts the new editor right after the editor for previous. When previous is null or not
        // found, the editor goes at the end. Example: with editors for A, B and C and previous B
        // at position 1, the new editor lands at position 2 and C moves to 3. The same index is
        // used in filterModels and filtersPanel, which keeps the two parallel.
        int index = filterModels.size();

        for (int i = 0; i < filterModels.size(); i++) {
            if (previous == filterModels.get(i).getFilter()) {
                index = i + 1;
                break;
            }
        }
        ListFilterModel filterModel = new ListFilterModel(model, filter);
        filterModels.add(index, filterModel);
        // Any edit inside a filter editor marks this page as changed.
        ListFilterEditor editor = new ListFilterEditor(filterModel, iconFactory, widgets, typeHelper, store,
                                                       contentSelector, newFilter) {
                                                           @Override
                                                           public void listChanged() {
                                                               ListEditor.this.hasChanges = true;

                                                               ListEditor.this.fireChange();
                                                           }
                                                       };
        filtersPanel.add(editor, index);
        filtersPanel.revalidate();
        filtersPanel.repaint();
    }

    @Override
    public void filterRemoved(ListEditorModel.Sequence filter) {
        // Every component of filtersPanel is a ListFilterEditor, so the cast holds. The filter is
        // matched by identity, and the break stops after the first match.
        Component removed = null;
        for (Component c : filtersPanel.getComponents()) {
            ListFilterEditor editor = (ListFilterEditor) c;
            if (filter == editor.getFilterModel().getFilter()) {//remove editor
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

    private void updateResults() {
        // Lists whose action object is the model selection get no preview at all.
        if ("SELECTION@MODEL".equals(model.getList().getActionObject())) //don't do anything
        {
            return;
        }
        SymbolType symbolType = null;
        // Pushes the current UI state into the list first, so the preview works from the latest
        // script and title.
        updateList();
        if (uiGenerated) {
            if (!isStatic) {
                symbolType = convertToSymbolType(getModel().getActionObject());
            }
        } else {//don't care about ui-generated actionobject
            // In script mode the stored action object string decides the type: null, blank or
            // STATIC gives no symbol type.
            String ac = model.getList().getActionObject();
            if (ac == null || "STATIC".equals(ac) || ac.trim().isEmpty()) {//static list
                symbolType = null;
            } else {
                symbolType = convertToSymbolType(ac);
            }
        }
        results.update(symbolType);
    }

    /**
     * Listeners are notified first and then the save button is set from hasChanges, so callers
     * must update hasChanges before calling.
     */
    private void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
        btnSave.setEnabled(hasChanges);
    }

    private void createUI() {
        tfListName.setText(model.getList().getTitle());
        if (model.getList().isUIGenerated()) {
            // Computed only for graphical lists; for a script list, isStatic keeps its previous
            // value.
            isStatic = model.getActionObject() == null ||
                    model.getActionObject() == DataType.STATIC;

            // Static and model-selection lists have no clicked symbol, so the selector is hidden.
            // Otherwise the placeholder items are replaced with all symbol types, and the current
            // action object is preselected.
            if (isStatic || model.getActionObject() == DataType.MODEL_SELECTION) {
                lblClickedSymbol.setVisible(false);
                cbClickedSymbol.setVisible(false);
            } else {
                DefaultComboBoxModel cbModel = new DefaultComboBoxModel();
                typeHelper.getSymbolTypes().forEach(cbModel::addElement);
                cbClickedSymbol.setModel(cbModel);
                // This runs before the constructor calls addComboBoxListener, so the preselection
                // does not mark the list as changed.
                cbClickedSymbol.setSelectedItem(convertToSymbolType(model.getActionObject()));
                cbClickedSymbol.setRenderer(new ActionObjectRenderer());
            }

            filtersPanel = new JPanel(new HorizontalLayout() );
            filtersPanel.setBackground(Color.WHITE);
            ListEditorModel.Sequence prev = null;
            // Passing each filter together with its predecessor appends the filters in model
            // order. newFilter is true only for a list that has not been stored yet.
            for (ListEditorModel.Sequence filter : model.getFilters()) {
                filterAdded(filter, prev, model.getList().getID() == 0);
                prev = filter;
            }
            spFilters.setViewportView(filtersPanel);
            spFilters.getViewport().setBackground(Color.WHITE);
        }

        // The results view calls back into the editor. getList and isCompilable first copy the UI
        // into the list through updateList, and a state change in the results marks the page as
        // changed.
        results = new ListResults(model.getStore(), shell, contentSelector, attributeHelper) {

            @Override
            public void updateResults() {
                ListEditor.this.updateResults();
            }

            @Override
            public MTList getList() {
                ListEditor.this.updateList();
                return ListEditor.this.model.getList();
            }

            @Override
            public void stateChanged() {
                ListEditor.this.hasChanges = true;
                ListEditor.this.fireChange();
            }

            @Override
            public boolean isCompilable() {
                return ListEditor.this.updateList() &&
                    ListEditor.this.model.getList().isCompilable();
            }
        };
        updateResults();

        jSplitPane1.setBottomComponent(results);
        // Overrides the divider position of 200 set in initComponents.
        jSplitPane1.setDividerLocation(350);

        taScript.setBorder(new LineNumberBorder());

        //execute the list if we are loading an existing
        if (getModel().getList().getID() != 0 && results.isCompilable()) {
            // Deferred so that the run starts after construction has finished.
            SwingUtilities.invokeLater(() -> {
                results.execute();
            });
        }
    }

    private void addComboBoxListener() {
        // Only the SELECTED half of a selection change is handled, so one user choice updates the
        // model once. The action object is stored as a DataType built from the prefix and the
        // chosen type's ID, and then the preview is refreshed.
        cbClickedSymbol.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                SymbolType type = (SymbolType) e.getItem();
                model.setActionObject(DataType.fromString("s@", type.getID()));

                updateResults();
                pnlCard.repaint();
                hasChanges = true;

                fireChange();
            }
        });
    }

    private class ActionObjectRenderer extends UIListCellRenderer
    {
        /**
         * Expects every symbol type to have at least one variant, because the first variant's ID
         * selects the icon.
         */
        @Override
        public void updateRendererComponent(JLabel label, Object value) {
            super.updateRendererComponent(label, value);
            SymbolType type = (SymbolType) value;
            label.setText(type.getName());
            label.setIcon(new HiDpiIcon(URLS.createURL("type-icon:symbol/24/" +
                                                       ((SymbolVariant) type.getVariants().get(0)).getID())));
        }
    }

    /**
     * Compiles a snapshot of the script off the event thread with the SQL generator. When it is
     * done, it shows the outcome in taErrors; it changes neither the list nor hasChanges.
     */
    private class CompileWorker extends SwingWorker<Void, Void>
    {
        private final String script;
        private String errors;

        public CompileWorker(String script) {
            this.script = script;
        }

        @Override
        protected Void doInBackground() throws Exception {
            final TppInterpreter interpreter = new TppInterpreter(script);
            Exception failure = null;
            try {
                SqlGenerator gen = new SqlGenerator();
                interpreter.interpret((Generator) gen);
            }
            catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                failure = ex;
            }
            finally {
                // Because of the return inside finally, doInBackground never throws. Exceptions
                // are logged, and done() always gets a message: the interpreter's errors, the
                // exception, or the success text.
                errors = interpreter.hasErrors() ? interpreter.getErrorsAsString()
                        : failure != null ? String.valueOf(failure)
                        : Babel.getInstance().getString("Script_compiled_successfully");
                return null;
            }
        }

        @Override
        protected void done() {
            taErrors.setText(errors);
        }

    }

    /**
     * uiGenerated is cleared before the text is set. The resulting document event therefore
     * reaches scriptEdited without the confirmation dialog, but it still marks the list as
     * changed.
     */
    private void enableScriptMode() {
        uiGenerated = false;
        taScript.setText(model.generateScript());
        taErrors.setText("");
        CardLayout layout = (CardLayout) pnlCard.getLayout();
        layout.show(pnlCard, "script");
        showingScript = true;
        getActionMap().remove("scriptEditor");
    }

    /**
     * Any script edit marks the list as changed. If the list is still graphical, the user must
     * confirm the switch: yes keeps the script card and drops graphical mode, and no shows the
     * graphical card again.
     */
    private void scriptEdited() {
        hasChanges = true;

        fireChange();
        if (uiGenerated) {
            int result = JOptionPane.showConfirmDialog(this,
                    Babel.getInstance().getString("You_will_no_longer_be_able_to_edit_this_list_in_the_graphical_mode._Are_you_sure?"),
                    Babel.getInstance().getString("Switch_to_script_mode"), JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                uiGenerated = false;
                showingScript = true;
            } else {
                CardLayout layout = (CardLayout) pnlCard.getLayout();
                layout.show(pnlCard, "ui");
                showingScript = false;
            }
        }
    }

    /**
     * Copies the mode, titles and script from the UI into the MTList, then test-compiles the
     * script with a GeneratorAdapter. On compile errors it restores the previous script and
     * returns false; the mode and titles stay updated. It reads Swing components, so it runs on
     * the event thread.
     */
    private boolean updateList() {
        MTList list = getModel().getList();

        list.setUIGenerated(uiGenerated);
        titles.entrySet().stream().forEach(entry -> {
            list.setTitle(entry.getKey(), entry.getValue());
        });
        // Applied after the per-language entries, from the text currently in the field.
        list.setTitle(tfListName.getText());

        final String current = list.getScript();
        if (list.isUIGenerated()) {
            list.setScript(getModel().generateScript());
        } else {
            list.setScript(taScript.getText());
        }

        // for testing compile
        TppInterpreter interpreter = new TppInterpreter(list.getScript());
        interpreter.interpret((Generator) new GeneratorAdapter());
        if (interpreter.hasErrors()) {
            // Example: an edit that leaves the script with errors keeps the last compilable script
            // in the list, so the preview and save do not use the broken text.
            list.setScript(current);
            return false;
        }

        return true;
    }

    /**
     * Looks the type up by the enum constant's name.
     */
    private SymbolType convertToSymbolType(DataType symbolType) {
        return typeHelper.getSymbolTypeOrUnknown(symbolType.name());
    }

    private SymbolType convertToSymbolType(String typeID) {
        return typeHelper.getSymbolTypeOrUnknown(typeID);
    }

    /**
     * Runs on the save executor. updateList is needed on the event thread, so it is called
     * directly there or through invokeAndWait, and the one-element array carries its result out of
     * the lambda. The volatile flags pass the outcome to postSave, which runs later on the event
     * thread.
     */
    private class SaveListCallable implements Callable<Boolean>
    {
        private final MTList list;
        private volatile boolean compilable = false;
        private volatile boolean error = false;

        public SaveListCallable(MTList list) {
            this.list = list;
        }


        @Override
        public Boolean call() throws Exception {
            boolean ok = false;
            try {
                boolean[] updated = new boolean[1];
                if (SwingUtilities.isEventDispatchThread()) {
                    updated[0] = updateList();
                } else {
                    SwingUtilities.invokeAndWait(() -> updated[0] = updateList());
                }
                if (updated[0]) {
                    compilable = true;
                    // Only a script that compiled is saved; otherwise ok stays false and
                    // compilable stays false.
                    list.save();
                    ok = true;
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                error = true;
            }

            // Queued in every case, including failures, so each save attempt ends with either a
            // message or a cleared change flag.
            SwingUtilities.invokeLater(() -> postSave());
            return ok;
        }

        private void postSave() {
            // The order of checks matters: an exception thrown by list.save() leaves compilable
            // true, so error has to be tested first.
            if (error) {
                String errorMsg = isStatic ? Babel.getInstance().getString("Failed_to_save_the_list_to_database")
                        : Babel.getInstance().getString("Failed_to_save_the_custom_relation_to_database");
                JOptionPane.showMessageDialog(ListEditor.this, errorMsg,
                        Babel.getInstance().getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
            else if (compilable) {
                hasChanges = false;
                fireChange();
            }
            else {
                String errorMsg = isStatic ? Babel.getInstance().getString("listeditor.list.compile_errormsg") :
                        Babel.getInstance().getString("listeditor.customrelation.compile_errormsg");
                JOptionPane.showMessageDialog(ListEditor.this, errorMsg,
                        Babel.getInstance().getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * These checks run on the event thread before anything is queued. A blank title stops the
     * save, and so does a document filter that lacks a constraint.
     */
    private void save() {
        String title = tfListName.getText().trim();
        if (title.isEmpty()) {
            //missing title
            String msg = isStatic ? Babel.getInstance().getString("You_should_specify_a_title_for_the_list") : Babel.getInstance().getString("You_should_specify_a_title_for_the_custom_relation");
            JOptionPane.showMessageDialog(this, msg, Babel.getInstance().getString("Missing_title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // i walks filterModels in step with model.getFilters(), which relies on both being in the
        // same order.
        int i = 0;
        for (ListEditorModel.Sequence seq : model.getFilters()) {
            List<ListEditorModel.SequencePart> parts = seq.getParts();
            // Only sequences whose first part targets a document are checked.
            if (parts != null && !parts.isEmpty() && parts.get(0).getTargetSymbol().isDocument()) {

                //first check if we have a constraint <<with any ...'' on the target
                if (parts.get(0).getSymbolWithExpression() == null) { //unconstrained document target
                    //check if we have constraint with (unspecified) container
                    if (parts.size() > 1 && (parts.get(1).getDocumentContainedInModelUUID() == null ||
                            parts.get(1).getDocumentContainedInModelUUID().equals(ListEditorModel.NEW_DOCUMENT_LIST_UUID))) {//error
                        // An unconstrained document target whose container is missing, or still
                        // set to the new-document placeholder, cannot be saved. The user is told
                        // and nothing is queued.
                        String msg = Babel.getInstance().getString("listeditor.list.unconstrained.document.error");
                        JOptionPane.showMessageDialog(this, msg, Babel.getInstance().getString("Missing_constraint"),
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                } else { //filter on contained in
                         //drop an unresolved contained in entry
                    if (parts.size() > 1 && parts.get(1).getDocumentContainedInModelUUID() != null &&
                            parts.get(1).getDocumentContainedInModelUUID().equals(ListEditorModel.NEW_DOCUMENT_LIST_UUID)) {
                        // When the target has a with-expression, a container entry still set to
                        // the placeholder is removed instead of blocking the save.
                        filterModels.get(i).removePart(seq, parts.get(1));
                    }

                }

            }
            i++;
        }


        // The single-thread executor runs saves one after another, off the event thread.
        // updateList itself is run on the event thread, where it reads the text fields.
        service.submit(getSaveCallable());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        jSplitPane1 = new JSplitPane();
        pnlCard = new JPanel();
        pnlUI = new JPanel();
        lblClickedSymbol = new JLabel();
        cbClickedSymbol = new JComboBox<>();
        spFilters = new JScrollPane();
        pnlScript = new JPanel();
        jScrollPane1 = new JScrollPane();
        taScript = new JTextArea();
        jScrollPane2 = new JScrollPane();
        taErrors = new JTextArea();
        btnCompile = new JButton();
        pnlResults = new JPanel();
        pnlToolbar = new JPanel();

        // createUI later moves the divider to 350.
        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

        // The card names "ui" and "script" are the keys that the constructor, enableScriptMode and
        // scriptEdited pass to show.
        pnlCard.setLayout(new CardLayout());

        lblClickedSymbol.setText("Clicked symbol type:");

        // Placeholder items. createUI replaces this model for graphical lists with a non-static
        // action object.
        cbClickedSymbol.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout pnlUILayout = new GroupLayout(pnlUI);
        pnlUI.setLayout(pnlUILayout);
        pnlUILayout.setHorizontalGroup(
            pnlUILayout.createParallelGroup(Alignment.LEADING)
                .addGroup(pnlUILayout.createSequentialGroup()
                    .addComponent(lblClickedSymbol)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(cbClickedSymbol, GroupLayout.PREFERRED_SIZE, 247, GroupLayout.PREFERRED_SIZE))
                .addComponent(spFilters, GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
        );
        pnlUILayout.setVerticalGroup(
            pnlUILayout.createParallelGroup(Alignment.LEADING)
                .addGroup(pnlUILayout.createSequentialGroup()
                    .addGroup(pnlUILayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblClickedSymbol)
                        .addComponent(cbClickedSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(spFilters, GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
                    .addContainerGap())
        );

        pnlCard.add(pnlUI, "ui");

        taScript.setColumns(20);
        taScript.setRows(5);
        jScrollPane1.setViewportView(taScript);

        taErrors.setColumns(20);
        taErrors.setRows(5);
        jScrollPane2.setViewportView(taErrors);

        btnCompile.setText("Compile script");
        btnCompile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCompileActionPerformed(evt);
            }
        });

        GroupLayout pnlScriptLayout = new GroupLayout(pnlScript);
        pnlScript.setLayout(pnlScriptLayout);
        pnlScriptLayout.setHorizontalGroup(
            pnlScriptLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(pnlScriptLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(pnlScriptLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 626, Short.MAX_VALUE)
                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 626, Short.MAX_VALUE)
                        .addComponent(btnCompile, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap())
        );
        pnlScriptLayout.setVerticalGroup(
            pnlScriptLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, pnlScriptLayout.createSequentialGroup()
                    .addComponent(btnCompile)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 65, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

        pnlCard.add(pnlScript, "script");

        jSplitPane1.setLeftComponent(pnlCard);

        pnlResults.setLayout(new BorderLayout());
        // In a vertical split the right component is the bottom one; createUI replaces this empty
        // panel with the results view.
        jSplitPane1.setRightComponent(pnlResults);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
                    .addContainerGap())
                .addComponent(pnlToolbar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(pnlToolbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE)
                    .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnCompileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCompileActionPerformed
        // Compiles the text area as it stands, regardless of uiGenerated; each click starts a new
        // worker.
        new CompileWorker(taScript.getText()).execute();
    }//GEN-LAST:event_btnCompileActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroup1;
    /**
     * Raw JComboBox: it holds placeholder strings at first and SymbolType values after createUI,
     * which the renderer and the item listener cast.
     */
    private JComboBox cbClickedSymbol;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSplitPane jSplitPane1;
    private JLabel lblClickedSymbol;
    private JPanel pnlCard;
    private JPanel pnlResults;
    private JPanel pnlScript;
    private JPanel pnlToolbar;
    private JPanel pnlUI;
    private JScrollPane spFilters;
    private JTextArea taErrors;
    private JTextArea taScript;
    private JButton btnCompile;
    // End of variables declaration//GEN-END:variables

}
