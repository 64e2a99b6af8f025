/*
 * Turns variables returned by a store query into rows of a result table with title, value and
 * last-modified columns, keyed by their long IDs. Beyond display, the model supports editing a row
 * in a popup editor, renaming a title and translating titles for each of the store's current
 * languages. It also builds a query that selects just the chosen variables. Cell values, icons and
 * comparators each resolve the column id with Column.valueOfId and switch on it, falling back to
 * null or to the superclass comparator. Selections are transferred as a VariableList.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.VariableList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.actions.EditDocumentRootPanel;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class VariableResult extends QueryResultModel<MTVariable, Long> {
    
    /**
     * A single short date-and-time formatter is kept per model and used for the last-modified
     * column. DateFormat is not synchronized, so concurrent calls to getResultValue would share
     * its state.
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    
    public VariableResult(MTStore store, RepositoryConfiguration configuration, Shell shell, MTQuery query, boolean allowEdit, AttributeHelper attributes) {
        super(MTVariable.class, query, allowEdit, store, configuration, shell, attributes);
        setColumnFilter(column -> { // optimise columns loading
            // Positions come from the [TITLE, VALUE, LAST_MODIFIED] list, so LAST_MODIFIED maps to
            // 2, while ID gives -1 and therefore an empty Optional.
            return Optional.of(Arrays.asList(Column.TITLE.getId(), Column.VALUE.getId(), Column.LAST_MODIFIED.getId()).indexOf(column))
                    .flatMap(i -> i < 0 ? Optional.empty() : Optional.of(i));
        });
    }
    
    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(MTVariable entity, String column, MTLanguage language) {
        return Optional.empty();
    }
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTVariable entity, String column, MTLanguage language) {
        return Optional.empty();
    };
    
    @Override
    public List<String> getResultColumns() {
        return Arrays.asList(Column.TITLE.getId(), Column.VALUE.getId(), Column.LAST_MODIFIED.getId());
    }
    
    @Override
    public void editResult(MTVariable result, String column, Component invoker, Point location) {
       // Nothing happens without a shell. The column argument is ignored, because the editor
       // always covers the whole variable.
       getShell().ifPresent(shell -> {
            EditDocumentRootPanel editor = new EditDocumentRootPanel(result);
            UIPopup popup = new UIPopup(null, true, false) {
                protected void onConfirm() {
                    // On confirm the editor saves through the shell and reports the result back
                    // through the superclass updateValue, while cancel and hide do nothing.
                    editor.saveChanges(shell, VariableResult.this::updateValue);
                }
                protected void onCancel() {}
                protected void onHide() {}
            };
            popup.add(editor);
            popup.pack();
            popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
            // The location must arrive in screen coordinates. This call rewrites the caller's
            // Point in place into coordinates relative to the invoker, which is the form
            // popup.show expects.
            SwingUtilities.convertPointFromScreen(location, invoker);
            popup.show(invoker, location.x, location.y);
        });
    }
    
    @Override
    public boolean isTitleEditable(Optional<MTVariable> value) {
        // When no entity exists yet (empty Optional) the title counts as editable, and otherwise
        // the answer comes from the per-entity isEditable check.
        return value.map(this::isEditable).orElse(true);
    }
    
    @Override
    public void setTitle(MTVariable value, String title) {
        // Saving only when the title changed avoids a store write for a no-op rename, and title
        // must be non-null because equals is called on it.
        if (!title.equals(value.getTitle())) {
            value.setTitle(title);
            value.save();
        }
    }
    
    @Override
    public Class getExportType() {
        return MTVariable.class;
    }
    
    @Override
    public MTQuery getQuery(MTQuery baseQuery, List<MTVariable> values) {
        // Collects the IDs of the given variables and narrows the base query's variables()
        // selection to exactly those IDs.
        return baseQuery.variables().select(values.stream().map(MTVariable::getID).collect(Collectors.toList()));
    }
    
    @Override
    public boolean isTranslationEnabled() {
        return true;
    }
    
    @Override
    public TranslationModel<MTVariable, Long> getTranslationModel() {
        // One translation column is created for each language in the store's current language
        // list, and each cell reads the title for that language.
        return new TranslationModel<MTVariable, Long>(this, getStore().getCurrentLanguages()) {
            @Override
            public String getValue(MTVariable entity, MTLanguage language) {
                return entity.getTitle(language);
            }
            @Override
            public boolean isTranslated(MTVariable entity, MTLanguage language) {
                return true; // always translated
            }
            @Override
            public void setValue(MTVariable entity, MTLanguage language, String title) throws Exception {
                // Every translated title is saved immediately, so each cell edit costs one store
                // write.
                entity.setTitle(language, title);
                entity.save();
            }
        };
    }

    @Override
    public Long getResultId(MTVariable result) {
        return result.getID();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(MTVariable result) {
        return new QueryBuilder.RowId() {
            
        };
    }

    @Override
    public Object getResultValue(MTVariable result, String column, MTLanguage language) {
        return Column.valueOfId(column).map(col -> {
            switch (col) {
                case ID:
                    return result.getID();
                case TITLE:
                    return result.getTitle(language);
                case VALUE:
                    return result.getValue();
                case LAST_MODIFIED:
                    // The date is shown as formatted text, but the LAST_MODIFIED comparator uses
                    // compareDate on the raw date, so sorting is chronological rather than
                    // alphabetical.
                    return df.format(result.getLastModified());
            }
            return null;
        }).orElse(null);
    }
    
    @Override
    public List<Object> getExpandedResultValue(MTVariable result, String column, MTLanguage language) {
        return Arrays.asList(getResultValue(result, column, language));
    }

    @Override
    public Icon getResultIcon(MTVariable result, String column) {
        return Column.valueOfId(column).map(col -> {
            switch (col) {
                case TITLE:
                    // Every row shows the same folder image in the title column, and a new
                    // HiDpiIcon is created on each call.
                    return new HiDpiIcon(URLS.createURL("icon:t24/folder.png"));
            }
            return null;
        }).orElse(null);
    }

    @Override
    public Icon getResultColumnIcon(String column) {
        return Column.valueOfId(column).map(col -> {
            switch (col) {
                case ID:
                    return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
                case TITLE:
                    return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
                case VALUE:
                    return new HiDpiIcon(URLS.createURL("icon:t16/folder_open.png"));
                case LAST_MODIFIED:
                    return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
            }
            return null;
        }).orElse(null);
    }

    @Override
    protected String getDefaultSortColumn() {
        return Column.TITLE.getId();
    }

    @Override
    protected Comparator<MTVariable> getComparator(String column) {
        return Column.valueOfId(column).map(col -> {
            switch (col) {
                case ID:
                    return compareLong(MTVariable::getID);
                case TITLE:
                    // Title sorting uses the no-argument getTitle, while the title cell uses
                    // getTitle(language), so rows can sort on text other than what is displayed.
                    return compareString(MTVariable::getTitle);
                case VALUE:
                    return compareString(MTVariable::getValue);
                case LAST_MODIFIED:
                    return compareDate(MTVariable::getLastModified);
            }
            // A null from the switch becomes an empty Optional, so an id that is not resolved or
            // not handled falls back to super.getComparator. That fallback is built eagerly on
            // every call because orElse is used.
            return null;
        }).orElse(super.getComparator(column));
    }
    
    @Override
    public Optional<Transferable> getTransferable(List<MTVariable> values) {
        // The requested flavor is not checked, and the transferable always wraps the same values
        // list in a VariableList.
        return Optional.of(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{VariableList.getFlavor()};
            }
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.match(VariableList.getFlavor());
            }
            @Override
            public Object getTransferData(DataFlavor flavor)throws UnsupportedFlavorException, IOException {
                return new VariableList(values);
            }
        });
    }
}
