// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.querybuilder).
package se.pelrabex.extensions.ui.querybuilder;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.query.MTQuery;

/** A panel for building a query out of filters. */
public interface QueryBuilder {

    /** Identifies a result row for the row based filters; each part is empty unless given. */
    interface RowId {

        default Optional<String> string() {
            return Optional.empty();
        }

        default Optional<Document.DocumentID> documentId() {
            return Optional.empty();
        }
    }

    MTQuery getQuery();

    void setQuery(MTQuery query);

    JComponent getBuilderUI();

    boolean isEditable();

    /** Supplies the selected result rows for the row based filters. */
    void setRowIdSupplier(Supplier<Collection<RowId>> supplier);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    void dispose();
}
