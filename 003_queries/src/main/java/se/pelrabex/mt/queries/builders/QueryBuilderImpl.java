/*
 * Swing panel where a user builds an MTQuery from a row of filter editors, followed by an
 * add-filter button that stays last in the row. The public setQuery tears down all editors,
 * rebuilds them from the filters QueryFilters reports for the given query, then recomputes the
 * query once. Later edits come through each filter's change listener, which calls updateQuery.
 * updateQuery rebuilds the query from a fresh workspace query, hides or drops filters that no
 * longer apply, and notifies this panel's ChangeListeners. The editors and changeListeners maps
 * share the same keys, and each add or remove updates both.
 */
package se.pelrabex.mt.queries.builders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.filters.FilterChooser;
import se.pelrabex.mt.queries.builders.filters.QueryFilter;
import se.pelrabex.mt.queries.builders.filters.QueryFilters;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.queries.builders.filters.RowFilter;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.RemovableFilterEditor;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UIWrappedLayout;

public class QueryBuilderImpl extends JPanel implements QueryBuilder {

    /**
     * Derived once, at class load, from the look-and-feel label font at 16 points; here it styles
     * the add-filter button.
     */
    public static final Font CONTROL_FONT = UIManager.getFont("Label.font")
            .deriveFont(16f);

    private final Context context;
    private final QueryFilters filters;
    /**
     * Each active filter mapped to the holder panel that wraps its editor. Its key set is what
     * counts as "used", and its insertion order is the order in which updateQuery applies filters.
     */
    private final Map<QueryFilter, JComponent> editors;
    /**
     * The exact listener instance addFilter registered on each filter, kept so removeFilter and
     * clearAllFilters can unregister that same object.
     */
    private final Map<QueryFilter, ChangeListener> changeListeners;
    private final JButton addFilterButton;
    private final QueryBuilderFactory.QueryType defaultQueryType;

    /**
     * Null until setRowIdSupplier is called; while null, getUnusedFilters drops every RowFilter,
     * so none can be offered.
     */
    private Supplier<Collection<QueryBuilder.RowId>> rowIdSupplier;
    private final boolean enableRowBasedFilters;
    private final boolean limitFilters;
    /**
     * Replaced by setQuery and then rebuilt by every updateQuery, so after any edit it holds the
     * composed result rather than the query that was passed in.
     */
    private MTQuery currentQuery;
    /**
     * True only when more than one query type was given. When false, QueryTypeFilter editors are
     * still registered in editors but never added to the panel.
     */
    private final boolean enableTypeChange;
    private Optional<AttributeHelper> attributeHelper;

    public QueryBuilderImpl(Context context, AttributeHelper attributeHelper, boolean enableRowBasedFilters,
            boolean limitFilters, QueryBuilderFactory.QueryType... queryTypes) {
        // Every field used by setDefaultQuery and the setQuery chain must be assigned before its
        // call at the end of this constructor.
        super(new UIWrappedLayout(UIWrappedLayout.LEFT, 0, 5));
        this.context = context;
        this.enableRowBasedFilters = enableRowBasedFilters;
        this.limitFilters = limitFilters;
        this.attributeHelper = Optional.ofNullable(attributeHelper);
        this.enableTypeChange = queryTypes.length > 1;
        // The raw, possibly null helper goes to QueryFilters, while the field wraps it in an
        // Optional.
        this.filters = new QueryFilters(context, attributeHelper, queryTypes);
        this.editors = new LinkedHashMap<>();
        this.changeListeners = new LinkedHashMap<>();
        this.addFilterButton = new JButton(new AbstractAction(Babel.getInstance().
                getString("QueryBuilder.moreFilters"),
                new HiDpiIcon(URLS.createURL("icon:t16/funnel_add.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The button opens the chooser in limited mode; the chooser's own callback can
                // reopen it with all filters.
                addFilter(false);
            }
        }) {

            // Drop-down arrow drawn by hand at the right edge. The preferred width grows by 4 plus
            // the icon width so the text never runs under it; with a 100-pixel base and a 16-pixel
            // icon, the width becomes 120.
            private Icon arrowButton
                    = new HiDpiIcon(URLS.createURL("icon:t16/color1=505050/navigate_down.png"));

            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();

                if (arrowButton != null) {
                    return new Dimension(d.width + 4
                            + arrowButton.getIconWidth(), d.height);
                }

                return d;
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                if (arrowButton != null) {
                    // x leaves a 4-pixel right margin, and y centres the icon: a 30-pixel-high
                    // button with a 16-pixel icon gives y = 15 - 8 = 7.
                    arrowButton.paintIcon(this, g,
                            getWidth() - 4 - arrowButton.getIconWidth(), getHeight() / 2
                            - arrowButton.getIconHeight() / 2);
                }
            }

        };
        Color color = UIColorScheme.PELRABEX_GRAY_MEDIUM;
        // A 1-pixel gray line outside, with 2 pixels of vertical and 4 of horizontal padding
        // inside.
        Border b = BorderFactory.createCompoundBorder(BorderFactory.
                createMatteBorder(1, 1, 1, 1, color),
                BorderFactory.createEmptyBorder(2, 4, 2, 4));
        addFilterButton.setHorizontalAlignment(SwingConstants.LEFT);
        addFilterButton.setBorder(b);
        addFilterButton.setFont(CONTROL_FONT);

        // The first type given sets the starting query; with no types at all, MODEL is used.
        if (queryTypes.length != 0) {
            defaultQueryType = queryTypes[0];
        } else {
            defaultQueryType = QueryBuilderFactory.QueryType.MODEL;
        }

        this.setDefaultQuery();
    }

    public final void setDefaultQuery() {
        MTQuery defaultQuery;

        // Types with titles are sorted by title, ascending, using the store's current language and
        // the default locale; the other types select everything unsorted. The default branch
        // matches MODEL.
        switch (defaultQueryType) {
            case ATTRIBUTE_TYPE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        attributeTypes().selectAll().sort(MTQuery.SortColumn.TITLE, true,
                                context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case COLOR_SCHEME:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        colorSchemes().selectAll();
                break;
            case DOCUMENT:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        documents().selectAll().sort(MTQuery.SortColumn.TITLE, true,
                                context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case DOCUMENT_TYPE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        documentTypes().selectAll().sort(MTQuery.SortColumn.TITLE, true,
                                context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case IMAGE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        images().selectAll();
                break;
            case LAYER_TYPE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        layerTypes().selectAll().sort(MTQuery.SortColumn.TITLE, true,
                                context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case LIST:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        lists().selectAll().sort(MTQuery.SortColumn.TITLE, true,
                                context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case MODEL:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        models().selectAll().sort(MTQuery.SortColumn.TITLE, true,
                                context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case PLUGIN_DATA:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        pluginData().selectAll();
                break;
            case PUBLISH_PROFILE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        publishProfiles().selectAll();
                break;
            case SYMBOL:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        symbols().selectAll().sort(MTQuery.SortColumn.TITLE, true,
                                context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            case TIMESTAMP:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        timestamps().selectAll();
                break;
            case USER:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        users().selectAll();
                break;
            case VARIABLE:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        variables().selectAll().sort(MTQuery.SortColumn.TITLE, true,
                                context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
            default:
                defaultQuery = context.getStore().getCurrentWorkspace().createQuery().
                        models().selectAll().sort(MTQuery.SortColumn.TITLE, true,
                                context.getStore().getCurrentLanguage(), Locale.getDefault());
                break;
        }

        setQuery(defaultQuery);
    }

    public AttributeHelper getAttributeHelper() {
        // Returns null when the constructor got no helper.
        return attributeHelper.orElse(null);
    }

    @Override
    public void setRowIdSupplier(Supplier<Collection<QueryBuilder.RowId>> supplier) {
        this.rowIdSupplier = supplier;
    }

    @Override
    public synchronized MTQuery getQuery() {
        return currentQuery;
    }

    @Override
    public synchronized void setQuery(MTQuery query) {
        setQuery(query, true);
        // Runs after the rebuild so isEditable sees the new editors; the button is hidden when
        // nothing is left to edit.
        addFilterButton.setVisible(isEditable());
    }

    @Override
    public JComponent getBuilderUI() {
        return this;
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        // Uses the EventListenerList inherited from JComponent, which fireChange reads.
        listenerList.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean isEditable() {
        // Only holders that are both visible and actually in the panel count. A QueryTypeFilter
        // registered while type change is disabled is never added, so it doesn't make the builder
        // editable.
        List<Component> components = Arrays.asList(getComponents());
        boolean hasEditableFilter = this.editors.values().stream().anyMatch(c -> {
            return c.isVisible() && components.contains(c);
        });
        return hasEditableFilter || !getUnusedFilters().isEmpty();
    }

    /**
     * Adds each unused filter whose exact class appears in the list; subclasses don't match. The
     * query is not rebuilt and no change is fired.
     */
    public void setDefaultFilters(List<Class> defaultFilters) {
        if (!defaultFilters.isEmpty()) {
            getUnusedFilters().stream().filter(filter -> {
                return defaultFilters.contains(filter.getClass());
            }).forEach(filter -> {
                addFilter(filter, false);
            });
        }
    }

    /**
     * Order matters: currentQuery is set before any addFilter call because addFilter reads it for
     * holder visibility. The button is added first so that addFilter's remove-and-re-add keeps it
     * last. Filters are only registered here, and one updateQuery at the end composes the query.
     */
    private void setQuery(MTQuery query, boolean fireChange) {
        clearAllFilters();
        this.currentQuery = query;
        add(addFilterButton);
        filters.getCurrentFilters(query).stream().forEach(filter -> {
            // A filter that doesn't apply to the incoming query is still registered, but with its
            // state left unloaded.
            if (filter.isApplicable(query)) {
                filter.loadFromQuery(query);
            }
            addFilter(filter, false);
        });
        updateQuery(fireChange);
    }

    /**
     * Wraps the editor in a holder with a 10-pixel trailing gap. A removable filter gets a
     * RemovableFilterEditor whose callback removes the filter and rebuilds the query.
     */
    private void addFilter(QueryFilter filter, boolean updateQuery) {
        JPanel holder = new JPanel(new HorizontalLayout());
        JComponent editor = filter.getFilterComponent();
        filter.getDescription().ifPresent(
                editor::setToolTipText);

        if (filter.isRemovable()) {
            editor = new RemovableFilterEditor(editor, () -> removeFilter(filter,
                    true));
        }

        holder.add(editor);
        holder.add(Box.createHorizontalStrut(10));

        if (enableTypeChange || !(filter instanceof QueryTypeFilter)) {
            // show the filter only if type change is enabled or it is not a QueryTypeFilter
            remove(addFilterButton);
            add(holder);
            add(addFilterButton);
        }

        // Registered even when not shown, so the filter still takes part in updateQuery and counts
        // as used.
        this.editors.put(filter, holder);
        holder.setVisible(filter.isApplicable(this.currentQuery));
        revalidate();

        // Every later edit of this filter rebuilds the whole query and notifies listeners.
        ChangeListener cl = evt -> {
            updateQuery(true);
        };

        filter.addChangeListener(cl);
        this.changeListeners.put(filter, cl);
        if (updateQuery) {
            updateQuery(true);
        }

        updateMoreCriteriaButton();
    }

    private void removeFilter(QueryFilter filter, boolean updateQuery) {
        // Does nothing for a filter that isn't registered, so a second removal of the same filter
        // is harmless.
        JComponent editor = this.editors.remove(filter);
        if (editor != null) {
            remove(editor);
            revalidate();
            repaint();
            filter.removeChangeListener(this.changeListeners.remove(filter));
            if (updateQuery) {
                updateQuery(true);
            }
            updateMoreCriteriaButton();
        }
    }

    private void clearAllFilters() {
        // Listeners are unregistered before the maps are cleared. Clearing the maps first would
        // lose the instances needed to detach them.
        for (Map.Entry<QueryFilter, JComponent> entry : editors.entrySet()) {
            entry.getKey().removeChangeListener(this.changeListeners.remove(entry.
                    getKey()));
        }
        // This also removes the add-filter button, which the private setQuery adds back straight
        // away.
        removeAll();
        this.editors.clear();
        this.changeListeners.clear();
    }

    private void updateMoreCriteriaButton() {
        addFilterButton.setEnabled(!getUnusedFilters().isEmpty());
    }

    private List<QueryFilter> getUnusedFilters() {
        // Filters valid for the current query, minus the ones already in editors.
        List<QueryFilter> available = this.filters.getAvailableFilters(
                this.currentQuery);
        available.removeAll(this.editors.keySet());

        // remove row filters if disabled or no supplier is available in builder context
        available.removeIf(filter -> filter instanceof RowFilter
                && (!enableRowBasedFilters || this.rowIdSupplier == null));

        return available;
    }

    private void fireChange() {
        // One event with this panel as source, delivered to every registered ChangeListener.
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
    }

    private synchronized void updateQuery(boolean fireChange) {
        // Starts from an empty workspace query, so the result depends only on the registered
        // filters and never on the previous currentQuery.
        currentQuery = context.getStore().getCurrentWorkspace().createQuery();
        // run selection filters first
        this.editors.keySet().forEach(filter -> {
            // First pass: selection filters in insertion order, each tested for applicability
            // against the query built so far.
            if (filter.isSelectionFilter() && filter.isApplicable(currentQuery)) {
                currentQuery = filter.apply(currentQuery);
            }
        });
        // run other filters
        this.editors.keySet().forEach(filter -> {
            // Second pass: every remaining filter, which sees the query already narrowed by the
            // selection filters.
            if (!filter.isSelectionFilter() && filter.isApplicable(currentQuery)) {
                currentQuery = filter.apply(currentQuery);
            }
        });
        // Iterates over a copy because removeFilter changes editors. A removable filter that no
        // longer applies is dropped, without a nested rebuild. A fixed filter is hidden instead
        // and shown again once it applies. Visibility of applicable removable filters is left as
        // it is.
        new HashSet<>(editors.keySet()).forEach(filter -> {
            if (!filter.isApplicable(currentQuery)) {
                if (filter.isRemovable()) {
                    removeFilter(filter, false);
                } else {
                    editors.get(filter).setVisible(false);
                }
            } else if (!filter.isRemovable()) {
                editors.get(filter).setVisible(true);
            }
        });

        updateMoreCriteriaButton();

        if (fireChange) {
            fireChange();
        }
    }

    private void addFilter(boolean showAllFilters) {
        // On a pick, a RowFilter first receives the supplier's current rows, then the filter is
        // added and the query rebuilt.
        JPopupMenu menu = new FilterChooser(getUnusedFilters(), filter -> {
            // getUnusedFilters lists a RowFilter only when a supplier is set, so rowIdSupplier is
            // not null here.
            if (filter instanceof RowFilter) {
                ((RowFilter) filter).setSelectedRows(rowIdSupplier.get());
            }
            addFilter(filter, true);
            // Deferred until the current menu event finishes. The default editor is then clicked
            // open; if the user cancels it, the new filter is removed again and the query rebuilt.
            SwingUtilities.invokeLater(() -> {
                if (filter.getFilterComponent() instanceof DefaultFilterEditor) {
                    ((DefaultFilterEditor) filter.getFilterComponent()).doClick();
                    if (((DefaultFilterEditor) filter.getFilterComponent()).
                            isCancelled()) {
                        removeFilter(filter, true);
                    }
                }
            });
        }, showAllFilters || !limitFilters, () -> addFilter(true));
        // The popup appears just below the button's bottom-left corner.
        menu.show(addFilterButton, 0, addFilterButton.getHeight());
    }

}
