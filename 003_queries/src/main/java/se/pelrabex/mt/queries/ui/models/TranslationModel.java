/*
 * Abstract table model that shows one row per result of a wrapped QueryResultModel and one column
 * per language, for viewing and editing translations. The wrapped model turns a row index into a
 * result, and a column index picks a language from a sorted internal list. Subclasses supply
 * reading, writing and the translated check for a given result and language. Changing the
 * languages rebuilds the column structure, and edits are written on a background worker.
 */
package se.pelrabex.mt.queries.ui.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;

public abstract class TranslationModel<T, S> extends UIDefaultTableSearchModel {

    private final QueryResultModel<T, S> defaultModel;

    /**
     * Own copy of the languages, kept sorted by setLanguages; column index j is languages.get(j).
     */
    private final List<MTLanguage> languages;

    TranslationModel(QueryResultModel<T, S> delegate,
            List<MTLanguage> languages) {
        this.defaultModel = delegate;
        this.languages = new ArrayList<>();
        // setLanguages is final, so calling it from the constructor cannot reach a subclass
        // override.
        setLanguages(languages);
    }

    public abstract String getValue(T result, MTLanguage language);

    public abstract boolean isTranslated(T result, MTLanguage language);

    public abstract void setValue(T result, MTLanguage language, String value) throws
            Exception;

    public Class<?> getSearchableClass() {
        return Object.class;
    }

    protected boolean isEditable(T value) {
        return true;
    }

    public List<MTLanguage> getLanguages() {
        // Read-only view, so callers cannot reorder the columns by changing the list.
        return Collections.unmodifiableList(languages);
    }

    /**
     * This methods updates the underlying langauge model. This also results in a
     * structural changed event.
     *
     * @param languages The new languages to show
     */
    public final void setLanguages(List<MTLanguage> languages) {
        this.languages.clear();
        this.languages.addAll(languages);

        // Default language first, then by title ignoring case: a default German plus English and
        // french gives German, English, french.
        Collections.sort(this.languages, (a, b) -> {
            if (a.isDefaultLanguage()) {
                return -1;
            }

            if (b.isDefaultLanguage()) {
                return 1;
            }

            return a.getTitle().compareToIgnoreCase(b.getTitle());
        });

        // The columns depend on the language list, so listeners must rebuild the whole structure,
        // not just the cell data.
        fireTableStructureChanged();
    }

    public QueryResultModel<T, S> getDefaultModel() {
        return defaultModel;
    }

    public Icon getColumnIcon(int columnIndex) {
        // The icon comes from the locale of the language in that column.
        return new HiDpiIcon(languages.get(columnIndex).getLocale().getIconURL());
    }

    public boolean isTranslated(int row, int column) {
        return isTranslated(defaultModel.getValueAt(row), languages.
                get(column));
    }

    public boolean isEditable(int row) {
        return isEditable(defaultModel.getValueAt(row));
    }

    @Override
    public String getColumnName(int column) {
        return languages.get(column).getTitle();
    }

    @Override
    public int getRowCount() {
        return defaultModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return languages.size();
    }

    @Override
    public String getValueAt(int rowIndex, int columnIndex) {
        return getValue(defaultModel.getValueAt(rowIndex), languages.get(
                columnIndex));
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return isEditable(rowIndex);
    }

    @Override
    public void setValueAt(final Object value, final int rowIndex,
            final int columnIndex) {

        // Row and column are resolved to an entity and a language inside doInBackground, which
        // runs after this method has returned.
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                T entity = defaultModel.getValueAt(rowIndex);
                MTLanguage language = languages.get(columnIndex);
                String current = getValue(entity, language);
                // An untranslated cell reads as null. An unchanged value skips setValue entirely.
                if (!Objects.equals(current, value)) {
                    setValue(entity, language, (String) value);
                }
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows any failure from the background write, which is then wrapped in a
                // RuntimeException on the event thread.
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    public Optional<String> exportAsText(int[] rows) {
        if (rows == null || rows.length == 0) {
            return Optional.empty();
        }

        StringBuilder data = new StringBuilder();
        // Header line: language titles joined by tabs, with a newline after the last one. With
        // English and German columns and rows [2], the output is the two titles, then row 2's two
        // values laid out the same way.
        for (int j = 0; j < getColumnCount() - 1; j++) {
            String columnHeader = getColumnName(j);
            data.append(columnHeader).append("\t");
        }
        String columnHeader = getColumnName(getColumnCount() - 1);
        data.append(columnHeader).append("\n");

        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            for (int j = 0; j < getColumnCount() - 1; j++) {
                Object val = getValueAt(row, j);
                // Objects.toString writes a null value as the text null.
                data.append(Objects.toString(val)).append("\t");
            }
            Object val = getValueAt(row, getColumnCount() - 1);
            data.append(Objects.toString(val)).append("\n");
        }

        return Optional.of(data.toString());
    }
}
