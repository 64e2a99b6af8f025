/*
 * Shows a modal, filterable list of saved queries, common fixed queries and the current
 * repository's relative lists, and hands the chosen item to the shell for editing. The constructor
 * builds the components and wires the selection, double-click, filter-text and arrow-key handlers.
 * It then starts a background load whose results are sorted by title into allContent. Every filter
 * pass rebuilds the visible model from allContent. The filter field stays disabled until loading
 * ends, so the user cannot type a filter before the full list is there. Opening an item disposes
 * the dialog first and then passes the item to the shell.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.storage.TypeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * The UI Dialog that displays all known Lists and Relations, and allows the
 * user to open them.
 *
 */
public class OpenListDialog extends UIDialog {

    private final TypeHelper typeHelper;
    private final ProviderHelper providerHelper;
    private final QueryDataProvider dataProvider;
    private final Shell shell;
    /**
     * Sorted master list of everything loaded. It is filled once in done() and never cleared, and
     * filter() copies matching entries from it into a fresh model.
     */
    private final List<Content> allContent = new ArrayList<>();
    private JButton cancelButton;
    private JScrollPane jScrollPane1;
    private JList list;
    private JButton okButton;
    private JTextField tfFilter;

    /**
     * Constructor
     *
     * @param parent
     * @param dataProvider for loading data
     * @param shell the shell where the list/relation will be opened as result
     * of the dialog
     * @param typeHelper for resolving type information
     * @param providerHelper for resolving provider information
     */
    public OpenListDialog(final Window parent, QueryDataProvider dataProvider,
            Shell shell, TypeHelper typeHelper, ProviderHelper providerHelper) {
        super(parent);
        this.dataProvider = dataProvider;
        this.providerHelper = providerHelper;
        this.typeHelper = typeHelper;
        this.shell = shell;
        // Being modal, setVisible(true) blocks its caller until the dialog is disposed.
        setModal(true);
        initComponents();
        setTitle("");
        // Enter presses the OK button, which opens the selection. A disabled OK button does not
        // fire, so Enter does nothing while no row is selected.
        getRootPane().setDefaultButton(okButton);
        // Replaces the five placeholder strings set in initComponents with an empty model until
        // the background load completes.
        list.setModel(new DefaultListModel<>());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Keeps OK enabled only while a row is selected. JList.setModel clears the selection, so
        // an empty filter result disables OK, while a non-empty one re-enables it when filter()
        // selects row 0.
        list.addListSelectionListener((evt) -> {
            okButton.setEnabled(list.getSelectedIndex() >= 0);
        });
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                // Only Content entries get a title and icon; the label is left untouched for any
                // other value.
                if (value instanceof Content) {
                    Content content = (Content) value;
                    label.setText(content.getTitle());
                    label.setIcon(content.getIcon());
                }
            }
        });

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of a double-click has already selected the row, so openSelected
                // acts on the clicked item. locationToIndex gives -1 only when the list is empty,
                // and that case is skipped.
                if (e.getClickCount() == 2) {
                    int index = list.locationToIndex(e.getPoint());
                    if (index >= 0) {
                        openSelected();
                    }
                }
            }
        });
        tfFilter.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                filter();
            }
        });
        // Bound on the root pane for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Up and Down move the
        // list selection while focus stays in the filter field.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectionUp");
        getRootPane().getActionMap().put("selectionUp", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stepSelection(-1);
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectionDown");
        getRootPane().getActionMap().put("selectionDown", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stepSelection(1);
            }
        });
        // Started last so that every component exists before done() enables and focuses the filter
        // field.
        loadContent();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Moves the selection by step without wrapping, and does nothing when no row is selected. For
     * example, at index 0 with step -1 the target is -1, which is rejected, so the selection stays
     * on the first row.
     */
    private void stepSelection(int step) {
        int index = list.getSelectedIndex();
        if (index >= 0) {
            index += step;
            if (index >= 0 && index < list.getModel().getSize()) {
                list.setSelectedIndex(index);
            }
        }
    }

    private void loadContent() {
        new SwingWorker<List<Content>, Void>() {

            @Override
            protected List<Content> doInBackground() throws Exception {
                List<Content> content = new ArrayList<>();
                dataProvider.findQueries().forEach(query -> {
                    content.add(new Content(query));
                });
                dataProvider.createCommonFixedQueries(providerHelper, true)
                        .forEach(query -> {
                            content.add(new Content(query));
                        });
                dataProvider.getSession().getStore().getCurrentRepository()
                        .findRelativeLists().forEach(relation -> {
                            content.add(new Content(relation));
                        });
                return content;
            }

            @Override
            protected void done() {
                try {
                    // Case-insensitive title sort, so "alpha", "Beta", "gamma" stay in that order
                    // rather than putting "Beta" first.
                    allContent.addAll(get().stream().sorted((a, b) -> {
                        return a.getTitle().compareToIgnoreCase(b.getTitle());
                    }).collect(Collectors.toList()));
                    tfFilter.setEnabled(true);
                    tfFilter.requestFocusInWindow();
                    filter();
                } catch (InterruptedException | ExecutionException ex) {
                    dispose();
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    private void filter() {
        // A new model is built on each pass rather than edited in place. Selecting row 0 lets
        // Enter open the top match directly.
        DefaultListModel model = new DefaultListModel<>();
        allContent.stream().filter(this::isIncluded).forEach(model::addElement);
        list.setModel(model);
        if (!model.isEmpty()) {
            list.setSelectedIndex(0);
        }
    }

    private boolean isIncluded(Content content) {
        // Trimmed, case-insensitive substring match; a blank filter shows everything. For example,
        // "  Ord " becomes "ord", which matches "Open orders".
        String filter = tfFilter.getText().toLowerCase().trim();
        return filter.isEmpty() || content.getTitle().toLowerCase().contains(
                filter);
    }

    /**
     * Expects a selected row, which OK, Enter and double-click all ensure. The dialog is disposed
     * before shell.edit so the modal dialog is gone before the editor opens. The null second
     * argument passes no edit mode.
     */
    private void openSelected() {
        Object value = ((Content) list.getSelectedValue()).getContent();
        dispose();
        shell.edit(value, null);

    }

    /**
     * Wraps either a stored query or a relation. Each constructor sets exactly one of the two
     * Optionals, and every accessor falls back to the relation when no query is present.
     */
    private class Content {

        private final Optional<StoredQuery> query;
        private final Optional<MTList> relation;

        public Content(StoredQuery query) {
            this.query = Optional.of(query);
            this.relation = Optional.empty();
        }

        public Content(MTList relation) {
            this.query = Optional.empty();
            this.relation = Optional.of(relation);
        }

        Object getContent() {
            return query.isPresent() ? query.get() : relation.get();
        }

        public String getTitle() {
            return query.map(StoredQuery::getTitle).orElseGet(() -> {
                return relation.get().getTitle();
            });
        }

        public Icon getIcon() {
            return query.map(this::getQueryIcon).orElseGet(() -> {
                return getRelationIcon(relation.get());
            });
        }

        /**
         * Uses the type icon for the query's result type and provider. When getResultType is
         * empty, a generic magnifying-glass icon is used instead.
         */
        private Icon getQueryIcon(StoredQuery query) {
            return query.getResultType().map(type -> {
                return QueryTypeFilter.getTypeIcon(type,
                        query.getQuery().getState().getProvider(),
                        providerHelper);
            }).orElse(new HiDpiIcon(URLS.createURL("icon:t16/magnifying_glass.png")));
        }

        /**
         * Strips an optional "s@" prefix from the action object, so "s@selection@model" becomes
         * "selection@model". That value, compared ignoring case, gets the document icon. Any other
         * value is resolved through getSymbolTypeOrUnknown to a symbol-type icon by its ID.
         */
        private Icon getRelationIcon(MTList relation) {
            String type = relation.getActionObject();
            if (type.startsWith("s@")) {
                type = type.substring(2);
            }
            if (type.equalsIgnoreCase("selection@model")) { // NOT I18N 
                return new HiDpiIcon(URLS.createURL("icon:t16/document_empty_landscape.png"));
            } else {
                return new HiDpiIcon(URLS.createURL("type-icon:symbol/16/"
                        + typeHelper.getSymbolTypeOrUnknown(type).getID()));
            }
        }
    }

    /**
     * Builds the buttons, list and filter field in a GroupLayout. The list model set here is a
     * placeholder that the constructor replaces.
     */
    private void initComponents() {
        cancelButton = new JButton();
        okButton = new JButton();
        jScrollPane1 = new JScrollPane();
        list = new JList<>();
        tfFilter = new JTextField();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        cancelButton.setText(Babel.getInstance().getString("Text.cancel"));
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(Babel.getInstance().getString("Text.ok"));
        // Starts disabled; the list selection listener enables it once a row is selected.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        list.setModel(new AbstractListModel() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return strings.length;
            }

            @Override
            public Object getElementAt(int i) {
                return strings[i];
            }
        });
        jScrollPane1.setViewportView(list);

        // Enabled in done() once the content has loaded.
        tfFilter.setEnabled(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 157, Short.MAX_VALUE)
                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE))
                .addComponent(tfFilter, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        // Gives OK and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{cancelButton, okButton});

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tfFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(cancelButton)
                .addComponent(okButton))
                .addContainerGap())
        );

        // Sizes the dialog from the preferred sizes, including the 280-pixel default height of the
        // list area.
        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        openSelected();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        dispose();
    }
}
