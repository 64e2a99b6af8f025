/*
 * Restricts subscriber queries to chosen subscriber types. The choices are the fixed
 * SubscriberType constants, so the editor needs no loaded list. The popup's ticked types go back
 * to setSelectedStates, which copies them, builds the label from translated type titles and fires
 * a change. apply passes the copied selection into the query every time, and loadFromQuery either
 * takes the state's types or clears the selection.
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

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscriberTypeFilter extends AbstractQueryFilter {

    /**
     * Built from createEditor alone, with no list source, since the options come from the enum.
     */
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(() -> createEditor());
    /**
     * Private copy of the chosen types; empty means all types.
     */
    private List<MTSubscriberQuery.SubscriberType> selectedTypes;

    public SubscriberTypeFilter(Context context) {
        super(context);
        // Sets an empty selection during construction without a change event.
        setSelectedStates(new ArrayList<>(), false);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SubscriberTypeFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SubscriberTypeFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/user_earth.png"));
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // A copy of the selection is passed even when it is empty.
        return ((MTSubscriberQuery)query).withSubscriberTypes(new ArrayList<MTSubscriberQuery.SubscriberType>(selectedTypes));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // An empty result type means not applicable.
        return super.getResultType(query).map(type -> (type == QueryBuilderFactory.QueryType.SUBSCRIBER)).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithSubscriberTypes();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Both branches fire a change, so a query without types clears an earlier selection and
        // notifies listeners.
        if (query.getState().isWithSubscriberTypes()) {
            setSelectedStates(query.getState().getSubscriberTypes(), true);
        } else {
            setSelectedStates(new ArrayList<>(), true);
        }
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private void setSelectedStates(Collection<MTSubscriberQuery.SubscriberType> types, boolean fireChange) {
        this.selectedTypes = new ArrayList<>(types);
        if (types.isEmpty()) {
            editor.setText(getName() + ": " + Babel.getInstance().getString("Text.all"));
        } else {
            // Label example: selecting USER and then GROUP gives "title: <user title>, <group
            // title>", in the order the collection holds them.
            editor.setText(types.stream()
                    .map(state -> getTypeTitle(state))
                    .collect(Collectors.joining(", ", getName() + ": ", "")));
        }
        // Active exactly when at least one type is selected.
        editor.setActive(types.size() > 0);
        if (fireChange) {
            fireChange();
        }
    }

    private DefaultFilterEditor.EditorPopup createEditor() {
        // All enum constants in declaration order; this list is built once per createEditor call
        // and shared by every panel that popup creates.
        List<MTSubscriberQuery.SubscriberType> availableStates = Arrays.asList(MTSubscriberQuery.SubscriberType.values());
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                return new MultipleSelectionPanel<MTSubscriberQuery.SubscriberType>(availableStates, selectedTypes) {
                    @Override
                    protected String getName(MTSubscriberQuery.SubscriberType value) {
                        return getTypeTitle(value);
                    }

                    @Override
                    protected Icon getIcon(MTSubscriberQuery.SubscriberType value) {
                        // The icon file name comes from the enum constant and is resolved under
                        // the t24 icon folder.
                        return new HiDpiIcon(URLS.createURL("icon:t24/" + value.getIconName()));
                    }

                    @Override
                    protected void setSelected(List<MTSubscriberQuery.SubscriberType> selected) {
                        setSelectedStates(selected, true);
                    }
                };
            }
        };
    }

    private String getTypeTitle(MTSubscriberQuery.SubscriberType type) {
        switch (type) {
            case USER:
                return Babel.getInstance().getString("SubscriberType.user");
            case EXTERNAL:
                return Babel.getInstance().getString("SubscriberType.external");
            case GROUP:
                return Babel.getInstance().getString("SubscriberType.group");
            // Any constant other than USER, EXTERNAL and GROUP gets an empty title, so it shows as
            // a blank entry in the label and in the popup.
            default:
                return "";
        }
    }
}
