/*
 * Runs a search-and-replace over the titles or names of query results, with one concrete action
 * per result type. getCompatible picks the action for the query's result type. performAction opens
 * a SearchReplaceUI over the filtered values. On accept, onAccept finds on a worker thread which
 * selected values are revision-locked, and may show a revision transition popup that lets the user
 * skip them, create new versions or cancel. The remaining selection goes through ui.save to
 * doMerge, which applies the regex on a second worker, calls the subclass replace for each changed
 * text and then reports the updated result.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Subclasses supply the text, the icon and the write-back for one result type. The revision hooks
 * default to "nothing is locked", so only Models, Symbols and DocumentSources take part in
 * revision handling.
 */
public abstract class SearchReplaceAction<T> extends AbstractQueryAction<T> {

    /**
     * Returns at most one action, chosen by the query's result type. If the result type is absent,
     * or is a type not handled by the switch, the list is empty.
     */
    public static List<SearchReplaceAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support,
                                                          List values, boolean canEditApproved) {

        List<SearchReplaceAction> result = new ArrayList<>();
        // getResultType yields an Optional, so a query without a known result type adds nothing.
        getResultType(support.getQuery()).ifPresent(type -> {

            switch (type) {

                case MODEL -> {

                    result.add(new Models(store, shell, support, values, canEditApproved));
                }

                case ATTRIBUTE_TYPE -> {

                    // An attribute-type action is offered only to users holding the MANAGE_FIELDS
                    // repository privilege; otherwise this case adds nothing.
                    if (store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS))
                        result.add(new AttributeTypes(shell, support, values));
                }

                case SYMBOL -> {

                    result.add(new Symbols(store, shell, support, values, canEditApproved));
                }

                case IMAGE -> {

                    result.add(new Images(shell, support, values));
                }

                case DOCUMENT_SOURCES -> {

                    result.add(new DocumentSources(store, shell, support, values, canEditApproved));
                }

                case DOCUMENT_TYPE -> {

                    result.add(new DocumentTypes(shell, support, values));
                }

                case COLOR_SCHEME -> {

                    result.add(new ColorSchemes(shell, support, values));
                }

                case LAYER_TYPE -> {

                    result.add(new LayerTypes(shell, support, values));
                }

                case LIST -> {

                    result.add(new Lists(shell, support, values));
                }

                case PUBLISH_PROFILE -> {

                    result.add(new PublishProfiles(shell, support, values));
                }

                case TIMESTAMP -> {

                    result.add(new Timestamps(shell, support, values));
                }

                case VARIABLE -> {

                    result.add(new Variables(shell, support, values));
                }
            }
        });
        return result;
    }

    /**
     * getText supplies the string the pattern is matched against, and replace must persist newText
     * for that value. replace may report errors through errorHandler or throw; a throw stops the
     * remaining replacements in doMerge.
     */
    abstract String getText(T value);

    abstract Icon getIcon(T value);

    abstract void replace(T value, String newText, MTRemoteChangeHandler errorHandler);

    /**
     * The default reports no locked values, so onAccept never builds a revision map or popup for
     * such subclasses.
     */
    Set<T> getRevisionLockedValues(List<T> values) {

        return new HashSet<>();
    }

    Set<T> getNewRevisionValues(Set<T> values) {

        return new HashSet<>();
    }

    /**
     * Only called when getRevisionLockedValues returned a non-empty set. An empty Optional skips
     * the popup and keeps the whole selection.
     */
    Optional<Map<MTRevisionOperation, T>> getRevisionOperationMap(Set<T> values) {

        return Optional.empty();
    }

    Optional<UIRevisionTransitionPopup> getRevisionTransitionPopup(Map<MTRevisionOperation, T> revisionOperationMap,
                                                                   Set<T> lockedValues, Window parent) {

        return Optional.empty();
    }

    /**
     * Applied in getValues, so rejected values are neither offered in the UI nor counted by
     * isEnabled.
     */
    boolean filter(T value) {

        return true;
    }

    /**
     * Private, so only the nested subclasses can extend this class. All of them share the
     * localized title and the find_replace icon.
     */
    private SearchReplaceAction(Shell shell, MTQueryActionProvider.Support support, List<T> values) {

        super(shell, Babel.getInstance().getString("SearchReplaceAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/find_replace.png")), support, values);
    }

    @Override
    public Optional<String> getToolTip() {

        // Uses the filtered values. A selection that holds only non-writable items therefore shows
        // the no-results text.
        if (getValues().isEmpty())
            return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noResults"));

        return Optional.of(Babel.getInstance().getString("SearchReplaceAction.description"));
    }

    @Override
    protected List<T> getValues() {

        List<T> values;
        // With nothing selected the action works on every value of the query. Otherwise it works
        // only on the selection. Example: 3 models selected, 1 not writable, gives 2 values.
        if (getSupport().isEmptySelection())
            values = (List) getSupport().getAllValues();
        else
            values = super.getValues();
        return values.stream()
                .filter(this::filter)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isEnabled() {

        return !getValues().isEmpty();
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {

        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {

        // Adapts this action's abstract getText and getIcon to the handler interface that
        // SearchReplaceUI expects.
        var handler = new SearchReplaceUI.SearchReplaceHandler<T>() {

            public String getText(T value) {

                return SearchReplaceAction.this.getText(value);
            }

            public Icon getIcon(T value) {

                return SearchReplaceAction.this.getIcon(value);
            }
        };

        SearchReplaceUI<T> ui = new SearchReplaceUI<>(getValues(), handler);
        // onAccept is passed as the accept callback. The next callback does nothing, and the
        // supplier after it always returns true.
        getSupport().showPopup(ui, Optional.empty(),
                () -> onAccept(ui, invoker, p, errorHandler, handler),
                () -> {
                }, () -> true, invoker, p, true);
    }

    private void onAccept(SearchReplaceUI<T> ui, Component invoker, Point p, MTRemoteChangeHandler errorHandler,
                          SearchReplaceUI.SearchReplaceHandler<T> handler) {

        // removeAll and addAll change this list in place further down, so the list returned by the
        // UI must be mutable.
        final List<T> selectedForReplace = ui.getSelectedForReplace();

        // Busy state is cleared at the start of done(), before any popup is shown.
        getShell().setBusy(true);

        new SwingWorker<Optional<Map<MTRevisionOperation, T>>, Void>() {

            protected Optional<Map<MTRevisionOperation, T>> doInBackground() {

                Set<T> lockedValues = getRevisionLockedValues(selectedForReplace);
                // The revision map is built off the event thread, and only when something is
                // locked. For Models this creates the revision operations.
                return lockedValues.isEmpty() ? Optional.empty() : getRevisionOperationMap(lockedValues);
            }

            protected void done() {

                try {

                    getShell().setBusy(false);

                    // get() rethrows any failure from doInBackground as an ExecutionException,
                    // which is wrapped below.
                    var revisionOperationMap = get();
                    if (revisionOperationMap.isPresent()) {

                        // Computed again on the event thread. DocumentSources returns its cached
                        // set; Models and Symbols recompute it from the selection.
                        final Set<T> lockedValues = getRevisionLockedValues(selectedForReplace);
                        Optional<UIRevisionTransitionPopup> popup = getRevisionTransitionPopup(revisionOperationMap.get(), lockedValues,
                                (Window) ui.getTopLevelAncestor());
                        // If no popup is produced, the choice stays CANCEL and nothing is
                        // replaced.
                        UIRevisionTransitionPopup.Option pickedOption = UIRevisionTransitionPopup.Option.CANCEL;
                        if (popup.isPresent()) {

                            // The user's choice is read as soon as show returns.
                            popup.get().show(invoker, p.x, p.y);
                            pickedOption = popup.get().getUserOption();
                        }

                        // Skipping drops the locked values but still replaces the rest. If every
                        // value was locked, the emptiness check below then saves nothing.
                        if (pickedOption == UIRevisionTransitionPopup.Option.SKIP_APPROVED)
                            selectedForReplace.removeAll(lockedValues);

                        else if (pickedOption == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS) {

                            // Swaps each locked value for its counterpart from
                            // getNewRevisionValues. For Models and Symbols these are the objects
                            // in the new workspace, taken from the popup when it was built.
                            selectedForReplace.removeAll(lockedValues);
                            selectedForReplace.addAll(getNewRevisionValues(lockedValues));
                        }

                        else if (pickedOption == UIRevisionTransitionPopup.Option.CANCEL)
                            return;
                    }

                    // ui.save is given a callback that receives the compiled pattern and the
                    // replacement text.
                    if (!selectedForReplace.isEmpty())
                        ui.save((pattern, replace) -> doMerge(selectedForReplace, handler, pattern, replace, errorHandler));
                }

                catch (ExecutionException | InterruptedException ex) {

                    // Errors are rethrown unchecked on the event thread, after busy has already
                    // been cleared.
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    private void doMerge(List<T> values, SearchReplaceUI.SearchReplaceHandler<T> handler, Pattern pattern, String replace,
                         MTRemoteChangeHandler errorHandler) {

        // The future drives the progress display and is completed in done().
        final CompletableFuture<Void> f = new CompletableFuture<>();
        getShell().showProgress(f, Babel.getInstance().getString("SearchReplaceAction.replacing"));

        new SwingWorker<Void, Void>() {

            protected Void doInBackground() throws Exception {

                // Waits 250 ms on the worker thread before the first replacement starts.
                Thread.sleep(250);

                values.forEach(value -> {

                    String text = handler.getText(value);
                    // Matcher.replaceAll applies the pattern to every match. The replacement is
                    // quoted, so it is inserted as literal text.
                    Matcher m = pattern.matcher(text);
                    String newText = m.replaceAll(Matcher.quoteReplacement(replace));
                    // Only values whose text actually changes are written. Example: pattern "z" on
                    // "Alpha" yields "Alpha", so replace is not called.
                    if (!text.equals(newText)) {

                        replace(value, newText, errorHandler);
                    }
                });
                return null;
            }

            protected void done() {

                try {

                    // The future is completed before get(), so the progress display ends even when
                    // the background work failed.
                    f.complete(null);
                    get();
                    // Tells the query support to refresh, after all replacements have run.
                    getSupport().resultUpdated();
                }

                catch (ExecutionException | InterruptedException ex) {

                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Works on model titles. Only models the user can write are offered, and revision-locked
     * models go through the models transition popup.
     */
    private static class Models extends SearchReplaceAction<MTModel> {

        private Set<MTModel> revisionLockedValues = null;
        private final MTStore store;
        private final boolean canEditApproved;
        /**
         * Set as a side effect of getRevisionTransitionPopup, so getNewRevisionValues must run
         * after the popup has been built to get the popup's new models.
         */
        private UIRevisionTransitionPopup.Models modelsRevisionTransition;

        Models(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values, boolean canEditApproved) {

            super(shell, support, values);
            this.store = store;
            this.canEditApproved = canEditApproved;
        }

        boolean filter(MTModel value) {

            return value.canUserWrite();
        }

        public String getText(MTModel value) {

            return value.getTitle();
        }

        public Icon getIcon(MTModel value) {

            return new HiDpiIcon(URLS.createURL("type-icon:model/16/" + value.getTypeID()));
        }

        /**
         * MTRemoteChangeException is only reported, so the loop in doMerge continues. Any other
         * throwable is reported and rethrown, which ends the loop and surfaces in done() as an
         * ExecutionException.
         */
        void replace(MTModel value, String newText, MTRemoteChangeHandler errorHandler) {

            try {

                value.setTitle(newText);
                value.save();
            }

            catch (MTRemoteChangeException ex) {

                errorHandler.remoteChangeException(ex);
            }

            catch (Throwable t) {

                errorHandler.unknownError(t);
                throw t;
            }
        }

        /**
         * Returns the models in the list whose isRevisionLocked is true. An empty result skips the
         * revision step entirely.
         */
        Set<MTModel> getRevisionLockedValues(List<MTModel> values) {

            return revisionLockedValues != null ? revisionLockedValues :
                    values.stream()
                            .filter(MTDataObject::isRevisionLocked)
                            .collect(Collectors.toSet());
        }

        /**
         * Without a popup, each value is looked up by UUID in the current workspace instead.
         */
        Set<MTModel> getNewRevisionValues(Set<MTModel> values) {

            // if user has been to the popup, it contains references to new models in their new workspace
            if (modelsRevisionTransition != null) {

                return modelsRevisionTransition.getNewModels();
            }

            return values.stream()
                    .map(model -> store.getCurrentWorkspace().findModel(model.getUUID()))
                    .collect(Collectors.toSet());
        }

        /**
         * Calls createRevision once per locked model, on the onAccept worker thread, and keys the
         * map by the resulting operation.
         */
        Optional<Map<MTRevisionOperation, MTModel>> getRevisionOperationMap(Set<MTModel> values) {

            Map<MTRevisionOperation, MTModel> revisionOperationMap = new HashMap<>();
            values.forEach(model -> revisionOperationMap.put(model.createRevision(), model));
            return Optional.of(revisionOperationMap);
        }

        Optional<UIRevisionTransitionPopup> getRevisionTransitionPopup(Map<MTRevisionOperation, MTModel> revisionOperationMap,
                                                                       Set<MTModel> lockedValues, Window parent) {

            // The models transition is stored in the field while the popup is built.
            // canEditApproved is passed through to the popup.
            return Optional.of(new UIRevisionTransitionPopup(parent,
                    modelsRevisionTransition = new UIRevisionTransitionPopup.Models(revisionOperationMap, getShell(), store, false),
                    canEditApproved, true, false));
        }
    }

    /**
     * Edits attribute-type titles. getCompatible offers this only to users with MANAGE_FIELDS.
     */
    private static class AttributeTypes extends SearchReplaceAction<MTAttributeType> {

        AttributeTypes(Shell shell, MTQueryActionProvider.Support support, List<MTAttributeType> values) {

            super(shell, support, values);
        }

        public String getText(MTAttributeType value) {

            return value.getTitle();
        }

        public Icon getIcon(MTAttributeType value) {

            return new HiDpiIcon(value.getIconURL());
        }

        /**
         * No catch, so any exception from save ends the remaining replacements.
         */
        void replace(MTAttributeType value, String newText, MTRemoteChangeHandler errorHandler) {

            value.setTitle(newText);
            value.save();
        }
    }

    /**
     * Same flow as Models, but for symbol titles, with write access checked against the current
     * user.
     */
    private static class Symbols extends SearchReplaceAction<MTSymbol> {

        private Set<MTSymbol> revisionLockedValues = null;
        private final MTStore store;
        private final boolean canEditApproved;
        private UIRevisionTransitionPopup.Symbols symbolsRevisionTransition;

        Symbols(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSymbol> values, boolean canEditApproved) {

            super(shell, support, values);
            this.store = store;
            this.canEditApproved = canEditApproved;
        }

        boolean filter(MTSymbol value) {

            return value.canUserWrite(store.getCurrentUser());
        }

        public String getText(MTSymbol value) {

            return value.getTitle();
        }

        public Icon getIcon(MTSymbol value) {

            // The icon URL is built from the symbol's variant ID.
            return new HiDpiIcon(URLS.createURL("type-icon:symbol/16/" + value.getVariant().getID()));
        }

        /**
         * Error handling matches Models.replace: remote-change errors are reported and the loop
         * continues, while other throwables are reported and rethrown.
         */
        void replace(MTSymbol value, String newText, MTRemoteChangeHandler errorHandler) {

            try {

                value.setTitle(newText);
                value.save();
            }

            catch (MTRemoteChangeException ex) {

                errorHandler.remoteChangeException(ex);
            }

            catch (Throwable t) {

                errorHandler.unknownError(t);
                throw t;
            }
        }

        Set<MTSymbol> getRevisionLockedValues(List<MTSymbol> values) {

            return revisionLockedValues != null ? revisionLockedValues :
                    values.stream()
                            .filter(MTDataObject::isRevisionLocked)
                            .collect(Collectors.toSet());
        }

        /**
         * The revision map is built by the shared helper in DefaultQueryActions.
         */
        Optional<Map<MTRevisionOperation, MTSymbol>> getRevisionOperationMap(Set<MTSymbol> values) {

            return DefaultQueryActions.getRevisionOperationMap(values);
        }

        Optional<UIRevisionTransitionPopup> getRevisionTransitionPopup(Map<MTRevisionOperation, MTSymbol> revisionOperationMap,
                                                                       Set<MTSymbol> lockedValues, Window parent) {

            // Unlike the models popup, this one also receives the locked symbols. The transition
            // object is kept for getNewRevisionValues.
            return Optional.of(new UIRevisionTransitionPopup(parent,
                    symbolsRevisionTransition = new UIRevisionTransitionPopup.Symbols(revisionOperationMap, lockedValues, getShell(), store, false),
                    canEditApproved, true, false));
        }

        /**
         * Without a popup, each symbol is looked up by UUID in the current workspace.
         */
        Set<MTSymbol> getNewRevisionValues(Set<MTSymbol> values) {

            // if user has been to the popup, it contains references to new symbols in their new workspace
            if (symbolsRevisionTransition != null) {

                return symbolsRevisionTransition.getNewSymbols();
            }

            return values.stream()
                    .map(symbol -> store.getCurrentWorkspace().findSymbol(symbol.getUUID()))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Edits image names rather than titles. All images share one icon.
     */
    private static class Images extends SearchReplaceAction<MTImage> {

        Images(Shell shell, MTQueryActionProvider.Support support, List<MTImage> values) {

            super(shell, support, values);
        }

        public String getText(MTImage value) {

            return value.getName();
        }

        public Icon getIcon(MTImage value) {

            return new HiDpiIcon(URLS.createURL("icon:t16/photo_landscape.png"));
        }

        void replace(MTImage value, String newText, MTRemoteChangeHandler errorHandler) {

            value.setName(newText);
            value.save();
        }
    }

    /**
     * Edits document titles through the document source's saver. A document counts as locked when
     * any model or symbol linked to it is revision-locked.
     */
    private static class DocumentSources extends SearchReplaceAction<Document> {

        /**
         * Filled on the first call to getRevisionLockedValues and returned unchanged afterwards,
         * so both calls in onAccept see the same set.
         */
        private Set<Document> revisionLockedValues = null;
        private final MTStore store;
        private final boolean canEditApproved;

        DocumentSources(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<Document> values,
                        boolean canEditApproved) {

            super(shell, support, values);
            this.store = store;
            this.canEditApproved = canEditApproved;
        }

        /**
         * Needs a metadata type with a saver, the TITLE column and a TextValue data type. The
         * first such type found decides editability, and with none the document is excluded.
         */
        boolean filter(Document value) {

            return value.getSource()
                    .getMetaDataTypes()
                    .stream()
                    .filter(t -> t.getDocumentSource().getSaver().isPresent())
                    .filter(t -> t.getColumnType() == MetaDataType.ColumnType.TITLE)
                    .filter(t -> t.getDataType() == MetaData.TextValue.class)
                    .findAny()
                    .map(t -> t.isEditable(value))
                    .orElse(false);
        }

        public String getText(Document value) {

            return value.getTitle();
        }

        public Icon getIcon(Document value) {

            return new HiDpiIcon(value.getIcon());
        }

        /**
         * Rechecks the title before writing, even though doMerge already compared the texts.
         */
        void replace(Document value, String newText, MTRemoteChangeHandler errorHandler) {

            if (!newText.equals(value.getTitle())) {

                // Assumes the document carries TITLE metadata. If it does not, get() throws
                // NoSuchElementException.
                MetaData titleData = value.getMetaData(MetaDataType.ColumnType.TITLE).get();
                // setMetaData returns a Document that is reassigned here, and the saver and
                // support receive that document.
                value = value.setMetaData(titleData.setData(newText));
                value.getSource().getSaver().get().save(Arrays.asList(value));

                // Pushes the saved document to the query support so the shown result reflects the
                // new title.
                getSupport().valuesUpdated(Arrays.asList(value));
            }
        }

        /**
         * Non-MT documents are never treated as locked.
         */
        Set<Document> getRevisionLockedValues(List<Document> values) {

            if (revisionLockedValues != null) return revisionLockedValues;
            Set<Document> lockedDocuments = new HashSet<>();
            for (Document document : values) {

                Optional<MTDocument> mtDocument = MTDocument.cast(document);
                if (mtDocument.isPresent() &&
                        // is any of the models locked?
                        (mtDocument.get()
                                .findModels().stream()
                                .anyMatch(MTDataObject::isRevisionLocked) ||
                                // is any of the symbols locked?
                                mtDocument.get()
                                        .findSymbols().stream()
                                        .anyMatch(MTDataObject::isRevisionLocked))) {

                    lockedDocuments.add(document);
                }
            }

            revisionLockedValues = lockedDocuments;
            return revisionLockedValues;
        }

        /**
         * Returns the same documents, so CREATE_NEW_VERSIONS removes the locked documents and adds
         * them back. The selection stays as before, and only the revisions change.
         */
        Set<Document> getNewRevisionValues(Set<Document> values) {

            return values;
        }

        /**
         * Gathers the locked models reached from each document and creates one revision per
         * distinct model.
         */
        Optional<Map<MTRevisionOperation, Document>> getRevisionOperationMap(Set<Document> values) {

            Map<MTRevisionOperation, Document> revisionOperationMap = new HashMap<>();
            // Keyed by model, so a model shared by two documents is revised once and maps to
            // whichever document came last. Example: documents A and B both link locked model M,
            // giving one operation, for B if B is processed after A.
            Map<MTModel, Document> lockedModelsMap = new HashMap<>();
            for (Document document : values) {

                // models that are related to the document can be found either in the M-1 relation
                // from models, or from the M-N relation from symbols.
                Set<MTModel> lockedModels = new HashSet<>();
                Optional<MTDocument> mtDocument = MTDocument.cast(document);
                if (mtDocument.isPresent()) {

                    lockedModels.addAll(mtDocument.get()
                            .findModels().stream()
                            .filter(MTDataObject::isRevisionLocked)
                            .collect(Collectors.toSet()));

                    // Adds models that the document's symbols participate in, expanding each
                    // header before the lock test.
                    lockedModels.addAll(mtDocument.get()
                            .findSymbols().stream()
                            .flatMap(symbol -> symbol.findParticipatesInModels().keySet().stream()
                                    .map(MTModelHeader::expand))
                            .filter(MTDataObject::isRevisionLocked)
                            .collect(Collectors.toSet()));
                }

                lockedModels.forEach(model -> lockedModelsMap.put(model, document));
            }

            if (!lockedModelsMap.isEmpty()) {

                lockedModelsMap.forEach((model, document) ->
                        revisionOperationMap.put(model.createRevision(), document));
            }

            // Always present, even when empty. That happens when only symbols were locked and no
            // related model is locked, and the popup is then still shown.
            return Optional.of(revisionOperationMap);
        }

        Optional<UIRevisionTransitionPopup> getRevisionTransitionPopup(Map<MTRevisionOperation, Document> revisionOperationMap,
                                                                       Set<Document> lockedValues, Window parent) {

            // The Documents transition is not stored, since getNewRevisionValues returns the input
            // documents unchanged.
            return Optional.of(new UIRevisionTransitionPopup(parent,
                    new UIRevisionTransitionPopup.Documents(revisionOperationMap, getShell(), store, false), canEditApproved,
                    true, false));
        }
    }

    /**
     * Edits document-type titles; every value shares the tag icon.
     */
    private static class DocumentTypes extends SearchReplaceAction<MTDocumentType> {

        DocumentTypes(Shell shell, MTQueryActionProvider.Support support, List<MTDocumentType> values) {

            super(shell, support, values);
        }

        public String getText(MTDocumentType value) {

            return value.getTitle();
        }

        public Icon getIcon(MTDocumentType value) {

            return new HiDpiIcon(URLS.createURL("icon:t16/tag.png"));
        }

        /**
         * No catch, so a failing save ends the remaining replacements.
         */
        void replace(MTDocumentType value, String newText, MTRemoteChangeHandler errorHandler) {

            value.setTitle(newText);
            value.save();
        }
    }

    /**
     * Edits color-scheme titles, with one fixed palette icon.
     */
    private static class ColorSchemes extends SearchReplaceAction<MTColorScheme> {

        ColorSchemes(Shell shell, MTQueryActionProvider.Support support, List<MTColorScheme> values) {

            super(shell, support, values);
        }

        public String getText(MTColorScheme value) {

            return value.getTitle();
        }

        public Icon getIcon(MTColorScheme value) {

            return new HiDpiIcon(URLS.createURL("icon:t16/painters_palette.png"));
        }

        void replace(MTColorScheme value, String newText, MTRemoteChangeHandler errorHandler) {

            value.setTitle(newText);
            value.save();
        }
    }

    /**
     * Edits layer-type titles; each icon comes from the layer type's own icon URL.
     */
    private static class LayerTypes extends SearchReplaceAction<MTLayerType> {

        LayerTypes(Shell shell, MTQueryActionProvider.Support support, List<MTLayerType> values) {

            super(shell, support, values);
        }

        public String getText(MTLayerType value) {

            return value.getTitle();
        }

        public Icon getIcon(MTLayerType value) {

            return new HiDpiIcon(value.getIconURL());
        }

        void replace(MTLayerType value, String newText, MTRemoteChangeHandler errorHandler) {

            value.setTitle(newText);
            value.save();
        }
    }

    /**
     * Edits list titles, with one fixed list icon.
     */
    private static class Lists extends SearchReplaceAction<MTList> {

        Lists(Shell shell, MTQueryActionProvider.Support support, List<MTList> values) {

            super(shell, support, values);
        }

        public String getText(MTList value) {

            return value.getTitle();
        }

        public Icon getIcon(MTList value) {

            return new HiDpiIcon(URLS.createURL("icon:t16/list.png"));
        }

        void replace(MTList value, String newText, MTRemoteChangeHandler errorHandler) {

            value.setTitle(newText);
            value.save();
        }
    }

    /**
     * Edits publish-profile titles.
     */
    private static class PublishProfiles extends SearchReplaceAction<MutablePublishProfile> {

        PublishProfiles(Shell shell, MTQueryActionProvider.Support support, List<MutablePublishProfile> values) {

            super(shell, support, values);
        }

        public String getText(MutablePublishProfile value) {

            return value.getTitle();
        }

        public Icon getIcon(MutablePublishProfile value) {

            return new HiDpiIcon(URLS.createURL("icon:t16/newspaper.png"));
        }

        /**
         * An IOException from save is wrapped unchecked. It ends the loop in doMerge and reaches
         * done() through get().
         */
        void replace(MutablePublishProfile value, String newText, MTRemoteChangeHandler errorHandler) {

            try {

                value.setTitle(newText);
                value.save();
            }

            catch (IOException ex) {

                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Edits timestamp titles, with one fixed clock icon.
     */
    private static class Timestamps extends SearchReplaceAction<MTTimestamp> {

        Timestamps(Shell shell, MTQueryActionProvider.Support support, List<MTTimestamp> values) {

            super(shell, support, values);
        }

        public String getText(MTTimestamp value) {

            return value.getTitle();
        }

        public Icon getIcon(MTTimestamp value) {

            return new HiDpiIcon(URLS.createURL("icon:t16/clock.png"));
        }

        void replace(MTTimestamp value, String newText, MTRemoteChangeHandler errorHandler) {

            value.setTitle(newText);
            value.save();
        }
    }

    /**
     * Edits variable titles, with one fixed page-number icon.
     */
    private static class Variables extends SearchReplaceAction<MTVariable> {

        Variables(Shell shell, MTQueryActionProvider.Support support, List<MTVariable> values) {

            super(shell, support, values);
        }

        public String getText(MTVariable value) {

            return value.getTitle();
        }

        public Icon getIcon(MTVariable value) {

            return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
        }

        void replace(MTVariable value, String newText, MTRemoteChangeHandler errorHandler) {

            value.setTitle(newText);
            value.save();
        }
    }
}
