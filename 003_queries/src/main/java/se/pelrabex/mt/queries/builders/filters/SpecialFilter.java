/*
 * Holds two filters for symbol queries: one restricts by attribute type UUIDs, the other by
 * attribute data type IDs. Both follow the same flow. The editor asks an AttributeHelper for the
 * available values, and a multi-select popup reports the user's choice to setSelectedAttributes.
 * That method stores only the identifiers, refreshes the editor label and fires a change.
 * loadFromQuery maps the identifiers in the query state back to the helper's known values before
 * storing them, and apply hands the identifier list to the matching MTSymbolQuery method.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Special filters on the attribute types and attribute data types of symbol
 * queries.
 */

public class SpecialFilter {

    /**
     * Filters symbol queries by attribute type, keeping the selection as UUID strings.
     */
    public static class AttributeTypeUUIDFilter extends AbstractQueryFilter {
        private final DefaultFilterEditor editor;
        /**
         * Rewritten by setSelectedAttributes from the types it receives, so after loadFromQuery it
         * holds only UUIDs of types the helper knows.
         */
        private List<String> selectedUUIDs;
        private AttributeHelper attributeHelper;

        public AttributeTypeUUIDFilter(Context context, AttributeHelper attributeHelper) {
            super(context);
            this.attributeHelper = attributeHelper;
            this.editor = DefaultFilterEditor.fromEditorSupplier(List.class, () -> {
                return attributeHelper.getAttributeTypes();
            }, types -> createEditor(types));
            // Starts with no selection and no change event.
            setSelectedAttributes(new ArrayList<>(), false);
        }

        @Override
        public String getName() {
            return Babel.getInstance().getString("SpecialFilter.attributeTypes");
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return query instanceof MTSymbolQuery;
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithAttributeType();
        }

        @Override
        public void loadFromQuery(MTQuery query) {
            // The raw UUIDs serve only the contains test below; setSelectedAttributes then
            // replaces them with the UUIDs of matching known types, in the helper's order.
            // Example: state UUIDs [b, a, x], with the helper listing a then b, leave
            // selectedUUIDs as [a, b].
            selectedUUIDs = new ArrayList<>(query.getState().getAttributeTypeUUIDs());
            List<MTAttributeType> selectedTypes = attributeHelper.getAttributeTypes().stream()
                    .filter(type -> selectedUUIDs.contains(type.getUUID())).collect(Collectors.toList());
            setSelectedAttributes(selectedTypes, true);
        }

        @Override
        public MTQuery apply(MTQuery query) {
            // There is no empty check, so every query goes through the cast and call; isApplicable
            // is what limits this filter to symbol queries.
            return ((MTSymbolQuery) query).withAttributeTypeUUIDs(selectedUUIDs);
        }

        @Override
        public JComponent getFilterComponent() {
            return editor;
        }

        @Override
        public MTQueryActionProvider.Priority getPriority() {
            return MTQueryActionProvider.Priority.LOW;
        }

        private DefaultFilterEditor.EditorPopup createEditor(List<MTAttributeType> allTypes) {
            // Resolves the stored UUIDs against the offered types in stored order. UUIDs with no
            // matching type are skipped, so the popup never preselects an unknown entry.
            List<MTAttributeType> selected = selectedUUIDs.stream().map(typeUUID -> {
                return allTypes.stream().filter(type -> type.getUUID().equals(typeUUID)).findAny();
            }).filter(op -> op.isPresent()).map(op -> op.get()).collect(Collectors.toList());

            return (disposer) -> {
                return new MultipleSelectionPanel<MTAttributeType>(allTypes, selected) {
                    @Override
                    protected String getName(MTAttributeType value) {
                        return value.getTitle();
                    }

                    @Override
                    protected Icon getIcon(MTAttributeType value) {
                        return new HiDpiIcon(value.getIconURL());
                    }

                    @Override
                    protected void setSelected(List<MTAttributeType> selected) {
                        setSelectedAttributes(selected, true);
                    }
                };
            };
        }

        private void setSelectedAttributes(List<MTAttributeType> selected, boolean fireChange) {
            this.selectedUUIDs = selected.stream().map(attr -> attr.getUUID()).collect(Collectors.toList());
            if (selected.isEmpty()) {
                // The label reads as the filter name, a colon, then either the localized word for
                // all or the selected titles joined by commas.
                editor.setText(getName() + ": " + Babel.getInstance().getString("Text.all"));
            } else {
                editor.setText(selected.stream().map(MTNamedObject::getTitle)
                        .collect(Collectors.joining(", ", getName() + ": ", "")));
            }
            // Active only while at least one attribute type is chosen.
            editor.setActive(!selected.isEmpty());
            if (fireChange) {
                fireChange();
            }
        }
    }

    /**
     * Same pattern as the attribute type filter, but keyed by each data type's ID and labelled
     * with its name in the default locale.
     */
    public static class AttributeDataTypeFilter extends AbstractQueryFilter {
        private final DefaultFilterEditor editor;
        private final AttributeHelper attributeHelper;
        private List<String> selectedDataTypes;

        public AttributeDataTypeFilter(Context context, AttributeHelper attributeHelper) {
            super(context);
            this.attributeHelper = attributeHelper;
            this.editor = DefaultFilterEditor.fromEditorSupplier(List.class, () -> {
                // A copy of the helper's data types is handed to the editor.
                return new ArrayList<>(attributeHelper.getDataTypes());
            }, types -> createEditor(types));
            setSelectedAttributes(new ArrayList<>(), false);
        }

        @Override
        public String getName() {
            return Babel.getInstance().getString("SpecialFilter.attributeDataTypes");
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return query instanceof MTSymbolQuery;
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithAttributeDataType();
        }

        @Override
        public void loadFromQuery(MTQuery query) {
            // As with attribute types, IDs unknown to the helper are dropped, and the kept IDs
            // follow the helper's order rather than the state's.
            selectedDataTypes = new ArrayList<>(query.getState().getAttributeDataTypes());
            List<AttributeDataType> selectedTypes = attributeHelper.getDataTypes().stream()
                    .filter(type -> selectedDataTypes.contains(type.getID())).collect(Collectors.toList());
            setSelectedAttributes(selectedTypes, true);
        }

        @Override
        public MTQuery apply(MTQuery query) {
            // The ID list is passed as is, including when empty.
            return ((MTSymbolQuery) query).withAttributeDataTypes(selectedDataTypes);
        }

        @Override
        public JComponent getFilterComponent() {
            return editor;
        }

        @Override
        public MTQueryActionProvider.Priority getPriority() {
            return MTQueryActionProvider.Priority.LOW;
        }

        private DefaultFilterEditor.EditorPopup createEditor(List<AttributeDataType> allTypes) {
            // Stored IDs are looked up among the offered data types; IDs without a match are
            // skipped.
            List<AttributeDataType> selected = selectedDataTypes.stream().map(typeID -> {
                return allTypes.stream().filter(type -> type.getID().equals(typeID)).findAny();
            }).filter(op -> op.isPresent()).map(op -> op.get()).collect(Collectors.toList());

            return (disposer) -> {
                return new MultipleSelectionPanel<AttributeDataType>(allTypes, selected) {
                    @Override
                    protected String getName(AttributeDataType value) {
                        return value.getName(Locale.getDefault());
                    }

                    @Override
                    protected Icon getIcon(AttributeDataType value) {
                        // No icon is supplied for data types.
                        return null;
                    }

                    @Override
                    protected void setSelected(List<AttributeDataType> selected) {
                        setSelectedAttributes(selected, true);
                    }
                };
            };
        }

        private void setSelectedAttributes(List<AttributeDataType> selected, boolean fireChange) {
            // Only the IDs are kept, in the order the panel or loadFromQuery supplied the data
            // types.
            this.selectedDataTypes = selected.stream().map(dataType -> dataType.getID()).collect(Collectors.toList());
            if (selected.isEmpty()) {
                // The label uses default-locale names, so the same selection can read differently
                // under another locale.
                editor.setText(getName() + ": " + Babel.getInstance().getString("Text.all"));
            } else {
                editor.setText(selected.stream().map(dataType -> dataType.getName(Locale.getDefault()))
                        .collect(Collectors.joining(", ", getName() + ": ", "")));
            }
            editor.setActive(!selected.isEmpty());
            if (fireChange) {
                fireChange();
            }
        }
    }
}
