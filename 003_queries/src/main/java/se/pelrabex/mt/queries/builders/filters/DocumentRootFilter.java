/*
 * Narrows document queries to documents under chosen document-root variables, plus a synthetic "no
 * root" entry. The editor loads the roots with loadSortedRoots and presents them in a
 * multiple-selection popup. Each selection goes through setSelectedRoots, which stores it, updates
 * the editor label and fires a change. apply separates the synthetic entry, which has ID -1, from
 * the real roots and passes both to withDocumentRoots. loadFromQuery rebuilds the selection from a
 * query's state.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentRootFilter extends AbstractQueryFilter {
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(List.class, this::loadSortedRoots, this::createEditor);
    /**
     * One instance per filter, standing for documents without a root. It is recognised everywhere
     * by getID() == -1.
     */
    private final MTVariable NO_ROOT_PROXY = createNoRootProxy();
    /**
     * Never null after construction; an empty list means the filter does not restrict the query.
     */
    private List<MTVariable> selectedRoots;

    public DocumentRootFilter(Context context) {
        super(context);
        // The change is not fired here; the call only sets the initial label to "<title>: <all>".
        this.setSelectedRoots(new ArrayList<>(), false);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("DocumentRootFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("DocumentRootFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/folder.png"));
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithDocumentRoots();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // The selection is reset and a change fired before checking the state. A query that has
        // roots therefore fires two changes.
        setSelectedRoots(new ArrayList<>(), true);
        if (query.getState().isWithDocumentRoots()) {
            List<MTVariable> selected = query.getState().getDocumentRoots().stream().sorted((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle())).collect(Collectors.toList());
            if (query.getState().isIncludeNoDocumentRoots()) {
                // The proxy goes to index 0, matching its position in the list that
                // loadSortedRoots gives the editor.
                selected.add(0, NO_ROOT_PROXY);
            }
            setSelectedRoots(selected, true);
        }
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // An empty selection returns the same query object untouched.
        return !selectedRoots.isEmpty() ? this.apply(query, selectedRoots) : query;
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        return getResultType(query).map((type) -> type == QueryBuilderFactory.QueryType.DOCUMENT).orElse(false);
    }

    private void setSelectedRoots(List<MTVariable> roots, boolean fireChange) {
        selectedRoots = roots;
        // Example: roots titled "A" and "B" give "<title>: A, B". The editor is marked active only
        // when something is selected.
        if (roots.isEmpty()) {
            editor.setText(getName() + ": " + Babel.getInstance().getString("Text.all"));
        } else {
            editor.setText(roots.stream().map(MTVariable::getTitle).collect(Collectors.joining(", ", getName() + ": ", "")));
        }
        editor.setActive(!roots.isEmpty());
        if (fireChange) {
            fireChange();
        }

    }

    /**
     * Keyed by getKey, so variables that share a key collapse to the last one returned.
     */
    private Map<String, MTVariable> loadRoots() {
        Map<String, MTVariable> result = new HashMap<>();
        for (MTVariable root : this.getContext().getStore().getCurrentRepository().findVariables("mtDocumentRoot")) {
            result.put(root.getKey(), root);
        }
        return result;
    }

    /**
     * Sorted by title ignoring case, with the proxy prepended after sorting so it always leads the
     * list.
     */
    private List<MTVariable> loadSortedRoots() {
        List<MTVariable> list = loadRoots().values().stream().sorted((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle())).collect(Collectors.toList());
        list.add(0, NO_ROOT_PROXY);
        return list;
    }

    private MTQuery apply(MTQuery query, List<MTVariable> selected) {
        // Example: a selection of [proxy, rootA] gives includeNoRoot true and the roots [rootA].
        // The cast to MTDocumentQuery depends on this filter only applying to DOCUMENT queries.
        boolean includeNoRoot = selected.stream().anyMatch((root) -> root.getID() == -1);
        selected = selected.stream().filter((root) -> root.getID() != -1).collect(Collectors.toList());
        return ((MTDocumentQuery) query).withDocumentRoots(includeNoRoot, selected.toArray(new MTVariable[0]));
    }

    private DefaultFilterEditor.EditorPopup createEditor(List<MTVariable> availableRoots) {
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                return new MultipleSelectionPanel<MTVariable>(availableRoots, selectedRoots) {
                    @Override
                    protected String getName(MTVariable value) {
                        return value.getTitle();
                    }

                    @Override
                    protected Icon getIcon(MTVariable value) {
                        // The proxy gets a distinct icon so the "no root" entry stands apart from
                        // the real roots.
                        if (value.getID() == -1) {
                            return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
                        }
                        return new HiDpiIcon(URLS.createURL("icon:t24/folder.png"));
                    }

                    @Override
                    protected void setSelected(List<MTVariable> selected) {
                        // Every selection change in the popup is applied and fired at once; there
                        // is no separate confirm step.
                        setSelectedRoots(selected, true);
                    }

                };
            }

        };
    }

    /**
     * The proxy answers only getID, getKey, getTitle, hashCode and equals. Any other call,
     * including toString, throws UnsupportedOperationException. equals is true for any MTVariable
     * with ID -1.
     */
    private MTVariable createNoRootProxy() {
        return (MTVariable) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
            MTVariable.class
        }, (Object proxy, Method method, Object[] args) -> {
            if ("getID".equals(method.getName())) {
                return -1L;
            }
            if ("getKey".equals(method.getName())) {
                return "none";
            }
            if ("getTitle".equals(method.getName())) {
                return Babel.getInstance().getString("DocumentRootFilter.none");
            }
            if ("hashCode".equals(method.getName())) {
                // Long.hashCode(-1L) is 0, a fixed value consistent with equals matching on the ID
                // alone.
                return Long.hashCode(-1L);
            }
            if ("equals".equals(method.getName())) {
                // A null argument fails the instanceof test, so equals(null) is false.
                return args[0] instanceof MTVariable && ((MTVariable) args[0]).getID() == -1;
            }
            throw new UnsupportedOperationException(method.getName() + " not supported on proxy.");
        });
    }
}
