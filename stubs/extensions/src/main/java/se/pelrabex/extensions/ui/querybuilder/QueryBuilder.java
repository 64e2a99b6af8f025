// Stand-in for the host application's extension API (se.pelrabex.extensions.ui.querybuilder).
package se.pelrabex.extensions.ui.querybuilder;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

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

    /** Supplies the UUIDs of the selected result rows. */
    void setUUIDSupplier(Supplier<Collection<String>> supplier);

    /** Supplies the selected result rows; hands their string ids on to setUUIDSupplier. */
    default void setRowIdSupplier(Supplier<Collection<RowId>> supplier) {
        setUUIDSupplier(() -> supplier.get().stream()
                .flatMap(row -> row.string().stream())
                .collect(Collectors.toList()));
    }

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    void dispose();
}
