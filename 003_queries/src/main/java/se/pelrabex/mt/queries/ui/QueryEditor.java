/*
 * Hosts the page for viewing and editing one stored query: a filter builder and title/save panel
 * on top, the result table below, and a toolbar of actions above both. Edits in the builder, the
 * result columns or the title field set the edited flag and re-run the query into the result
 * panel. For non-fixed queries they also notify registered change listeners and update the save
 * action. Saving writes the per-language titles, the builder's query and the column filter into
 * the stored query, persists it on a background worker, and then returns to view mode. The
 * edit-state mode decides which panels are visible. dispose must be called to detach the listeners
 * registered on the store, the builder and the data provider.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.storage.NamedQueryProvider;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.QueryListener;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.CloseWindowDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class QueryEditor extends JPanel implements Page<StoredQuery> {

    /**
     * The query shown by this page; saveQuery, updateQuery and the querySaved listener write back
     * into this same object, and getContent returns it.
     */
    private final StoredQuery query;
    /**
     * Current edit state, reassigned by setEditState on each mode switch; saveQuery derives its
     * final view-mode state from this field.
     */
    private QueryEditState editState;
    private final Shell shell;

    private final QueryBuilder builder;
    private final QueryResultPanel resultPanel;
    private final QueryDataProvider dataProvider;
    private final ProviderHelper providerHelper;
    private final RepositoryConfiguration configuration;
    private final ChangeListener builderListener;
    private final MTLanguageListener languageListener;
    /**
     * Title per current language, seeded at construction (empty strings for fixed queries),
     * updated as the user types in the title field, and copied into the query by saveQuery.
     */
    private final Map<MTLanguage, String> titles;
    private final Action refreshAction;
    private final Action resetAction;
    private final Action saveAction;
    private final Action copyQueryAction;
    private final Action editAction;
    private final Action cancelEditAction;

    private final UIToolBar defaultToolbar;
    /**
     * Cleared while code sets the title field itself, so the field's document listener does not
     * record the text as a user edit and mark the query edited.
     */
    private boolean reactToTitleChange = true;
    /**
     * True while there are unsaved changes; fireChange copies it into the save action's enabled
     * state, and isSaved reports its negation for non-fixed queries.
     */
    private boolean edited;
    private Optional<Icon> icon = Optional.empty();
    /**
     * A tag of "search-tab" changes what reset restores and what getTitle returns.
     */
    private Optional<String> tag = Optional.empty();
    private final JPanel filterPanel;
    private final SaveListPanel savePanel;
    private final JPanel toolbarPanel;
    private final JPanel pnlContent;
    private final QueryListener queryListener;
    private final DocumentCacheControl documentCacheControl;

    public QueryEditor(QueryEditState editState, Shell shell, StoredQuery query,
                       QueryDataProvider dataProvider, QueryBuilderFactory builderFactory, Supplier<List<MTQueryActionProvider>> actionProviders,
                       MTExportService exportService, ProviderHelper providerHelper, RepositoryConfiguration configuration, ServiceHandler<DocumentSource> documentSources, DocumentCacheControl documentCacheControl) {
        this.query = query;
        this.editState = editState;
        this.dataProvider = dataProvider;
        this.shell = shell;
        this.providerHelper = providerHelper;
        this.configuration = configuration;
        this.documentCacheControl = documentCacheControl;

        initComponents();

        setLayout(new BorderLayout());

        add(toolbarPanel = new JPanel(new BorderLayout()), BorderLayout.NORTH);
        add(pnlContent = new JPanel(new BorderLayout()), BorderLayout.CENTER);

        // Collectors.toMap throws IllegalStateException on a duplicate key, so this relies on each
        // current language appearing once; languages added later have no entry until the title
        // field is edited in them.
        titles = getStore().getCurrentLanguages().stream().collect(Collectors.toMap(lang -> lang, lang -> query.isFixed() ? "" : query.getTitle(lang)));

        // create a query builder
        builder = editState.isTypeEditable() ?
                builderFactory.createBuilder() :
                builderFactory.createBuilder(query.getResultType().orElse(QueryBuilderFactory.QueryType.MODEL));

        // add refresh action
        refreshAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/refresh.png"))) {
            {
                putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QueryEditor.refreshResults"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Document results may come from cache, so the caches are cleared first to make
                // the refresh reload them; the current column filter is kept.
                MTQuery query = builder.getQuery();
                if (query.getResultTypes().contains(Document.class)) {
                    documentCacheControl.clearCaches();
                }
                resultPanel.update(query, resultPanel.getColumnFilter(), false);
            }
        };
        // add reset action
        resetAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/funnel_delete.png"))) {
            {
                setEnabled(false);
                putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QueryEditor.reset"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // A search tab resets to the data provider's fresh default query; any other editor
                // resets to the query as stored.
                if ("search-tab".equals(getTag().orElse(""))) {
                    // query filter search editor
                    builder.setQuery(dataProvider.createQuery().getQuery());
                } else {
                    // regular query edit
                    builder.setQuery(query.getQuery());
                }
                setEnabled(false);
                // After a reset an unsaved new query (ID 0) still counts as edited so it can still
                // be saved, while a stored one becomes clean; e.g. ID 0 gives edited = true, and
                // fireChange then enables save.
                edited = query.getID() == 0;
                fireChange();
            }
        };
        // save
        saveAction = new AbstractAction(Babel.getInstance().getString("Text.save"),
                new HiDpiIcon(URLS.createURL("icon:t24/floppy_disk.png"))) {
            {
                putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("Text.save"));
                putValue("UIToolbar.defaultStyle", Boolean.TRUE);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                saveQuery();
            }
        };
        // Copy query as new list
        copyQueryAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/list_add.png"))) {
            {
                putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QueryEditor.copyAsList"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                copyQuery();
            }
        };
        // Edit list
        editAction = new AbstractAction(Babel.getInstance().getString("QueryEditor.editList"),
                new HiDpiIcon(URLS.createURL("icon:t24/pencil.png"))) {
            {
                putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("QueryEditor.editList"));
                putValue("UIToolbar.defaultStyle", Boolean.TRUE);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                setEditState(editState.mode(QueryEditState.Mode.EDIT));
            }
        };
        // Cancel edit list
        cancelEditAction = new AbstractAction(Babel.getInstance().getString("Text.cancel"),
                new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
            {
                putValue(SHORT_DESCRIPTION, Babel.getInstance().getString("Text.cancel"));
                putValue("UIToolbar.defaultStyle", Boolean.TRUE);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // With unsaved changes the user is asked: save delegates to the save action, which
                // returns to view mode once the worker finishes; don't-save resets and returns to
                // view; any other answer stays in edit mode.
                if (edited) {
                    int result = CloseWindowDialog.showDialog(QueryEditor.this);
                    if (result == CloseWindowDialog.OPTION_SAVE) {
                        saveAction.actionPerformed(e);
                    } else if (result == CloseWindowDialog.OPTION_DONT_SAVE) {
                        resetAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        setEditState(editState.mode(QueryEditState.Mode.VIEW));
                    }
                } else {
                    // Nothing to lose, so reset and leave edit mode without asking.
                    resetAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                    setEditState(editState.mode(QueryEditState.Mode.VIEW));
                }
            }
        };

        // Stacks the title/save panel above the builder UI; setEditState toggles the two
        // independently.
        filterPanel = new JPanel(new VerticalLayout());

        savePanel = createSavePanel();
        filterPanel.add(savePanel);

        JComponent builderUI = builder.getBuilderUI();
        builderUI.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 0));

        filterPanel.add(builderUI);
        pnlContent.add(filterPanel, BorderLayout.NORTH);

        UIToolBar actionToolbar = new UIToolBar(SwingConstants.HORIZONTAL);
        // actionToolbar is handed to the result panel and later placed beside defaultToolbar in
        // the toolbar row.
        resultPanel = new QueryResultPanel(dataProvider.getSession().getStore(), shell, builder, actionProviders,
                exportService, providerHelper, documentSources, configuration, actionToolbar);
        resultPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 0, 0));
        resultPanel.setPriorityFilter(query.getPriorityFilter());
        resultPanel.setQueryId(query.getUUID());

        pnlContent.add(resultPanel, BorderLayout.CENTER);
        // Lets the builder read the ids of the rows currently selected in the result table.
        builder.setRowIdSupplier(resultPanel::getSelectedRowIds);
        // Loaded before the change listener is attached, so this initial load cannot reach it and
        // mark the editor edited.
        builder.setQuery(query.getQuery());

        // A builder change marks the editor edited only when lists are editable, re-runs the query
        // with no column filter, and enables reset.
        builder.addChangeListener(builderListener = evt -> {
            edited = editState.isListsEditable();
            resultPanel.update(builder.getQuery(), null, false);
            resetAction.setEnabled(true);
            fireChange();
        });
        // The first run uses the stored column filter; later builder changes pass null instead.
        resultPanel.update(query.getQuery(), query.getColumnFilter(), false);
        resultPanel.addPropertyChangeListener("columnFilter", evt -> {
            edited = editState.isListsEditable();
            fireChange();
        });
        MTWorkspace ws = dataProvider.getSession().getStore().getCurrentWorkspace();
        // Translation is allowed only when a current workspace exists and is not locked.
        resultPanel.setTranslationEnabled(ws != null && !ws.isLocked());
        // Fixed queries never start out edited, whatever the stored flag says.
        edited = !query.isFixed() && query.isEdited();
        // F5 refreshes from anywhere in the focused window.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        getActionMap().put("refresh", refreshAction);

        // Ctrl+S is bound only where saving is possible, i.e. editable lists and a non-fixed
        // query.
        if (editState.isListsEditable() && !query.isFixed()) {
            // Ctrl+S saves the query
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "save");
            getActionMap().put("save", saveAction);
        }
        // Without this the save action would stay enabled until the first fireChange.
        saveAction.setEnabled(edited);
        ((QueryBuilderImpl) builder).setDefaultFilters(query.getDefaultQueryFilters());
        // Adding or removing a language re-runs the query through the refresh action; switching
        // language re-labels the results and shows that language's title.
        getStore().addLanguageListener(languageListener = new MTLanguageListener() {
            public void languageAdded(MTLanguage language) {
                refreshAction.actionPerformed(new ActionEvent(QueryEditor.this, ActionEvent.ACTION_PERFORMED, null));
            }

            public void languageEdited(MTLanguage language) {
            }

            public void languageRemoved(MTLanguage language) {
                refreshAction.actionPerformed(new ActionEvent(QueryEditor.this, ActionEvent.ACTION_PERFORMED, null));
            }

            public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
                resultPanel.languageChanged();
                reactToTitleChange = false;
                // Fixed queries show their single title; others show the map entry for the new
                // language, falling back to the query's own title when there is none.
                savePanel.getTitle().setText(query.isFixed() ? query.getTitle() : titles.getOrDefault(getStore().getCurrentLanguage(), query.getTitle()));
                reactToTitleChange = true;
            }
        });
        defaultToolbar = new UIToolBar(SwingConstants.HORIZONTAL);
        actionToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        actionToolbar.putClientProperty("translate", 0);
        actionToolbar.putClientProperty("rightMost", true);
        JPanel toolbarRow = new JPanel(new HorizontalLayout());
        toolbarRow.add(defaultToolbar);
        toolbarRow.add(actionToolbar);
        toolbarPanel.add(toolbarRow, BorderLayout.CENTER);
        toolbarPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_TOOLBAR_BORDER_COLOR),
                BorderFactory.createEmptyBorder(5, 5, 6, 0)));
        // The toolbar is built from the initial state; setEditState then sets which panels are
        // visible.
        populateToolbar(editState);
        setEditState(editState);
        // Keeps titles in sync when the data provider reports a save of a query with the same ID,
        // including saves started by this editor.
        dataProvider.addListener(queryListener = new QueryListener() {
            @Override
            public void queriesUpdated() {
            }

            @Override
            public void querySaved(StoredQuery q) {
                if (q.getID() == query.getID()) {
                    getStore().getCurrentLanguages().forEach(lang -> {
                        query.setTitle(lang, q.getTitle(lang));
                        titles.put(lang, q.getTitle(lang));
                    });
                    reactToTitleChange = false;
                    // Guarded so the field's listener does not treat the refreshed title as a user
                    // edit.
                    savePanel.getTitle().setText(q.getTitle());
                    reactToTitleChange = true;
                    fireChange();
                }
            }

            @Override
            public void queryRemoved(StoredQuery removedQuery) {

            }
        });
    }

    /**
     * Activation re-runs the current builder query with the query's stored column filter before
     * the result panel is told it is active.
     */
    public void setActive(boolean active) {
        if (active) {
            resultPanel.update(builder.getQuery(), query.getColumnFilter(), false);
        }
        resultPanel.setActive(active);
    }

    public void updateActions() {
        resultPanel.getActionHandler().updateActions();
    }

    public QueryBuilder getBuilder() {
        return builder;
    }

    @Override
    public StoredQuery getContent() {
        return query;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    public boolean canClose() {
        return true;
    }

    public boolean isSaved() {
        // Fixed queries always count as saved.
        return query.isFixed() || !edited;
    }

    public Callable<Boolean> getSaveCallable() {
        // Each call starts a new save; get() blocks until the worker finishes and rethrows a
        // failure as ExecutionException.
        return () -> saveQuery().get();
    }

    public boolean isAskBeforeClosingUnsaved() {
        return !query.isFixed();
    }

    /**
     * Detaches every listener the constructor registered and disposes the builder and result
     * panel; the page should not be used afterwards.
     */
    public void dispose() {
        getStore().removeLanguageListener(languageListener);
        builder.removeChangeListener(builderListener);
        builder.dispose();
        resultPanel.dispose();
        dataProvider.removeListener(queryListener);
    }

    /**
     * Precedence: search tab label, then the single title of a fixed query, then the current
     * language's entry, which is null if that language has none.
     */
    public String getTitle() {
        if (getTag().map("search-tab"::equals).orElse(false)) {
            return Babel.getInstance().getString("QueryEditor.search");
        }
        if (query.isFixed()) {
            // fixed queries have no per-language titles
            return query.getTitle();
        }
        return titles.get(getStore().getCurrentLanguage());
    }

    public Icon getIcon(int dimension) {
        // Without an explicit icon, a default is built from the query at size 24.
        return icon.orElse(NamedQueryProvider.createQueryIcon(query, providerHelper, 24));
    }

    public Optional<String> getTag() {
        return tag;
    }

    public void setIcon(Icon icon) {
        this.icon = Optional.ofNullable(icon);
    }

    public void setTag(String tag) {
        this.tag = Optional.ofNullable(tag);
        // A search tab can always be reset, so reset is enabled as soon as the tag is set.
        if ("search-tab".equals(tag)) {
            resetAction.setEnabled(true);
        }
    }

    public void setLanguage(MTLanguage language) {
        // nothing to do
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        // Uses JComponent's own listenerList; fireChange walks the same list.
        listenerList.add(ChangeListener.class, cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }

    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        // remote changes are not handled
        return false;
    }

    /**
     * Loads another query's filter and column filter into the builder and results; the edited
     * query object itself is not replaced.
     */
    public void setQuery(StoredQuery query) {
        builder.setQuery(query.getQuery());
        resultPanel.update(builder.getQuery(), query.getColumnFilter(), false);
    }

    /**
     * Copies the builder query and column setup into the query without persisting it.
     */
    public void updateQuery() {
        query.setQuery(builder.getQuery());
        query.setColumnFilter(resultPanel.getResultColumns(), resultPanel.getColumnFilter());
    }

    /**
     * Rebuilds the default toolbar from scratch: refresh always; edit for editable non-fixed
     * queries; reset only with an editable builder in VIEW_AND_EDIT; copy only for fixed queries;
     * then spacing and a separator.
     */
    private void populateToolbar(QueryEditState editState) {
        UIToolBar tb = defaultToolbar;
        tb.removeAll();
        tb.addLeft(refreshAction);

        if (!query.isFixed() && editState.isListsEditable()) {
            tb.addLeft(editAction);
        }

        // Add reset filters button, only when the filters are editable in view-and-edit mode.
        if (builder.isEditable() && editState.getMode() == QueryEditState.Mode.VIEW_AND_EDIT) {
            tb.addLeft(resetAction);
        }

        if (query.isFixed()) {
            tb.addLeft(copyQueryAction);
        }
        tb.addSpaceLeft();
        tb.addSeparatorLeft();
        tb.addSpaceLeft();
    }

    /**
     * VIEW shows only toolbar and results; EDIT hides the toolbar and shows filters and save panel
     * as the state allows; VIEW_AND_EDIT shows both.
     */
    private void setEditState(QueryEditState state) {
        this.editState = state;
        switch (state.getMode()) {
            case VIEW: {
                toolbarPanel.setVisible(true);
                filterPanel.setVisible(false);
                resultPanel.setColumnsEditable(false);
                break;
            }
            case EDIT: {
                toolbarPanel.setVisible(false);
                filterPanel.setVisible(state.isFilterEditable());
                resultPanel.setColumnsEditable(state.isFilterEditable());
                // The save panel never shows for fixed queries, since they cannot be saved.
                savePanel.setVisible(state.isListsEditable() && !query.isFixed());
                savePanel.setCancelEnabled(true);
                break;
            }
            case VIEW_AND_EDIT: {
                toolbarPanel.setVisible(true);
                filterPanel.setVisible(state.isFilterEditable());
                resultPanel.setColumnsEditable(state.isFilterEditable());
                savePanel.setVisible(state.isListsEditable() && !query.isFixed());
                // Cancel is offered only for stored queries (ID not 0); a new query has nothing to
                // go back to.
                savePanel.setCancelEnabled(query.getID() != 0);
                break;
            }
        }
    }

    private SaveListPanel createSavePanel() {
        // The panel shares the editor's refresh, save and cancel actions, so its buttons follow
        // their enabled states.
        SaveListPanel panel = new SaveListPanel(refreshAction, saveAction, cancelEditAction);
        panel.getTitle().setText(query.getTitle());
        panel.getTitle().getDocument().addDocumentListener(new UIDocumentAdapter() {
            protected void onChange(DocumentEvent e) {
                if (reactToTitleChange) {
                    // Typed text is stored under the current language only; other languages keep
                    // their own titles.
                    titles.put(getStore().getCurrentLanguage(), savePanel.getTitle().getText());
                    edited = true;
                    fireChange();
                }
            }
        });
        return panel;
    }

    private MTStore getStore() {
        return dataProvider.getSession().getStore();
    }

    private void fireChange() {
        // Fixed queries notify no listeners and leave the save action untouched.
        if (!query.isFixed()) {
            ChangeEvent evt = new ChangeEvent(this);
            for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
                cl.stateChanged(evt);
            }
            saveAction.setEnabled(edited);
        }
    }

    private void copyQuery() {
        // The copy starts as a new query from the data provider carrying the current filter and
        // columns, and is opened in the shell in "EDIT" context; this editor is unchanged.
        StoredQuery newQuery = dataProvider.createQuery();
        newQuery.setQuery(builder.getQuery());
        newQuery.setColumnFilter(resultPanel.getResultColumns(), resultPanel.getColumnFilter());
        shell.edit(newQuery, "EDIT");
    }

    /**
     * Titles are written for every current language; a blank one takes the current language's
     * title, e.g. current English "Open tasks" and blank German gives German "Open tasks".
     * Persistence runs on a worker thread and the returned worker can be waited on.
     */
    private SwingWorker<Boolean, Void> saveQuery() {
        String currentTitle = titles.get(getStore().getCurrentLanguage());
        getStore().getCurrentLanguages().forEach(lang -> {
            String title = titles.get(lang);
            if (title == null || title.trim().isEmpty()) {
                query.setTitle(lang, currentTitle);
            } else {
                query.setTitle(lang, title);
            }
        });
        query.setQuery(builder.getQuery());
        query.setColumnFilter(resultPanel.getResultColumns(), resultPanel.getColumnFilter());
        SwingWorker<Boolean, Void> w = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                dataProvider.saveQuery(query);
                return true;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Runs on the event thread after a successful save: clears edited, disables
                    // reset and returns to view mode.
                    edited = false;
                    fireChange();
                    resetAction.setEnabled(false);
                    setEditState(editState.mode(QueryEditState.Mode.VIEW));
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        w.execute();
        return w;
    }

    /**
     * This method does nothing
     */
    private void initComponents() {
    }
}
