/*
 * Restricts model, symbol or document queries to chosen permission groups, with one nested variant
 * per result kind. Each variant is applicable only when the current repository has permissions
 * enabled and the query's result type matches. Its priority is LOW, so the filter chooser lists it
 * only when all filters are shown. The popup offers the repository's groups sorted by title, and
 * picks go through setSelectedGroups, which rewrites the label, toggles the active flag and fires
 * a change. An empty selection leaves the query unchanged; otherwise the variant casts the query
 * and calls withGroups.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A filter for permission groups.
 *
 */
public abstract class GroupFilter extends AbstractQueryFilter {

    /**
     * The sorted group list from loadSortedGroups becomes the popup's choices in createEditor.
     */
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(
            List.class, () -> loadSortedGroups(),
            list -> createEditor(list));
    /**
     * Holds the list passed to setSelectedGroups itself, not a copy.
     */
    private List<MTGroupHeader> selectedGroups;

    public GroupFilter(Context context) {
        super(context);
        // Starts with no groups, so the label reads all, and no change is fired.
        setSelectedGroups(new ArrayList<>(), false);
    }

    /**
     * Called only with a non-empty list; each variant casts the query to its own kind.
     */
    abstract MTQuery apply(MTQuery query, List<MTGroupHeader> groups);

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance()
                .getString("GroupFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("GroupFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/users.png"));
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public boolean isApplied(MTQuery query) {
        // Reads only the query's group flag; applicability is not checked again here.
        return query.getState().isWithGroups();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Clearing first means a query without groups resets the filter; with groups, a second
        // change event follows. Example: stored groups beta and Alpha load as [Alpha, beta].
        setSelectedGroups(new ArrayList<>(), true);
        if (query.getState().isWithGroups()) {
            setSelectedGroups(query
                    .getState().getGroups().stream()
                    .sorted((a, b) -> a.getTitle().compareToIgnoreCase(b
                            .getTitle()))
                    .collect(Collectors.toList()), true);
        }
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // No groups selected means no restriction, so the subclass is never called with an empty
        // list.
        return selectedGroups.isEmpty() ? query : apply(query, selectedGroups);
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private void setSelectedGroups(List<MTGroupHeader> groups,
            boolean fireChange) {
        selectedGroups = groups;
        if (groups.isEmpty()) {
            // The label prefix is this filter's own title. Example: with Admins and editors
            // selected, the label reads the title, a colon, then "Admins, editors".
            editor.setText(getName() + ": " + Babel.getInstance()
                    .getString("Text.all"));
        } else {
            editor.setText(groups.stream()
                    .map(MTGroupHeader::getTitle)
                    .collect(Collectors.joining(", ", getName() + ": ", "")));
        }
        // Active only while at least one group is selected.
        editor.setActive(!groups.isEmpty());
        if (fireChange) {
            fireChange();
        }
    }

    private Map<String, MTGroupHeader> loadGroups() {
        Map<String, MTGroupHeader> result = new HashMap<>();
        for (MTGroupHeader type : getContext().getStore().getCurrentRepository()
                .findPermissionGroups()) {
            // Keyed by UUID, so groups sharing a UUID collapse to the last one returned.
            result.put(type.getUUID(), type);
        }
        return result;
    }

    private List<MTGroupHeader> loadSortedGroups() {
        // Sorted by title, ignoring case, with no extra placeholder entry.
        return loadGroups().values()
                .stream()
                .sorted((a, b) -> a.getTitle()
                .compareToIgnoreCase(b.getTitle()))
                .collect(Collectors.toList());
    }

    private DefaultFilterEditor.EditorPopup createEditor(List<MTGroupHeader> availableGroups) {
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                // Each popup panel starts from the preloaded groups and the current selection, and
                // its setSelected routes back through setSelectedGroups.
                return new MultipleSelectionPanel<MTGroupHeader>(availableGroups,
                        selectedGroups) {
                    @Override
                    protected String getName(MTGroupHeader value) {
                        return value.getTitle();
                    }

                    @Override
                    protected Icon getIcon(MTGroupHeader value) {
                        return new HiDpiIcon(URLS.createURL(
                                "icon:t24/users.png"));
                    }

                    @Override
                    protected void setSelected(List<MTGroupHeader> selected) {
                        setSelectedGroups(selected, true);
                    }
                };
            }
        };
    }

    public static class Models extends GroupFilter {

        public Models(Context context) {
            super(context);
        }

        @Override
        MTQuery apply(MTQuery query, List<MTGroupHeader> selected) {
            // The cast relies on isApplicable having limited this variant to model queries.
            return ((MTModelQuery) query).withGroups(selected.toArray(new MTGroupHeader[0]));
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            // Permissions are checked first. When they are off, the result type is not looked at
            // and the filter is not applicable.
            return getContext().getStore().getCurrentRepository()
                    .isEnablePermissions()
                    && getResultType(query)
                            .map(type -> type == QueryBuilderFactory.QueryType.MODEL)
                            .orElse(false);
        }
    }

    public static class Symbols extends GroupFilter {

        public Symbols(Context context) {
            super(context);
        }

        @Override
        MTQuery apply(MTQuery query, List<MTGroupHeader> selected) {
            // The cast relies on isApplicable having limited this variant to symbol queries.
            return ((MTSymbolQuery) query).withGroups(selected.toArray(new MTGroupHeader[0]));
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return getContext().getStore().getCurrentRepository()
                    .isEnablePermissions()
                    && getResultType(query)
                            .map(type -> type == QueryBuilderFactory.QueryType.SYMBOL)
                            .orElse(false);
        }
    }

    public static class Documents extends GroupFilter {

        public Documents(Context context) {
            super(context);
        }

        @Override
        MTQuery apply(MTQuery query, List<MTGroupHeader> selected) {
            // The cast relies on isApplicable having limited this variant to document queries.
            return ((MTDocumentQuery) query).withGroups(selected.toArray(new MTGroupHeader[0]));
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return getContext().getStore().getCurrentRepository()
                    .isEnablePermissions()
                    && getResultType(query)
                            .map(type -> type == QueryBuilderFactory.QueryType.DOCUMENT)
                            .orElse(false);
        }
    }

}
