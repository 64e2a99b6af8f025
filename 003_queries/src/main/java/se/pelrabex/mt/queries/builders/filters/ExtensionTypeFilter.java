/*
 * Base filter for types supplied by extensions, with nested variants for symbol and model queries.
 * It keeps the selected types, the editor label and a multiple-selection popup. Subclasses provide
 * the hooks: reading types from a query, building the filtered query, listing available types,
 * icons and the label prefix. Selections from the popup and from loadFromQuery both go through
 * setSelectedTypes, which rewrites the label, toggles the active flag and fires a change. apply
 * always hands the selection to the subclass, even when it is empty.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A filter for types provided by extensions.
 *
 * @param <T> the extension type being filtered
 */
public abstract class ExtensionTypeFilter<T extends Type>
        extends AbstractQueryFilter {

    /**
     * No list is preloaded here; the popup asks getAvailableTypes each time its component is
     * built.
     */
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(
            () -> createEditor());
    /**
     * Holds the list passed to setSelectedTypes itself, not a copy, and it may be empty.
     */
    private List<T> selectedTypes;

    public ExtensionTypeFilter(Context context) {
        super(context);
        // This runs getTypeString from the superclass constructor, before subclass fields are set,
        // so that hook must not depend on subclass state. Both nested variants only read localised
        // strings.
        setSelectedTypes(new ArrayList<>(), false);
    }

    /**
     * Reads the query's stored types as extension types; loadFromQuery calls it only when the
     * query has types.
     */
    abstract List<T> getSelectedTypes(MTQuery query);

    /**
     * Builds the filtered query. The list may be empty, and the subclass decides what that means.
     */
    abstract MTQuery apply(MTQuery query, List<T> types);

    /**
     * Choices offered in the popup, fetched anew each time a popup component is built.
     */
    abstract List<T> getAvailableTypes();

    abstract Icon getTypeIcon(T type);

    /**
     * Prefix for the editor label, before the colon.
     */
    abstract String getTypeString();

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance()
                .getString("ExtensionTypeFilter.description"));
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isApplied(MTQuery query) {
        // Beyond the types flag, the query also has to match this variant's result type.
        return isApplicable(query) && query.getState().isWithTypes();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Fires exactly one change in either branch; a query without types resets the filter to
        // all.
        if (query.getState().isWithTypes()) {
            setSelectedTypes(getSelectedTypes(query), true);
        } else {
            setSelectedTypes(new ArrayList<>(), true);
        }
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // Delegates even for an empty selection, so each variant can still switch the query to its
        // own result kind.
        return apply(query, selectedTypes);
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private void setSelectedTypes(
            List<T> types, boolean fireChange) {
        selectedTypes = types;
        // Label example: selecting types named A and b gives the prefix, a colon, then "A, b".
        // Names are joined in list order and are not sorted here.
        if (types.isEmpty()) {
            editor.setText(getTypeString() + ": " + Babel.getInstance()
                    .getString("Text.all"));
        } else {
            editor.setText(types.stream()
                    .map(Type::getName)
                    .collect(Collectors.joining(", ", getTypeString()
                            + ": ", "")));
        }
        // Active only while at least one type is selected.
        editor.setActive(!types.isEmpty());

        if (fireChange) {
            fireChange();
        }
    }

    private DefaultFilterEditor.EditorPopup createEditor() {
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                // The panel gets the current selection list, and its setSelected routes back
                // through setSelectedTypes.
                return new MultipleSelectionPanel<T>(getAvailableTypes(),
                        selectedTypes) {
                    @Override
                    protected String getName(T value) {
                        return value.getName();
                    }

                    @Override
                    protected Icon getIcon(T value) {
                        return getTypeIcon(value);
                    }

                    @Override
                    protected void setSelected(List<T> selected) {
                        setSelectedTypes(selected, true);
                    }
                };
            }
        };
    }

    public static class Symbols extends ExtensionTypeFilter<SymbolType> {

        public Symbols(Context context) {
            super(context);
        }

        @Override
        public String getName() {
            return Babel.getInstance().getString("SymbolTypeFilter.title");
        }

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/objects.png"));
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return getResultType(query)
                    .map(type -> type == QueryBuilderFactory.QueryType.SYMBOL)
                    .orElse(false);
        }

        @Override
        List<SymbolType> getSelectedTypes(MTQuery query) {
            // Each stored type is resolved through the type helper. Types it cannot resolve are
            // dropped, and the rest are sorted by name, ignoring case.
            return query
                    .getState()
                    .getTypes()
                    .stream()
                    .map(type -> getContext().getTypeHelper().getSymbolType(
                            type))
                    .filter(type -> type.isPresent())
                    .map(type -> type.get())
                    .sorted((a, b) -> a.getName().compareToIgnoreCase(b
                            .getName()))
                    .collect(Collectors.toList());
        }

        @Override
        MTQuery apply(MTQuery query, List<SymbolType> selectedTypes) {
            // An empty selection still switches to a symbol query, just without a type
            // restriction.
            return selectedTypes.isEmpty() ? query.symbols() : query.symbols()
                    .withTypes(selectedTypes.toArray(new SymbolType[0]));
        }

        @Override
        List<SymbolType> getAvailableTypes() {
            return getContext().getTypeHelper().getSymbolTypes();
        }

        @Override
        Icon getTypeIcon(SymbolType type) {
            // Uses the first variant's ID for the icon, so a symbol type needs at least one
            // variant.
            SymbolVariant variant = type.getVariants().get(0);
            return new HiDpiIcon(URLS.createURL("type-icon:symbol/24/" + variant
                    .getID()));
        }

        @Override
        String getTypeString() {
            return Babel.getInstance()
                    .getString("ExtensionTypeFilter.symbolType");
        }
    }

    public static class Models extends ExtensionTypeFilter<ModelType> {

        public Models(Context context) {
            super(context);
        }

        @Override
        public String getName() {
            return Babel.getInstance().getString("ModelTypeFilter.title");
        }

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL(
                    "icon:t24/document_empty_landscape.png"));
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return getResultType(query)
                    .map(type -> type == QueryBuilderFactory.QueryType.MODEL)
                    .orElse(false);
        }

        @Override
        List<ModelType> getSelectedTypes(MTQuery query) {
            // Same resolution as for symbols: unresolved types are dropped and the rest are sorted
            // by name, ignoring case.
            return query
                    .getState()
                    .getTypes()
                    .stream()
                    .map(type -> getContext().getTypeHelper().getModelType(type))
                    .filter(type -> type.isPresent())
                    .map(type -> type.get())
                    .sorted((a, b) -> a.getName().compareToIgnoreCase(b
                            .getName()))
                    .collect(Collectors.toList());
        }

        @Override
        MTQuery apply(MTQuery query, List<ModelType> selectedTypes) {
            // An empty selection still yields a model query, without a type restriction.
            return selectedTypes.isEmpty() ? query.models() : query.models()
                    .withTypes(selectedTypes.toArray(new ModelType[0]));
        }

        @Override
        List<ModelType> getAvailableTypes() {
            return getContext().getTypeHelper().getModelTypes();
        }

        @Override
        Icon getTypeIcon(ModelType type) {
            // The icon is looked up by the model type's own ID.
            return new HiDpiIcon(URLS.createURL("type-icon:model/24/" + type
                    .getID()));
        }

        @Override
        String getTypeString() {
            return Babel.getInstance().getString("ExtensionTypeFilter.modelType");
        }

    }

}
