package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.QueryAction;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.actions.ActionPopup;
import se.pelrabex.mt.queries.actions.LockedRevisionsUI;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.queries.ui.models.QueryResultModelFactory;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * The results of one stored query as a list of titles, for the sidebars. The sidebar actions of
 * the action providers are offered for the selection, in the context menu and through the action
 * handler.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class QueryResultList extends JPanel {

    private static final Logger LOG = Logger.getLogger(QueryResultList.class.getName());

    private final MTStore store;
    private final RepositoryConfiguration configuration;
    private final Shell shell;
    private final ProviderHelper providers;
    private final Supplier<List<MTQueryActionProvider>> actionProviders;
    private final AttributeHelper attributes;
    private final ServiceHandler<DocumentSource> documentSources;
    private final Runnable beforeLoad;
    private final Runnable onLoadComplete;
    private final JTable table;
    private final MTQueryActionProvider.Support support = createSupport();
    /** A model that reports invalid data is loaded again. */
    private final PropertyChangeListener invalidListener = evt -> SwingUtilities.invokeLater(this::loadResults);

    private StoredQuery query;
    private QueryResultModel model;
    private SwingWorker<QueryResultModel, Void> loadWorker;
    private Consumer<List<QueryAction>> actionHandler = actions -> {};

    public QueryResultList(StoredQuery query, MTStore store, RepositoryConfiguration configuration, Shell shell,
            ProviderHelper providers, Supplier<List<MTQueryActionProvider>> actionProviders,
            AttributeHelper attributes, ServiceHandler<DocumentSource> documentSources,
            ContentSelectorFactory selectorFactory, Runnable beforeLoad, Runnable onLoadComplete) {
        super(new BorderLayout());
        this.query = query;
        this.store = store;
        this.configuration = configuration;
        this.shell = shell;
        this.providers = providers;
        this.actionProviders = actionProviders;
        this.attributes = attributes;
        this.documentSources = documentSources;
        this.beforeLoad = beforeLoad;
        this.onLoadComplete = onLoadComplete;

        table = new JTable() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setRowHeight(28);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setDefaultRenderer(Object.class, new UITableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (table.getModel() instanceof QueryResultModel) {
                    setIcon(((QueryResultModel) table.getModel()).getIcon(row, column));
                }
                return this;
            }
        });
        table.getSelectionModel().addListSelectionListener(evt -> {
            if (!evt.getValueIsAdjusting()) {
                actionHandler.accept(getSidebarActions().stream().flatMap(List::stream).collect(Collectors.toList()));
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0) {
                    editResult();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                showContextMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showContextMenu(e);
            }
        });
        // Dragging the selection works as from the result table; nothing can be dropped here.
        table.setDragEnabled(true);
        table.setTransferHandler(new QueryTransferHandler(
                () -> getSelectedResults().isEmpty() || model == null ? Optional.empty() : model.getTransferable(getSelectedResults()),
                () -> model == null ? null : model.getTransferableIcon(),
                s -> false, s -> false, Optional::empty,
                () -> model == null ? Optional.empty() : model.exportAsText(table.getSelectedRows())));

        final JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Runs the query in the background; a load still running is cancelled. beforeLoad runs first
     * and onLoadComplete when the load ends, also when it failed.
     */
    public void loadResults() {
        if (loadWorker != null) {
            loadWorker.cancel(true);
        }
        beforeLoad.run();
        final StoredQuery current = query;
        loadWorker = new SwingWorker<QueryResultModel, Void>() {
            @Override
            protected QueryResultModel doInBackground() throws Exception {
                final QueryResultModel result = QueryResultModelFactory.newInstance().createModel(
                        current.getResultType().get(), store, configuration, shell, providers, attributes,
                        documentSources.get(), current.getQuery(), null, false, false);
                // Only the titles are listed.
                result.setColumnFilter(id -> Column.TITLE.equalsId((String) id) ? Optional.of(0) : Optional.empty());
                return result;
            }

            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                try {
                    setModel(get());
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, null, ex);
                    setModel(null);
                } finally {
                    onLoadComplete.run();
                }
            }
        };
        loadWorker.execute();
    }

    /** Shows the results of another version of the query, for example after it was saved. */
    public void setResultQuery(StoredQuery query) {
        this.query = query;
        loadResults();
    }

    public void dispose() {
        if (loadWorker != null) {
            loadWorker.cancel(true);
        }
        setModel(null);
    }

    public void focusLost() {
        table.clearSelection();
        table.repaint();
    }

    public List<Object> getSelectedResults() {
        final List<Object> result = new ArrayList<>();
        if (model != null) {
            for (int row : table.getSelectedRows()) {
                result.add(model.getValueAt(row));
            }
        }
        return result;
    }

    /** Opens the single selected result the way its model edits it. */
    public void editResult() {
        if (model != null && table.getSelectedRowCount() == 1) {
            final int row = table.getSelectedRow();
            final Point p = table.getCellRect(row, 0, true).getLocation();
            SwingUtilities.convertPointToScreen(p, table);
            model.editResult(row, 0, table, p);
        }
    }

    /** The handler gets the sidebar actions for the selection each time it changes. */
    public void setActionHandler(Consumer<List<QueryAction>> actionHandler) {
        this.actionHandler = actionHandler;
    }

    private void setModel(QueryResultModel newModel) {
        if (model != null) {
            model.removePropertyChangeListener("invalidData", invalidListener);
            model.detach();
        }
        model = newModel;
        if (model != null) {
            model.addPropertyChangeListener("invalidData", invalidListener);
            model.setErrorHandler(getErrorHandler(table, new Point()));
            table.setModel(model);
        } else {
            table.setModel(new DefaultTableModel());
        }
        actionHandler.accept(getSidebarActions().stream().flatMap(List::stream).collect(Collectors.toList()));
    }

    /** One group per provider, providers in their natural order. */
    private List<List<QueryAction>> getSidebarActions() {
        if (model == null) {
            return new ArrayList<>();
        }
        final List<Object> selected = getSelectedResults();
        return actionProviders.get().stream().sorted()
                .map(provider -> provider.getSidebarActions(support, selected))
                .filter(actions -> !actions.isEmpty())
                .collect(Collectors.toList());
    }

    /** Popup triggers come on press on some platforms and on release on others. */
    private void showContextMenu(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        final int row = table.rowAtPoint(e.getPoint());
        if (row >= 0 && !table.isRowSelected(row)) {
            table.setRowSelectionInterval(row, row);
        }
        new ActionPopup(this::getSidebarActions, getErrorHandler(table, e.getPoint()),
                action -> action.performAction(table, e.getPoint(), getErrorHandler(table, e.getPoint())))
                .show(table, e.getPoint(), true);
    }

    /** A change made meanwhile by someone else is shown, and the results are loaded again. */
    private MTRemoteChangeHandler getErrorHandler(Component invoker, Point p) {
        return ex -> SwingUtilities.invokeLater(() -> support.showPopup(new QueryRemoteChangePanel(ex), Optional.empty(),
                this::loadResults, this::loadResults, () -> true, invoker, p));
    }

    private MTQueryActionProvider.Support createSupport() {
        return new MTQueryActionProvider.Support() {
            @Override
            public Optional<String> getQueryID() {
                return Optional.of(query.getUUID());
            }

            @Override
            public MTQuery getQuery() {
                return query.getQuery();
            }

            @Override
            public Optional<MTQueryResult> getQueryResult() {
                return Optional.ofNullable(model).map(m -> m.getQueryResult());
            }

            @Override
            public Component getResultComponent() {
                return QueryResultList.this;
            }

            @Override
            public boolean isEmptySelection() {
                return table.getSelectedRowCount() == 0;
            }

            @Override
            public List<Object> getAllValues() {
                final List<Object> result = new ArrayList<>();
                for (int row = 0; model != null && row < model.getRowCount(); row++) {
                    result.add(model.getValueAt(row));
                }
                return result;
            }

            @Override
            public MTQueryActionProvider.RevisionHandler createRevisionHandler(Component invoker, Point p) {
                return new LockedRevisionsUI(this, store, shell, invoker, p);
            }

            @Override
            public JDialog showPopup(JComponent content, Optional<String> description, Runnable onOk, Runnable onCancel,
                    Supplier<Boolean> inputValid, Component invoker, Point p, boolean hideable) {
                final UIPopup popup = new UIPopup(SwingUtilities.getWindowAncestor(QueryResultList.this),
                        onOk != null, onCancel != null, hideable) {
                    @Override
                    protected void onCancel() {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }

                    @Override
                    protected void onConfirm() {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }

                    @Override
                    protected void onHide() {
                    }

                    @Override
                    protected boolean isInputValid() {
                        return inputValid == null || inputValid.get();
                    }
                };
                description.ifPresent(text -> {
                    final JLabel label = new JLabel("<html><center>" + text + "</center></html>", SwingConstants.CENTER);
                    label.setFont(label.getFont().deriveFont(16f));
                    label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                    popup.add(label, BorderLayout.NORTH);
                });
                popup.add(content);
                popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                if (!hideable) {
                    popup.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
                }
                popup.show(invoker, p.x, p.y, true);
                return popup;
            }

            @Override
            public void showError(String errorMessage) {
                shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.WARN,
                        Babel.getInstance().getString("QueryResultPanel.error"), errorMessage, false, 16000L));
            }

            @Override
            public void valueAdded(Object value) {
                SwingUtilities.invokeLater(() -> {
                    if (model != null) {
                        model.addValue(value, true);
                    }
                });
            }

            @Override
            public void valuesUpdated(List<Object> values) {
                SwingUtilities.invokeLater(() -> {
                    if (model != null) {
                        values.forEach(model::updateValue);
                    }
                });
            }

            @Override
            public void valuesRemoved(List<Object> values) {
                SwingUtilities.invokeLater(() -> {
                    if (model != null) {
                        model.removeValues(values);
                    }
                });
            }

            @Override
            public void resultUpdated() {
                SwingUtilities.invokeLater(QueryResultList.this::loadResults);
            }
        };
    }
}
