/*
 * Restricts subscriber queries by chosen subscriber groups. The editor loads every GROUP-type
 * subscriber of the current workspace, sorted by name. Its popup reports the ticked groups back to
 * setSelectedStates, which copies them, refreshes the label and active flag, and fires a change.
 * loadFromQuery takes the groups from a query's state or clears the selection, and apply writes
 * the selection into the query every time, even when it is empty.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.EmptyPanel;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscriberGroupsFilter extends AbstractQueryFilter {

    /**
     * loadGroups supplies the list that createEditor turns into a popup.
     */
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(List.class, () -> loadGroups(), (list) -> createEditor(list));
    /**
     * Always a private copy made by setSelectedStates; empty means all groups.
     */
    private List<MTSubscriber> selectedGroups;

    public SubscriberGroupsFilter(Context context) {
        super(context);
        // Sets the initial empty selection without firing a change, so construction sends no
        // notification.
        setSelectedStates(new ArrayList<>(), false);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SubscriberGroupsFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SubscriberGroupsFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/users_relation.png"));
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // Passes a fresh copy of the selection; an empty selection is still passed on instead of
        // returning the query unchanged.
        return ((MTSubscriberQuery)query).withSubscriberGroups(new ArrayList<MTSubscriber>(selectedGroups));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Only SUBSCRIBER result types qualify; an empty result type gives false.
        return super.getResultType(query).map(type -> (type == QueryBuilderFactory.QueryType.SUBSCRIBER)).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithSubscriberGroups();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Both branches fire a change, so a query without groups clears any earlier selection and
        // notifies listeners.
        if (query.getState().isWithSubscriberGroups()) {
            setSelectedStates(query.getState().getSubscriberGroups(), true);
        } else {
            setSelectedStates(new ArrayList<>(), true);
        }
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    protected List<? extends MTSubscriber> loadGroups() {
        // Runs a select-all subscriber query in the current workspace, restricted to the GROUP
        // type, and collects its iterator into a list.
        MTQueryResult result = getContext().getStore().getCurrentWorkspace().createQuery().subscribers().selectAll()
                .withSubscriberTypes(Arrays.asList(MTSubscriberQuery.SubscriberType.GROUP))
                .execute();
        List<MTSubscriber> groups = new ArrayList<>();
        result.getIterator(MTSubscriber.class).forEach(groups::add);
        // Case-insensitive name order with a missing name sorted as an empty string, so unnamed
        // groups come first; ties keep query order because List.sort is stable.
        groups.sort((a, b) -> a.getFullName().orElse("").compareToIgnoreCase(b.getFullName().orElse("")));
        return groups;
    }

    private void setSelectedStates(Collection<MTSubscriber> groups, boolean fireChange) {
        this.selectedGroups = new ArrayList<>(groups);
        if (groups.isEmpty()) {
            editor.setText(getName() + ": " + Babel.getInstance().getString("Text.all"));
        } else {
            // Groups without a full name show as "?", both here and in the popup; for example, one
            // group named Sales and one unnamed group give "title: Sales, ?".
            editor.setText(groups.stream().map(group -> group.getFullName().orElse("?"))
                    .collect(Collectors.joining(", ", getName() + ": ", "")));
        }
        editor.setActive(groups.size() > 0);
        if (fireChange) {
            fireChange();
        }
    }

    private DefaultFilterEditor.EditorPopup createEditor(List<MTSubscriber> groups) {
        // The copy is taken once, when the popup is created, so every panel it builds offers the
        // same list.
        List<MTSubscriber> availableGroups = new ArrayList<>(groups);
        // With no groups at all, the popup shows an EmptyPanel message instead of an empty
        // selection list.
        if (availableGroups.size() > 0) {
            return new DefaultFilterEditor.EditorPopup() {
                @Override
                public JComponent getPopupComponent(Optional<Runnable> disposer) {
                    return new MultipleSelectionPanel<MTSubscriber>(availableGroups, selectedGroups) {
                        @Override
                        protected String getName(MTSubscriber value) {
                            return value.getFullName().orElse("?");
                        }

                        @Override
                        protected Icon getIcon(MTSubscriber value) {
                            return new HiDpiIcon(URLS.createURL("icon:t24/users_relation.png"));
                        }

                        @Override
                        protected void setSelected(List<MTSubscriber> selected) {
                            setSelectedStates(selected, true);
                        }
                    };
                }
            };
        } else {
            return new DefaultFilterEditor.EditorPopup() {
                @Override
                public JComponent getPopupComponent(Optional<Runnable> disposer) {
                    return new EmptyPanel(Babel.getInstance().getString("EmptyPanel.text"));
                }
            };
        }
    }
}
