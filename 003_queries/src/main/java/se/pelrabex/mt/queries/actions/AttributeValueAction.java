/*
 * Offers one edit action per editable attribute type for a query whose results are models or
 * symbols, and runs the edit through three Swing workers in turn. getCompatible builds a Models or
 * a Symbols action for each attribute type whose editor is editable, keeping only the values of
 * the matching kind. performAction first finds revision-locked values off the event thread and
 * lets the user skip them, replace them with new revisions, or cancel. The second worker prepares
 * the attribute editor and shows it in a popup. On OK, setValue writes the edited string to each
 * connected entity in the background and reports the updated ones to the support object.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * T is the entity kind being edited. The subclasses fill in the abstract hooks that read, write
 * and revision-check one kind of entity.
 */
public abstract class AttributeValueAction<T>  extends AbstractQueryAction<T> {

    private final AttributeHelper attributeHelper;
    private final MTAttributeType attributeType;

    /**
     * Returns an empty list when the helper is null, or when the query's result type is absent or
     * is neither MODEL nor SYMBOL. Otherwise the list gets at most one action per attribute type.
     * For example, with three types where one editor is not editable, the list holds at most two
     * actions.
     */
    public static List<AttributeValueAction<?>> getCompatible(MTStore store, 
            Shell shell, MTQueryActionProvider.Support support, 
            AttributeHelper attributeHelper, List<?> values, boolean canEditApproved) {
        List<AttributeValueAction<?>> result = new ArrayList<>();
        
        if (attributeHelper == null) {
            return result;
        }
        getResultType(support.getQuery()).ifPresent(queryType -> {

            boolean models = (queryType == QueryBuilderFactory.QueryType.MODEL);
            boolean symbols = (queryType == QueryBuilderFactory.QueryType.SYMBOL);

            if (models || symbols) {
                attributeHelper.getAttributeTypes().forEach(attrType -> {
                    
                    attributeHelper.getEditor(attrType).ifPresent(editor -> {
                        // A return inside this lambda skips only the current attribute type, so
                        // the loop moves on to the next one.
                        if (!editor.isEditable()) {
                            return;
                        }
                        // For a model query the attribute type must be connected to models. For a
                        // symbol query it must have at least one connected symbol type.
                        if (models && 
                                attrType.isConnectedToModels()) {

                            // Values of the wrong kind are dropped by the instanceof filter, so a
                            // mixed list yields only the models here.
                            List<MTModel> modelValues = values.stream().
                                    filter(elem -> elem instanceof MTModel).
                                    map(elem -> (MTModel)elem).
                                    collect(Collectors.toList());

                            result.add(new Models(store, shell, support, attributeHelper, 
                                    attrType, modelValues, canEditApproved));
                        }
                        else if (symbols && !attrType.getConnectedSymbolTypes().isEmpty()) {

                            List<MTSymbol> symbolValues = values.stream().
                                    filter(elem -> elem instanceof MTSymbol).
                                    map(elem -> (MTSymbol)elem).
                                    collect(Collectors.toList());

                            result.add(new Symbols(store, shell, support, attributeHelper, 
                                    attrType, symbolValues, canEditApproved));
                        }
                    });
                });
            }
        });
        return result;
    }

    /**
     * Reads the attribute's current string on one entity. It is used only to pre-fill the editor
     * when exactly one entity is edited.
     */
    abstract String getValue(T entity);
    /**
     * Writes and persists the value. A remote-change failure is thrown so that setValue can pass
     * it to the error handler.
     */
    abstract void updateValue(T entity, String value) throws MTRemoteChangeException;
    abstract boolean isFieldConnected(T entity);    
    /**
     * Returns the subset of the given values that is revision-locked. performAction calls it
     * twice: once in the background and again on the event thread.
     */
    abstract Set<T> getRevisionLockedValues(List<T> values);
    /**
     * Maps each revision operation to the locked entity it belongs to. An empty Optional means no
     * dialog is shown.
     */
    abstract Optional<Map<MTRevisionOperation, T>> getRevisionOperationMap(Set<T> values);
    abstract Optional<UIRevisionTransitionPopup> getRevisionTransitionPopup(
            Map<MTRevisionOperation, T> operationMap,
            Set<T> lockedValues);
    /**
     * Returns the entities that replace locked ones after the user chooses to create new versions.
     */
    abstract Set<T> getNewRevisionValues(Set<T> values);

    public MTAttributeType getAttributeType() {
        return attributeType;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public Optional<String> getToolTip() {
        // With nothing selected, the tooltip explains that instead of describing the attribute.
        if (getValues().isEmpty()) {
            return Optional.of(Babel.getInstance().
                getString("AbstractQueryAction.noSelection"));
        }
        return Optional.of(getDescription(attributeType));
    }

    @Override
    public boolean isEnabled() {
        // True when at least one selected value is connected to this attribute type. An empty
        // selection gives false.
        return getValues().
                stream().anyMatch(this::isFieldConnected);
    }

    @Override
    public Icon getIcon() {
        // Turns the 16-pixel icon reference into its 24-pixel form. Only the first matching
        // pattern is rewritten, and replace changes every occurrence. For example,
        // "icon:symbol/16/a.png" becomes "icon:symbol/24/a.png".
        String url = attributeType.getIconURL().toString();
        if (url.contains("o16")) {
            url = url.replace("o16", "o24");
        }
        else if (url.contains("icon:symbol/16/")) {
            url = url.replace("icon:symbol/16/", "icon:symbol/24/");
        }
        return new HiDpiIcon(URLS.createURL(url));
    }


    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The removeAll and addAll calls in done change this same list before it is passed on for
        // editing.
        List<T> selectedForEdit = getValues();
        // The busy state is cleared at the start of done, whatever the outcome.
        getShell().setBusy(true);
        new SwingWorker<Optional<Map<MTRevisionOperation, T>>, Void>() {
            @Override
            protected Optional<Map<MTRevisionOperation, T>> doInBackground() {
                // Returning empty when nothing is locked lets done skip the revision dialog and go
                // straight to editing.
                Set<T> lockedValues = getRevisionLockedValues(selectedForEdit);

                // get map of revision operations for the locked values
                return lockedValues.isEmpty() ? Optional.empty() :
                        getRevisionOperationMap(lockedValues);
            }

            @Override
            protected void done() {
                getShell().setBusy(false);
                try {
                    Optional<Map<MTRevisionOperation, T>> revisionOperationMap = get();
                    if (revisionOperationMap.isPresent()) {

                        // get set containing those values that are revision locked
                        Set<T> lockedValues = getRevisionLockedValues(selectedForEdit);

                        // some objects are revision locked, ask the user how to proceed
                        Optional<UIRevisionTransitionPopup> popup = getRevisionTransitionPopup(
                                revisionOperationMap.get(),
                                lockedValues);

                        // ui dlg if canceled for some reason, abort, otherwise remove locked objects and
                        // (optionally) replace with their revisions
                        UIRevisionTransitionPopup.Option pickedOption =
                                UIRevisionTransitionPopup.Option.CANCEL;
                        if (popup.isPresent()) {
                            popup.get().show(invoker, p.x, p.y);
                            pickedOption = popup.get().getUserOption();
                        }
                        // The locked entities are dropped and the rest are edited. For example, 5
                        // selected with 2 locked leaves 3 to edit.
                        if (pickedOption == UIRevisionTransitionPopup.Option.SKIP_APPROVED) {
                            selectedForEdit.removeAll(lockedValues);
                        }
                        else if (pickedOption == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS) {
                            // The locked entities are swapped for the new revision entities. Any
                            // option other than the three handled here keeps the list unchanged.
                            selectedForEdit.removeAll(lockedValues);
                            selectedForEdit.addAll(getNewRevisionValues(lockedValues));
                        }
                        else if (pickedOption == UIRevisionTransitionPopup.Option.CANCEL) {
                            return;
                        }
                    }
                    // anything left to edit?
                    if (!selectedForEdit.isEmpty()) {
                        getAttributeEditorWorker(invoker, p, errorHandler, selectedForEdit).execute();
                    }
                }
                catch (ExecutionException | InterruptedException ex) {
                    // Failures from the background step surface as an unchecked exception on the
                    // event thread.
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Builds, but does not start, the worker that prepares the editor. The caller must call
     * execute.
     */
    private SwingWorker<Map.Entry<AttributeEditor, PreparedAttribute>, Void> getAttributeEditorWorker(Component invoker, Point p,
            MTRemoteChangeHandler errorHandler, List<T> valuesToEdit) {
        return new SwingWorker<Map.Entry<AttributeEditor, PreparedAttribute>, Void>() {
            @Override
            protected Map.Entry<AttributeEditor, PreparedAttribute> doInBackground() {
                // The editor starts from the current value only when exactly one entity is edited.
                // With several entities it starts from an empty string, so no single entity's
                // value is shown as shared.
                String toPrepare = "";
                if (valuesToEdit.size() == 1) {
                    T t = valuesToEdit.get(0);
                    toPrepare = getValue(t);
                }
                AttributeEditor editor = attributeHelper.getEditor(attributeType).orElse(null);
                AttributeDataType dataType = attributeHelper.getDataType(attributeType).orElse(null);
                // If the helper has no editor or no data type for this attribute, null is returned
                // and done shows nothing.
                if (editor == null || dataType == null) {
                    return null;
                }

                PreparedAttribute prepared = editor.prepare(toPrepare, 
                        attributeType.getRefinement(), dataType, null);
                
                return new AbstractMap.SimpleEntry<>(editor, prepared);
            }

            @Override
            protected void done() {
                try {
                    Map.Entry<AttributeEditor, PreparedAttribute> entry = get();
                    if (entry == null) {
                        return;
                    }
                    AttributeEditor editor = entry.getKey();
                    PreparedAttribute prepared = entry.getValue();

                    // let the editor show an editing dialog
                    String[] storedValue = new String [] {prepared.getValue()};
                    // These two flags feed the OK-enabled check: OK is allowed only while the
                    // value is valid and no edit is in progress. Each setValue call marks the
                    // value valid again.
                    AtomicBoolean valid = new AtomicBoolean(true);
                    AtomicBoolean editInProgress = new AtomicBoolean(false);
                    Edit valueEdit = new Edit(){
                        @Override
                        public PreparedAttribute getPreparedAttribute() {
                            return prepared;
                        }

                        @Override
                        public void setValue(String value) {                            
                            storedValue[0] = value;
                            valid.set(true);
                        }

                        @Override
                        public void setInvalid(String cause) {
                            valid.set(false);
                        }

                        @Override
                        public void setEditInProgress(boolean editing) {
                            editInProgress.set(editing);
                        }
                    };
                    // Only the editor's first supported widget type is used. If it supports none,
                    // no popup appears.
                    editor.getSupportedWidgetTypes().stream().
                            findFirst().
                            ifPresent(widgetType -> {
                        JComponent ui = editor.createSwingEditor(
                                valueEdit, 
                                new EditCallback() {
                            
                                    @Override
                                    public void started() { }

                                    @Override
                                    public void stopped() { }

                                    @Override
                                    public void cancelled() { }
                                },
                                widgetType);
                        // OK writes storedValue to every value being edited, cancel does nothing,
                        // and the third supplier decides whether OK can be pressed.
                        getSupport().
                                showPopup(ui, 
                                Optional.of(getDescription(attributeType)), 
                                () -> setValue(valuesToEdit, storedValue[0], errorHandler),
                                () -> {  /* nothing to do on cancel */},
                                () -> valid.get() && !editInProgress.get(),
                                invoker,
                                p,
                                false,
                                false);
                    });
                }
                catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
    }

    /**
     * Private, so instances come only from the Models and Symbols subclasses. The title is the
     * attribute type's title, and the icon is a fixed pin.
     */
    private AttributeValueAction(Shell shell, MTQueryActionProvider.Support support, 
            AttributeHelper attributeHelper, MTAttributeType attributeType, List<T> values) {
        
        super(shell, getTitle(attributeType),  new HiDpiIcon(URLS.createURL("icon:t24/pin.png")), support, values);
        this.attributeType = attributeType;        
        this.attributeHelper = attributeHelper;
    }

    /**
     * Shows progress tied to a future that done completes, then updates the entities in the
     * background. Only entities that were actually updated are reported through valuesUpdated.
     */
    private void setValue(List<T> entities, String value, MTRemoteChangeHandler errorHandler) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        getShell().showProgress(f, 
                Babel.getInstance().getString("AttributeValueAction.updating"));        
        new SwingWorker<List<Object>, Void>() {
            
            @Override
            protected List<Object> doInBackground() throws Exception {
                
                // Waits 250 ms before the first update.
                Thread.sleep(250);

                List<Object> updated = new ArrayList<>();                
                entities.forEach(entity -> {

                    try {
                        // Entities not connected to this attribute type are skipped and left out
                        // of the updated list.
                        if (isFieldConnected(entity)) {
                            updateValue(entity, value);
                            updated.add(entity);
                        }
                    }
                    catch (MTRemoteChangeException ex) {
                        // A remote-change failure is passed to the handler and the loop goes on
                        // with the next entity.
                        errorHandler.remoteChangeException(ex);
                    }
                    catch (MTAccessException ex) {
                        // An access failure is only logged, and that entity is not counted as
                        // updated.
                        Logger.getLogger(AttributeValueAction.class.getName()).
                                log(Level.WARNING, null, ex);
                    }
                    catch (Throwable t) {
                        // Any other failure is reported and then rethrown. This ends the loop, and
                        // get() in done then fails with an ExecutionException.
                        errorHandler.unknownError(t);
                        throw t;
                    }
                });
                return updated;
            }

            @Override
            protected void done() {
                try {
                    // The progress future is completed before get(), so progress ends even when
                    // the update failed.
                    f.complete(null);
                    getSupport().valuesUpdated(get());
                }
                catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    private static String getTitle(MTAttributeType type) {
        return type.getTitle();
    }

    private static String getDescription(MTAttributeType type) {
        // The localized pattern receives the attribute type's title as its only argument.
        return String.format(Babel.getInstance().getString("AttributeValueAction.description"), type.getTitle());
    }

    /**
     * Edits one attribute on models. Only models the user can write are kept, at construction
     * time.
     */
    private static class Models extends AttributeValueAction<MTModel> {

        private Set<MTModel> revisionLockedValues = null;
        private final MTStore store;
        private final boolean canEditApproved;
        /**
         * Set when the popup is built, so that getNewRevisionValues can return the models that
         * transition created.
         */
        private UIRevisionTransitionPopup.Models modelsRevisionTransition;
        /**
         * The shell frame is captured once and used as the popup's parent window.
         */
        private final Window window;

        public Models(MTStore store, Shell shell, MTQueryActionProvider.Support support,
                AttributeHelper attributeHelper, MTAttributeType attributeType,
                List<MTModel> values, boolean canEditApproved) {
            super(shell, support, attributeHelper, attributeType, values.stream().
                    filter(MTModel::canUserWrite).
                    collect(Collectors.toList()));
            this.store = store;
            this.canEditApproved = canEditApproved;
            this.window = shell.getShellFrame();
        }

        @Override
        String getValue(MTModel entity) {
            return entity.getAttribute(getAttributeType()).getData();
        }

        @Override
        void updateValue(MTModel entity, String value) throws MTRemoteChangeException {
            entity.getAttribute(getAttributeType()).setData(value);
            // The attribute is changed first and then saved. The save may throw a remote-change
            // failure, which goes to the caller.
            entity.save();
        }

        @Override
        Set<MTModel> getRevisionLockedValues(List<MTModel> values) {
            return revisionLockedValues != null ?
                    revisionLockedValues :
                    values.stream().filter(MTDataObject::isRevisionLocked).
                            collect(Collectors.toSet());
        }

        @Override
        Optional<Map<MTRevisionOperation, MTModel>> getRevisionOperationMap(Set<MTModel> values) {
            // Each locked model is keyed by the revision operation it creates. Collectors.toMap
            // throws IllegalStateException if two models give equal keys.
            return Optional.of(values.stream().collect(
                    Collectors.toMap(MTModel::createRevision, Function.identity())));
        }

        @Override
        Optional<UIRevisionTransitionPopup> getRevisionTransitionPopup(
                Map<MTRevisionOperation, MTModel> operationMap, 
                Set<MTModel> lockedValues) {
            modelsRevisionTransition = new UIRevisionTransitionPopup.Models(operationMap, 
                    getShell(), store, false);                    
            return Optional.of(new UIRevisionTransitionPopup(
                    window, 
                    modelsRevisionTransition, canEditApproved, true, false));
        }

        @Override
        Set<MTModel> getNewRevisionValues(Set<MTModel> values) {
            // Without a transition, the models are looked up again by UUID in the current
            // workspace.
            if (modelsRevisionTransition != null) {
                return modelsRevisionTransition.getNewModels();
            }
            return store.getCurrentWorkspace().
                    findModelsByUUID(values.stream().
                        map(MTNamedObject::getUUID).
                        collect(Collectors.toList())).stream().
                    collect(Collectors.toSet());
        }

        @Override
        boolean isFieldConnected(MTModel value) {
            // Every model counts as connected whenever the attribute type is connected to models;
            // the model itself is not checked.
            return getAttributeType().isConnectedToModels();
        }
    }
    /**
     * Edits one attribute on symbols. Only symbols the current store user can write are kept, at
     * construction time.
     */
    private static class Symbols extends AttributeValueAction<MTSymbol> {

        private Set<MTSymbol> revisionLockedValues = null;
        private final MTStore store;
        private final boolean canEditApproved;
        private UIRevisionTransitionPopup.Symbols symbolsRevisionTransition;
        private final Window window;

        public Symbols(MTStore store, Shell shell, MTQueryActionProvider.Support support, 
                AttributeHelper attributeHelper, MTAttributeType attributeType,
                List<MTSymbol> values, boolean canEditApproved) {
            
            super(shell, support, attributeHelper, attributeType, values.stream().
                    filter(s -> s.canUserWrite(store.getCurrentUser())).
                    collect(Collectors.toList()));
            this.store = store;
            this.canEditApproved = canEditApproved;
            this.window = shell.getShellFrame();
        }

        @Override
        String getValue(MTSymbol entity) {
            return entity.getAttribute(getAttributeType()).getData();
        }

        @Override
        void updateValue(MTSymbol entity, String value) throws MTRemoteChangeException {
            entity.getAttribute(getAttributeType()).setData(value);
            entity.save();
        }

        @Override
        Set<MTSymbol> getRevisionLockedValues(List<MTSymbol> values) {
            return revisionLockedValues != null ?
                    revisionLockedValues :
                    values.stream().filter(MTDataObject::isRevisionLocked).
                            collect(Collectors.toSet());
        }

        @Override
        Optional<Map<MTRevisionOperation, MTSymbol>> getRevisionOperationMap(Set<MTSymbol> values) {
            // Building the operation map is delegated to DefaultQueryActions, which may return
            // empty.
            return DefaultQueryActions.getRevisionOperationMap(values);
        }

        @Override
        Optional<UIRevisionTransitionPopup> getRevisionTransitionPopup(
                Map<MTRevisionOperation, MTSymbol> revisionOperationMap, 
                Set<MTSymbol> lockedValues) {
            // Kept in a field, so that getNewRevisionValues can return the symbols this transition
            // created.
            symbolsRevisionTransition = new UIRevisionTransitionPopup.Symbols(
                    revisionOperationMap,
                    lockedValues, 
                    getShell(), store, false);
            return Optional.of(new UIRevisionTransitionPopup(
                    window, 
                    symbolsRevisionTransition, 
                    canEditApproved, true, false));
        }

        @Override
        Set<MTSymbol> getNewRevisionValues(Set<MTSymbol> values) {
            if (symbolsRevisionTransition != null) {
                return symbolsRevisionTransition.getNewSymbols();
            }
            // Without a transition, each symbol is looked up again by UUID in the current
            // workspace. The result is a Set, so duplicate lookups collapse.
            return values.stream().
                    map(value -> store.getCurrentWorkspace().findSymbol(value.getUUID())).
                    collect(Collectors.toSet());
        }

        @Override
        boolean isFieldConnected(MTSymbol value) {
            // A symbol is connected only if its type is a key in the attribute type's connected
            // symbol types.
            return getAttributeType().getConnectedSymbolTypes().
                    containsKey(value.getType());
        }
    }
}
