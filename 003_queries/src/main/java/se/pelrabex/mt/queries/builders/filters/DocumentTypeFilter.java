/*
 * Narrows a document query to chosen document types, with an extra entry for documents that have
 * no type. The editor popup offers the repository's types sorted by title, with a placeholder
 * header of ID -1 first. Every pick goes through setSelectedTypes, which rebuilds the editor label
 * and active flag and fires a change. apply turns the placeholder into the include-no-type flag of
 * withTypes and passes the real types, and loadFromQuery rebuilds the selection from a query's
 * state the other way round. An empty selection means all types and leaves the query unchanged.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A filter applied if view is a document query. Can filter documents with no
 * type together with types.
 *
 */
public class DocumentTypeFilter extends AbstractQueryFilter {

    /**
     * Field initialisers run before the constructor body, so the editor exists when the
     * constructor's setSelectedTypes writes its label. The list from loadSortedTypes is what
     * createEditor receives as the popup's choices.
     */
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(
            List.class, () -> loadSortedTypes(),
            list -> createEditor(list));

    /**
     * One shared placeholder instance, so the lists built by loadSortedTypes and loadFromQuery
     * hold the same object for the untyped entry.
     */
    private final MTDocumentTypeHeader noTypeProxy = createNoTypeProxy();
    /**
     * Current selection, rebuilt by setSelectedTypes without null entries; it may include the
     * placeholder.
     */
    private List<MTDocumentTypeHeader> selectedTypes;

    public DocumentTypeFilter(Context context) {
        super(context);
        // Starts with nothing selected, so the label reads all types, and no change is fired.
        setSelectedTypes(new ArrayList<>(), false);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance()
                .getString("DocumentTypeFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("DocumentTypeFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/tag.png"));
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    /**
     * A query with no result type is not applicable, since the empty Optional maps to false.
     */
    @Override
    public boolean isApplicable(MTQuery query) {
        return getResultType(query)
                .map(type -> type == QueryBuilderFactory.QueryType.DOCUMENT)
                .orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        // Reads only the query's document-type flag; the result type is not checked here.
        return query.getState().isWithDocumentTypes();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Clearing first, with a change event, means a query without document types leaves the
        // filter at all types; when types are present a second event follows.
        setSelectedTypes(new ArrayList<>(), true);
        getResultType(query).ifPresent(queryType -> {
            if (queryType == QueryBuilderFactory.QueryType.DOCUMENT
                    && query.getState().isWithDocumentTypes()) {
                // Example: stored types beta and Alpha, with untyped documents included, give
                // [placeholder, Alpha, beta], since the sort ignores case and the placeholder is
                // inserted at index 0 afterwards.
                List<MTDocumentTypeHeader> selected = query
                        .getState()
                        .getDocumentTypes()
                        .stream()
                        .sorted((a, b) -> a.getTitle().compareToIgnoreCase(
                                b.getTitle()))
                        .collect(Collectors.toList());
                if (query.getState().isIncludeNoDocumentTypes()) {
                    selected.add(0, noTypeProxy);
                }
                setSelectedTypes(selected, true);
            }
        });
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // Nothing selected means no type restriction, so the query is returned as is.
        if (selectedTypes.isEmpty()) {
            return query;
        }
        // The placeholder is found by ID -1, not by identity. Example: selection [placeholder,
        // Alpha] becomes withTypes(true, [Alpha]).
        boolean includeNoType = selectedTypes.stream()
                .anyMatch(type -> type.getID() == -1);
        List<MTDocumentTypeHeader> selected = selectedTypes.stream()
                .filter(type -> type.getID() != -1)
                .collect(Collectors.toList());
        // The cast relies on isApplicable having limited this filter to document queries.
        return ((MTDocumentQuery) query).withTypes(
                includeNoType, selected.toArray(new MTDocumentTypeHeader[0]));
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private void setSelectedTypes(List<MTDocumentTypeHeader> types,
            boolean fireChange) {
        // Keeps a new list without nulls instead of the caller's list.
        selectedTypes = types.stream()
                .filter(item -> item != null)
                .collect(Collectors.toList());
        String type = Babel.getInstance()
                .getString("DocumentTypeFilter.documentType");
        // Label example: with Alpha and beta selected it reads the localised document-type word, a
        // colon, then "Alpha, beta"; with none selected it ends in the localised word for all.
        if (types.isEmpty()) {
            editor.setText(type + ": " + Babel.getInstance()
                    .getString("Text.all"));
        } else {
            editor.setText(selectedTypes.stream()
                    .filter(item -> item != null)
                    .map(MTNamedObject::getTitle)
                    .collect(Collectors.joining(", ", type + ": ", "")));
        }
        // The editor is marked active only while some type is selected.
        editor.setActive(!types.isEmpty());

        if (fireChange) {
            fireChange();
        }
    }

    private Map<String, MTDocumentTypeHeader> loadTypes() {
        Map<String, MTDocumentTypeHeader> result = new HashMap<>();
        for (MTDocumentTypeHeader type : getContext().getStore()
                .getCurrentRepository().findDocumentTypeHeaders()) {
            // Keyed by UUID, so headers sharing a UUID collapse to the last one returned.
            result.put(type.getUUID(), type);
        }
        return result;
    }

    private List<MTDocumentTypeHeader> loadSortedTypes() {
        List<MTDocumentTypeHeader> list = loadTypes().values()
                .stream()
                .sorted((a, b) -> a.getTitle()
                .compareToIgnoreCase(b.getTitle()))
                .collect(Collectors.toList());
        // Added after sorting, so the untyped entry is always first whatever its localised title.
        list.add(0, noTypeProxy);
        return list;
    }

    /**
     * Each popup panel starts from the preloaded choices and the current selection. Its
     * setSelected feeds back into setSelectedTypes, so the label and change event follow every
     * edit.
     */
    private DefaultFilterEditor.EditorPopup createEditor(List<MTDocumentTypeHeader> availableTypes) {
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                return new MultipleSelectionPanel<MTDocumentTypeHeader>(
                        availableTypes,
                        selectedTypes) {
                    @Override
                    protected String getName(MTDocumentTypeHeader value) {
                        return value.getTitle();
                    }

                    @Override
                    protected Icon getIcon(MTDocumentTypeHeader value) {
                        // The placeholder is told apart by ID -1 and gets its own icon.
                        if (value.getID() == -1) {
                            return new HiDpiIcon(URLS.createURL(
                                    "icon:t24/navigate_minus.png"));
                        } else {
                            return new HiDpiIcon(URLS.createURL(
                                    "icon:t24/tag.png"));
                        }
                    }

                    @Override
                    protected void setSelected(List<MTDocumentTypeHeader> selected) {
                        setSelectedTypes(selected, true);
                    }
                };
            }
        };
    }

    /**
     * Creates a placeholder header with ID -1 that stands for documents
     * without a type.
     */
    private MTDocumentTypeHeader createNoTypeProxy() {
        // The proxy answers only getID, getUUID, getTitle, hashCode and equals. Every other call,
        // including toString, throws UnsupportedOperationException. Do not print it.
        return (MTDocumentTypeHeader) Proxy.newProxyInstance(getClass().
                getClassLoader(),
                new Class[]{MTDocumentTypeHeader.class},
                (proxy, method, args) -> {
                    // The handler dispatches on the method name only and ignores parameter types.
                    if ("getID".equals(method.getName())) {
                        // A boxed long of -1, matching the ID test used in apply and in the panel
                        // icon.
                        return -1l;
                    } else if ("getUUID".equals(method.getName())) {
                        return "none";
                    } else if ("getTitle".equals(method.getName())) {
                        return Babel.getInstance()
                                .getString(
                                        "DocumentTypeFilter.none");
                    } else if ("hashCode".equals(method.getName())) {
                        // Hash of the placeholder's ID, consistent with the equals rule below.
                        return Long.hashCode(-1L);
                    } else if ("equals".equals(method.getName())) {
                        // Equal to any header whose ID is -1, so a distinct header object with
                        // that ID also matches the placeholder.
                        return args[0] instanceof MTDocumentTypeHeader
                                && ((MTDocumentTypeHeader) args[0]).getID() == -1;
                    }
                    throw new UnsupportedOperationException(method.getName()
                            + " not supported on proxy.");
                });
    }
}
