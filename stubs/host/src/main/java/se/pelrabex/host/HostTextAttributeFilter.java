// Stand-in for the host application's attribute filter type of text values (MTAttributeFilterType): a server filter
// that keeps the objects whose value of the attribute type contains a text.
package se.pelrabex.host;

import java.awt.Font;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextField;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTAttributeServerFilter;

/** Applies to attribute types whose data type is a text; the filter string is the text, empty for no filtering. */
public class HostTextAttributeFilter implements MTAttributeFilterType {

    @Override
    public String getFilterTypeID() {
        return "text";
    }

    @Override
    public boolean isApplicable(MTAttributeType attributeType) {
        return attributeType.getDataType() != null
                && attributeType.getDataType().toLowerCase(Locale.ENGLISH).contains("text");
    }

    @Override
    public MTAttributeFilter createFilter(MTAttributeType attributeType) {
        return createFilter(attributeType, "");
    }

    @Override
    public MTAttributeFilter createFilter(MTAttributeType attributeType, String filterString) {
        return new Filter(attributeType, filterString);
    }

    /** The server keeps the values that contain every quoted literal of the expression: here the one text. */
    private class Filter implements MTAttributeServerFilter {

        private final MTAttributeType attributeType;
        private String text;

        Filter(MTAttributeType attributeType, String text) {
            this.attributeType = attributeType;
            this.text = text;
        }

        @Override
        public String getBooMExpression() {
            return "\"" + text + "\"";
        }

        @Override
        public MTAttributeFilterType getFilterType() {
            return HostTextAttributeFilter.this;
        }

        @Override
        public MTAttributeType getAttributeType() {
            return attributeType;
        }

        @Override
        public String getFilterString() {
            return text;
        }

        @Override
        public boolean isFiltering() {
            return !text.isEmpty();
        }

        @Override
        public String getFilterRepresentation() {
            return attributeType.getTitle() + ": " + (text.isEmpty() ? "All" : "contains \"" + text + "\"");
        }

        @Override
        public FilterEditorType getEditorType() {
            return FilterEditorType.CUSTOM;
        }

        @Override
        public boolean isEditorHideable() {
            return true;
        }

        /** Enter takes the typed text and closes the editor. */
        @Override
        public JComponent createCustomEditor(Font font, Runnable onChange, Optional<Runnable> disposer) {
            JTextField field = new JTextField(text, 20);
            field.setFont(font);
            field.addActionListener(e -> {
                text = field.getText();
                onChange.run();
                disposer.ifPresent(Runnable::run);
            });
            return field;
        }

        @Override
        public List<Object> getAvailableKeys() {
            return List.of();
        }

        @Override
        public List<Object> getSelectedKeys() {
            return List.of();
        }

        @Override
        public void setSelectedKeys(List<Object> keys) {
        }

        @Override
        public String getTitle(Object key) {
            return String.valueOf(key);
        }

        @Override
        public Icon getIcon(Object key) {
            return null;
        }
    }
}
