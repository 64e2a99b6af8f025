package se.pelrabex.mt.ui.checklist;

import java.awt.Font;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * A simple {@link UIChecklistEditor} implementation that displays a text box
 * for each of the fields defined by {@link #getFields(Optional)}.
 */
public abstract class UIChecklistBasicEditor<T> extends JPanel implements UIChecklistEditor<T> {

    /**
     * One text input. value keeps the starting text and newValue follows the text box, so
     * isUpdated stays false until the text actually differs. Typing the original text back counts
     * as unchanged.
     */
    public static class Field<T> {

        private final String id;
        private final String title;
        private final String value;
        private final BiConsumer<T, String> update;
        private final Function<String, Boolean> validator;

        private String newValue;

        /**
         *
         * @param id id of the field
         * @param title title to be displayed above the input
         * @param value default value
         * @param update Fn that updates the corresponding property of the
         *               edited value
         * @param validator predicate function that validates the value
         */
        public Field(String id, String title, String value, BiConsumer<T, String> update, Function<String, Boolean> validator) {
            this.id = id;
            this.title = title;
            this.value = value;
            this.update = update;
            this.newValue = value;
            this.validator = validator;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }

        public String getNewValue() {
            return newValue;
        }

        boolean isUpdated() {
            return !Objects.equals(value, newValue);
        }

        boolean isValid() {
            return validator.apply(newValue);
        }

        void updateValue(T entity) {
            update.accept(entity, newValue);
        }

    }

    private Optional<T> entity;
    private Map<String, Field<T>> fieldMap;

    /**
     * Get a list of the input fields of the edited entity.
     *
     * @param value entity edited, or empty for creation of a new entity
     * @return the input fields
     */
    public abstract List<Field<T>> getFields(Optional<T> value);

    /**
     * Must run before isInputValid or updateValues, because both read the fieldMap built here.
     * Calling it again rebuilds the panel and replaces the previous fields. Duplicate field IDs
     * make toMap throw IllegalStateException.
     */
    @Override
    public JComponent getEditorComponent(Optional<T> value) {
        entity = value;
        var fields = getFields(value);
        createLayout(fields);

        fieldMap = fields.stream().collect(Collectors.toMap(e -> e.getId(), e -> e));

        return this;
    }

    public Optional<T> getEntity() {
        return entity;
    }

    @Override
    public boolean isInputValid() {
        return fieldMap.values().stream().allMatch(Field::isValid);
    }

    /**
     * Update given entity with all updated fields.
     *
     * @return if updated
     */
    public boolean updateValues(T entity) {
        // When there is no entity (creation), every field is applied, unchanged defaults included.
        // For an existing entity, only edited fields are applied. Returns false when nothing was
        // applied.
        var updated = fieldMap.values().stream().filter(f -> f.isUpdated() || getEntity().isEmpty()).collect(Collectors.toList());
        updated.forEach(f -> f.updateValue(entity));
        return !updated.isEmpty();
    }

    private void createLayout(List<Field<T>> fields) {
        var headingFont = new Font(Font.SANS_SERIF, Font.BOLD, 15);

        removeAll();
        var layout = new MigLayout("wrap 1, fill, ins 10", "fill", fields.stream().map(f -> "[]").collect(Collectors.joining()));
        setLayout(layout);

        fields.forEach(field -> {

            var heading = new JLabel(field.getTitle());
            heading.setFont(headingFont);
            add(heading, "");

            var tf = new JTextField(field.getValue(), 20);
            tf.getDocument().addDocumentListener(new UIDocumentAdapter() {
                @Override
                protected void onChange(DocumentEvent e) {
                    // Runs on every document change, so validation and updates always see the
                    // current text.
                    field.newValue = tf.getText();
                }
            });
            add(tf, "");
        });
    }


}
