/*
 * Limits model queries to a chosen set of model UUIDs, set either from selected result rows
 * through setSelectedRows or directly through setSelectedUUIDs. The selection and the owningSubset
 * flag are held here. apply turns them into a title-sorted UUID subset query, and loadFromQuery
 * restores both from a query that already carries a subset. The popup holds only a checkbox that
 * toggles owningSubset and fires a change.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubsetFilter extends AbstractQueryFilter implements RowFilter {

    private final DefaultFilterEditor editor;
    /**
     * UUIDs of the chosen models; when empty, apply leaves the query unchanged.
     */
    private List<String> selection = new ArrayList<>();
    /**
     * Passed to selectSubsetByUUID and shown as the popup checkbox state.
     */
    private boolean owningSubset = false;

    public SubsetFilter(Context context) {
        super(context);
        editor = DefaultFilterEditor.fromEditorSupplier(() -> createEditor());
        // The label text is first set by setSelectedUUIDs.
        editor.setActive(true);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SubsetFilter.description"));
    }

    @Override
    public boolean isSelectionFilter() {
        return true;
    }

    @Override
    public void setSelectedRows(Collection<QueryBuilder.RowId> ids) {
        // Flattens the string() values of each row id into one UUID list; an id with none
        // contributes nothing.
        setSelectedUUIDs(ids.stream().flatMap(id -> id.string().stream()).collect(Collectors.toList()));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SubsetFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/elements_hierarchy.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        return super.getResultType(query).map(type -> (type == QueryBuilderFactory.QueryType.MODEL)).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isSelectUUIDSubset();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Without a subset in the state, the current selection and flag are kept as they are.
        if (query.getState().isSelectUUIDSubset()) {
            setSelectedUUIDs(query.getState().getUUIDSubset());
            owningSubset = query.getState().isOwningSubset();
        }
    }

    @Override
    public MTQuery apply(MTQuery query) {
        if (!selection.isEmpty()) {
            // Sorts on the title column using the store's current language and the JVM default
            // locale.
            return query.models().selectSubsetByUUID(selection, owningSubset).sort(MTQuery.SortColumn.TITLE, true, getContext().getStore().getCurrentLanguage(), Locale.getDefault());
        } else {
            return query;
        }
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    /**
     * Updates the label and active flag; this method fires no change event itself.
     */
    public void setSelectedUUIDs(Collection<String> uuids) {
        this.selection = new ArrayList<>(uuids);
        editor.setText(selectionToString());
        editor.setActive(!this.selection.isEmpty());
    }

    private String selectionToString() {
        // Exactly one UUID uses the singular text. Any other count, including zero, is formatted
        // into the plural text; for example, 3 UUIDs pass 3 to String.format.
        if (selection.size() == 1) {
            return Babel.getInstance().getString("SubsetFilter.singleSelection");
        } else {
            return String.format(Babel.getInstance().getString("SubsetFilter.selection"), selection.size());
        }
    }

    private DefaultFilterEditor.EditorPopup createEditor() {
        JPanel content = new JPanel(new VerticalLayout());
        // The checkbox starts from owningSubset as it is when createEditor runs, and the same
        // panel is returned on every popup request.
        JCheckBox cb = new JCheckBox(Babel.getInstance().getString("SubsetFilter.excludeBorrowed"), owningSubset);
        cb.setFont(QueryBuilderImpl.CONTROL_FONT);
        cb.addItemListener((evt) -> {
            // Item events fire on both ticking and unticking, so each toggle stores the new state
            // and notifies listeners.
            owningSubset = cb.isSelected();
            fireChange();
        });
        content.add(cb);
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                return content;
            }
        };
    }
}
