/*
 * Builds and runs the delete actions offered for a query's selected results. The two static
 * factories read the query's result type and create the matching nested subclass, applying a few
 * type-specific gates. When invoked, performAction asks for confirmation, shows progress and runs
 * the subclass's doRemove on a SwingWorker. doRemove returns an entry whose key says whether every
 * value was removed and whose value lists the objects that were removed. Back on the Swing thread,
 * done() ends the progress future, reports removed objects to the query support and shows a
 * warning when the key is false.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.plugin.MTDataPresenter;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Remove action.
 *
 */
public abstract class RemoveAction<T> extends AbstractQueryAction<T> {

    /**
     * Returns at most one action, picked by the query's result type. If getResultType yields
     * nothing, or a gate below fails, the list is empty and no remove action is offered. The
     * values list is passed unchecked into the subclass, which reads it as its own element type.
     */
    static public List<RemoveAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values, ProviderHelper providerHelper, Collection<DocumentSource> documentSources) {
        List<RemoveAction> result = new ArrayList<>();
        // The switch has no default branch, so a result type without a case here adds nothing.
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL -> {
                    result.add(new Models(shell, support, values));
                }
                case DOCUMENT_SOURCES -> {
                    result.add(new DocumentSources(shell, support, values, documentSources));
                }
                case SYMBOL -> {
                    result.add(new Symbols(shell, support, values));
                }
                case DOCUMENT -> {
                    result.add(new Documents(shell, support, values));
                }
                case ATTRIBUTE_TYPE -> {
                    // Attribute types are offered here only to a current user holding
                    // MANAGE_FIELDS. The sidebar variant has no such check.
                    if (store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS)) {
                        result.add(new AttributeTypes(shell, support, values));
                    }
                }
                case COLOR_SCHEME -> {
                    result.add(new ColorSchemes(shell, support, values));
                }
                case DOCUMENT_TYPE -> {
                    result.add(new DocumentTypes(shell, support, values));
                }
                case IMAGE -> {
                    result.add(new Images(shell, support, values));
                }
                case LAYER_TYPE -> {
                    result.add(new LayerTypes(shell, support, values));
                }
                case LIST -> {
                    result.add(new Lists(shell, support, values));
                }
                case TIMESTAMP -> {
                    result.add(new Timestamps(shell, support, values));
                }
                case VARIABLE -> {
                    result.add(new Variables(shell, support, values));
                }
                case PUBLISH_PROFILE -> {
                    result.add(new PublishProfiles(shell, support, values));
                }
                case PLUGIN_DATA -> {
                    // Plugin data needs a presenter for the query's provider, and that presenter
                    // must report itself removable. If there is no presenter, or it is not
                    // removable, no action is added.
                    providerHelper.getDataPresenter(support.getQuery().getState().getProvider()).ifPresent(presenter -> {
                        if (presenter.isRemovable()) {
                            result.add(new PluginData(shell, support, values, presenter));
                        }
                    });
                }
            }
        });

        return result;
    }

    /**
     * Same mapping as getCompatible, with two differences: symbols are offered only when the query
     * selects unused items, and attribute types are offered without the privilege check.
     */
    static public List<RemoveAction> getSidebarCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values, ProviderHelper providerHelper, Collection<DocumentSource> documentSources) {
        List<RemoveAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL -> {
                    result.add(new Models(shell, support, values));
                }
                case DOCUMENT_SOURCES -> {
                    result.add(new DocumentSources(shell, support, values, documentSources));
                }
                case SYMBOL -> {
                    // Symbols get a remove action in the sidebar only for unused-item queries.
                    // Their isEnabled also checks that the symbol is not used by a model.
                    if (support.getQuery().getState().isSelectUnused()) {
                        result.add(new Symbols(shell, support, values));
                    }
                }
                case DOCUMENT -> {
                    result.add(new Documents(shell, support, values));
                }
                case ATTRIBUTE_TYPE -> {
                    result.add(new AttributeTypes(shell, support, values));
                }
                case COLOR_SCHEME -> {
                    result.add(new ColorSchemes(shell, support, values));
                }
                case DOCUMENT_TYPE -> {
                    result.add(new DocumentTypes(shell, support, values));
                }
                case IMAGE -> {
                    result.add(new Images(shell, support, values));
                }
                case LAYER_TYPE -> {
                    result.add(new LayerTypes(shell, support, values));
                }
                case LIST -> {
                    result.add(new Lists(shell, support, values));
                }
                case TIMESTAMP -> {
                    result.add(new Timestamps(shell, support, values));
                }
                case VARIABLE -> {
                    result.add(new Variables(shell, support, values));
                }
                case PUBLISH_PROFILE -> {
                    result.add(new PublishProfiles(shell, support, values));
                }
                case PLUGIN_DATA -> {
                    providerHelper.getDataPresenter(support.getQuery().getState().getProvider()).ifPresent(presenter -> {
                        if (presenter.isRemovable()) {
                            result.add(new PluginData(shell, support, values, presenter));
                        }
                    });
                }
            }
        });
        return result;
    }

    /**
     * Private, so only the nested classes below can extend it, and every remove action shares the
     * same delete icon.
     */
    private RemoveAction(Shell shell, String name, MTQueryActionProvider.Support support, List<T> values) {
        super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/delete.png")), support, values);
    }

    /**
     * Contract for subclasses: remove the values, then return an entry. The key is true when all
     * were removed; the value holds the removed objects that are passed to Support.valuesRemoved.
     * An empty list means the support is not notified at all.
     */
    abstract Map.Entry<Boolean, List<Object>> doRemove(List<T> values, MTRemoteChangeHandler errorHandler) throws MTRemoteChangeException;

    /**
     * Text for the confirmation dialog. It receives the number of selected values and is wrapped
     * in centred HTML by performAction.
     */
    abstract String getRemoveMessage(int count);

    /**
     * Default priority. Symbols and Documents raise it to HIGH for unused-item queries, and
     * PluginData always uses HIGH.
     */
    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    /**
     * The checks run in order, so an empty selection shows the no-selection text even though
     * isEnabled is also false then. A non-empty selection that fails isEnabled gets the disabled
     * text.
     */
    @Override
    public Optional<String> getToolTip() {
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
        } else if (!isEnabled()) {
            return Optional.of(Babel.getInstance().getString("RemoveAction.disabledTooltip"));
        } else {
            return Optional.of(Babel.getInstance().getString("RemoveAction.description"));
        }
    }

    /**
     * Runs on the Swing thread. It blocks on a modal confirmation, then hands the removal to a
     * background worker so the UI stays responsive. Any answer other than YES, including closing
     * the dialog, does nothing.
     */
    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The dialog is parented to the window that holds the query's result component, so it is
        // centred over that window.
        Window w = SwingUtilities.getWindowAncestor(getSupport().getResultComponent());
        int result = JOptionPane.showConfirmDialog(w, "<html><center>" + getRemoveMessage(getValues().size()) + "</center></html>",
                Babel.getInstance().getString("RemoveAction.msgTitle"),
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            // This future exists only to drive the shell's progress display. It is completed in
            // done() to dismiss that display.
            final CompletableFuture<Void> f = new CompletableFuture<>();
            getShell().showProgress(f, Babel.getInstance().getString("RemoveAction.removing"));
            // The worker's result is the entry built by doRemove: an all-removed flag paired with
            // the list of removed objects.
            new SwingWorker<Map.Entry<Boolean, List<Object>>, Void>() {
                @Override
                protected Map.Entry<Boolean, List<Object>> doInBackground() throws Exception {
                    // Waits 250 ms on the background thread before removal starts. The progress
                    // display is already showing at this point.
                    Thread.sleep(250);
                    // Removal runs off the Swing thread, so store calls and any errorHandler
                    // callbacks made inside doRemove also happen on the worker thread.
                    return doRemove(getValues(), errorHandler);
                }

                // done() runs on the Swing thread after doInBackground finishes, whether it
                // returned or threw.
                @Override
                protected void done() {
                    try {
                        // The progress future is completed first, so the progress display ends
                        // even when get() below throws.
                        f.complete(null);
                        // get() returns the stored result without blocking because the worker has
                        // finished. An empty removed list skips the notification.
                        if (!get().getValue().isEmpty()) {
                            getSupport().valuesRemoved(get().getValue());
                        }
                        // A false key, meaning at least one value was not removed, produces a
                        // warning dialog over the shell frame. Objects that were removed have
                        // already been reported above.
                        if (!get().getKey()) {
                            JOptionPane.showMessageDialog(getShell().getShellFrame(),
                                    Babel.getInstance().getString("RemoveAction.couldNotRemoveMessage"),
                                    Babel.getInstance().getString("RemoveAction.couldNotRemoveTitle"),
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (ExecutionException | InterruptedException ex) {
                        // If doRemove threw, get() raises ExecutionException. It is rethrown
                        // unchecked on the Swing thread, after progress has ended and with nothing
                        // reported as removed.
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Removes models. Failures are tracked one by one, but it reports no removed objects back to
     * the support.
     */
    private static class Models extends RemoveAction<MTModel> {

        public Models(Shell shell, MTQueryActionProvider.Support support, List<MTModel> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.models"), support, values);
        }

        @Override
        public boolean isEnabled() {
            // Enabled only when the selection is non-empty and the query still yields MODEL
            // results. A missing result type gives false.
            return getResultType(getSupport().getQuery()).map(type -> !getValues().isEmpty() && (type == QueryBuilderFactory.QueryType.MODEL)).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTModel> values, MTRemoteChangeHandler errorHandler) {
            // One-element array so the lambda can change the flag. A plain local would have to be
            // effectively final.
            final boolean[] allRemoved = {true};
            values.stream().forEach(value -> {
                try {
                    // A false return from remove() and a remote-change exception both clear the
                    // flag. Only the exception is forwarded to errorHandler, and the loop goes on
                    // with the next model.
                    if (!value.remove()) {
                        allRemoved[0] = false;
                    }
                } catch (MTRemoteChangeException ex) {
                    allRemoved[0] = false;
                    errorHandler.remoteChangeException(ex);
                }
            });
            // The removed list is empty, so performAction never calls valuesRemoved for models.
            // Only the flag decides whether the warning appears.
            return new AbstractMap.SimpleEntry<>(allRemoved[0], new ArrayList());
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.modelsMessage");
        }
    }

    /**
     * Removes symbols. Priority rises for unused-item queries, and the action is enabled only when
     * some selected symbol is not used by any model.
     */
    private static class Symbols extends RemoveAction<MTSymbol> {

        public Symbols(Shell shell, MTQueryActionProvider.Support support, List<MTSymbol> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.objects"), support, values);
        }

        @Override
        public boolean isEnabled() {
            // anyMatch means one removable symbol is enough to enable the action. doRemove still
            // receives every selected symbol, including ones isRemovable would reject.
            return getResultType(getSupport().getQuery()).map(type -> (type == QueryBuilderFactory.QueryType.SYMBOL) && getValues().stream().anyMatch(this::isRemovable)).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTSymbol> values, MTRemoteChangeHandler errorHandler) {
            // Same pattern as Models: a per-symbol failure clears the flag and forwards any
            // remote-change exception without stopping the loop.
            final boolean[] allRemoved = {true};
            values.stream().forEach(value -> {
                try {
                    if (!value.remove()) {
                        allRemoved[0] = false;
                    }
                } catch (MTRemoteChangeException ex) {
                    allRemoved[0] = false;
                    errorHandler.remoteChangeException(ex);
                }
            });
            return new AbstractMap.SimpleEntry<>(allRemoved[0], new ArrayList());
        }

        @Override
        public MTQueryActionProvider.Priority getPriority() {
            // HIGH when the query selects unused items, otherwise NORMAL.
            return getSupport().getQuery().getState().isSelectUnused() ? MTQueryActionProvider.Priority.HIGH : MTQueryActionProvider.Priority.NORMAL;
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.objectsMessage");
        }

        /**
         * Uses the last query result, if there is one. With no result available, every symbol
         * counts as not removable.
         */
        private boolean isRemovable(MTSymbol symbol) {
            return getSupport().getQueryResult().map(result -> {
                // Removable means the symbol's ID is among the result's symbol IDs and has no
                // MODEL result context. For example, ID 42 listed in the result with no model
                // context passes, while ID 42 with one model context fails.
                return result.getIDs(MTSymbol.class).contains(symbol.getID()) && result.getResultContexts(MTSymbol.class, MTQuery.ResultContext.MODEL, symbol.getID()).isEmpty();
            }).orElse(false);
        }
    }

    /**
     * Removes documents through their header type. Priority rises for unused-item queries.
     */
    private static class Documents extends RemoveAction<MTDocument> {

        public Documents(Shell shell, MTQueryActionProvider.Support support, List<MTDocument> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.documents"), support, values);
        }

        @Override
        public boolean isEnabled() {
            // The emptiness check runs first, so an empty selection is disabled without looking at
            // the query type.
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.DOCUMENT).orElse(false);
        }

        @Override
        public MTQueryActionProvider.Priority getPriority() {
            // Falls back to the base NORMAL priority when the query does not select unused items.
            return getSupport().getQuery().getState().isSelectUnused() ? MTQueryActionProvider.Priority.HIGH : super.getPriority();
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTDocument> values, MTRemoteChangeHandler errorHandler) {
            // Each document is removed through MTDocumentHeader::remove. The entry reports full
            // success with no removed list, so neither the warning nor valuesRemoved follows.
            values.stream().forEach(MTDocumentHeader::remove);
            return new AbstractMap.SimpleEntry<>(true, new ArrayList());
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.documentsMessage");
        }
    }

    /**
     * Removes documents that belong to external document sources, handing each group to the source
     * that owns it.
     */
    private static class DocumentSources extends RemoveAction<Document> {
        /**
         * The document sources passed in by the factory. Only documents whose source ID matches
         * one of these can be removed.
         */
        private final Collection<DocumentSource> sources;

        public DocumentSources(Shell shell, MTQueryActionProvider.Support support, List<Document> values, Collection<DocumentSource> sources) {
            super(shell, Babel.getInstance().getString("RemoveAction.documents"), support, values);
            this.sources = sources;
        }

        @Override
        public boolean isEnabled() {
            // Enabled for a non-empty selection when the query yields DOCUMENT_SOURCES results.
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<Document> values, MTRemoteChangeHandler errorHandler) {
            // Each source removes its own documents, if it offers a remover.
            List<Object> removed = new ArrayList<>();
            for (DocumentSource source : sources) {
                // Documents are grouped by source ID, not by source object identity. Each pass
                // keeps only the documents owned by the current source.
                List<Document> own = values.stream().filter(d -> d.getSource().getID().equals(source.getID())).toList();
                if (!own.isEmpty()) {
                    // A source with no remover for its documents leaves them in place. Whatever
                    // the remover returns is counted as removed.
                    source.getRemover(own).ifPresent(remover -> removed.addAll(remover.remove(own)));
                }
            }
            // Success means every selected document was returned as removed. For example, 3
            // selected, 2 from source A and 1 from a source with no remover, gives 2 removed and a
            // false key, so the warning shows and those 2 are reported.
            return new AbstractMap.SimpleEntry<>(removed.size() == values.size(), removed);
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.documentsMessage");
        }
    }

    /**
     * Removes attribute types. In getCompatible this action exists only for users with
     * MANAGE_FIELDS.
     */
    private static class AttributeTypes extends RemoveAction<MTAttributeType> {

        public AttributeTypes(Shell shell, MTQueryActionProvider.Support support, List<MTAttributeType> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.attributeTypes"), support, values);
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.ATTRIBUTE_TYPE).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTAttributeType> values, MTRemoteChangeHandler errorHandler) {
            // Every attribute type gets remove(); the result always claims success with an empty
            // removed list.
            values.stream().forEach(MTAttributeType::remove);
            return new AbstractMap.SimpleEntry<>(true, new ArrayList());
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.attributeTypesMessage");
        }
    }

    /**
     * Removes color schemes and reports each one back to the support as removed.
     */
    private static class ColorSchemes extends RemoveAction<MTColorScheme> {

        public ColorSchemes(Shell shell, MTQueryActionProvider.Support support, List<MTColorScheme> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.colorSchemes"), support, values);
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.COLOR_SCHEME).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTColorScheme> values, MTRemoteChangeHandler errorHandler) {
            // Each scheme is added to the removed list right after its remove() call returns. The
            // key is always true, so no warning appears.
            List<Object> removed = new ArrayList<>();
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry<>(true, removed);
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.colorSchemesMessage");
        }
    }

    /**
     * Removes document types through their header type.
     */
    private static class DocumentTypes extends RemoveAction<MTDocumentType> {

        public DocumentTypes(Shell shell, MTQueryActionProvider.Support support, List<MTDocumentType> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.documentTypes"), support, values);
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.DOCUMENT_TYPE).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTDocumentType> values, MTRemoteChangeHandler errorHandler) {
            // Uses MTDocumentTypeHeader::remove for each type, then reports success with an empty
            // removed list, so the support gets no valuesRemoved call.
            values.stream().forEach(MTDocumentTypeHeader::remove);
            return new AbstractMap.SimpleEntry<>(true, new ArrayList());
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.documentTypesMessage");
        }
    }

    /**
     * Removes images. Every image whose remove() returns is listed as removed.
     */
    private static class Images extends RemoveAction<MTImage> {

        public Images(Shell shell, MTQueryActionProvider.Support support, List<MTImage> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.images"), support, values);
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.IMAGE).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTImage> values, MTRemoteChangeHandler errorHandler) {
            // Collects each image once its remove() returns, so the support can drop exactly those
            // from the shown result.
            List<Object> removed = new ArrayList<>();
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry<>(true, removed);
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.imagesMessage");
        }
    }

    /**
     * Removes layer types using the same remove-then-collect pattern as images.
     */
    private static class LayerTypes extends RemoveAction<MTLayerType> {

        public LayerTypes(Shell shell, MTQueryActionProvider.Support support, List<MTLayerType> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.layerTypes"), support, values);
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.LAYER_TYPE).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTLayerType> values, MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry<>(true, removed);
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.layerTypesMessage");
        }
    }

    /**
     * Removes lists. The entry reports success with an empty removed list, so the support is not
     * notified.
     */
    private static class Lists extends RemoveAction<MTList> {

        public Lists(Shell shell, MTQueryActionProvider.Support support, List<MTList> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.lists"), support, values);
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.LIST).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTList> values, MTRemoteChangeHandler errorHandler) {
            // Each list is removed through MTList::remove; the return value, if any, is not
            // examined.
            values.stream().forEach(MTList::remove);
            return new AbstractMap.SimpleEntry<>(true, new ArrayList());
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.listsMessage");
        }
    }

    /**
     * Removes timestamps, reporting every one whose remove() returns as removed.
     */
    private static class Timestamps extends RemoveAction<MTTimestamp> {

        public Timestamps(Shell shell, MTQueryActionProvider.Support support, List<MTTimestamp> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.timestamps"), support, values);
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.TIMESTAMP).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTTimestamp> values, MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry<>(true, removed);
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.timestampsMessage");
        }
    }

    /**
     * Removes variables, reporting every one whose remove() returns as removed.
     */
    private static class Variables extends RemoveAction<MTVariable> {

        public Variables(Shell shell, MTQueryActionProvider.Support support, List<MTVariable> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.variables"), support, values);
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.VARIABLE).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTVariable> values, MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            values.stream().forEach(value -> {
                value.remove();
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry<>(true, removed);
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.variablesMessage");
        }
    }

    /**
     * Removes publish profiles. An IOException affects only the profile that raised it.
     */
    private static class PublishProfiles extends RemoveAction<MutablePublishProfile> {

        public PublishProfiles(Shell shell, MTQueryActionProvider.Support support, List<MutablePublishProfile> values) {
            super(shell, Babel.getInstance().getString("RemoveAction.publishProfiles"), support, values);
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.PUBLISH_PROFILE).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MutablePublishProfile> values, MTRemoteChangeHandler errorHandler) {
            // Only profiles whose remove() completed are collected. A profile that threw stays out
            // of the list and still appears in the result.
            List<Object> removed = new ArrayList<>();
            values.stream().forEach(value -> {
                try {
                    value.remove();
                    removed.add(value);
                } catch (IOException ex) {
                    // The failure is logged at WARNING and the loop continues with the next
                    // profile. errorHandler is not used here.
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                }
            });
            // The key is false if any profile failed, so the warning dialog appears for them.
            return new AbstractMap.SimpleEntry<>(removed.size() == values.size(), removed);
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.publishProfilesMessage");
        }
    }

    /**
     * Removes plugin data through the presenter that getCompatible checked for removability.
     */
    private static class PluginData extends RemoveAction<MTPluginData> {
        /**
         * The data presenter for the query's provider. It converts each value into its presentable
         * form and performs the removal.
         */
        private final MTDataPresenter presenter;

        public PluginData(Shell shell, MTQueryActionProvider.Support support, List<MTPluginData> values, MTDataPresenter presenter) {
            super(shell, Babel.getInstance().getString("RemoveAction.pluginData"), support, values);
            this.presenter = presenter;
        }

        @Override
        public boolean isEnabled() {
            return !getValues().isEmpty() && getResultType(getSupport().getQuery()).map(type -> type == QueryBuilderFactory.QueryType.PLUGIN_DATA).orElse(false);
        }

        @Override
        Map.Entry<Boolean, List<Object>> doRemove(List<MTPluginData> values, MTRemoteChangeHandler errorHandler) {
            List<Object> removed = new ArrayList<>();
            values.stream().forEach(value -> {
                // The presenter removes the presentable form of the value, but the raw plugin-data
                // value is what gets reported as removed.
                presenter.remove(presenter.getPresentable(value));
                removed.add(value);
            });
            return new AbstractMap.SimpleEntry<>(true, removed);
        }

        @Override
        String getRemoveMessage(int count) {
            return Babel.getInstance().getString("RemoveAction.pluginDataMessage");
        }

        @Override
        public MTQueryActionProvider.Priority getPriority() {
            // Always HIGH, whatever the query state.
            return MTQueryActionProvider.Priority.HIGH;
        }
    }
}
