/*
 * Changes the type of the selected query results, either the variant of symbols or the type of
 * models. getCompatible picks the Symbols or Models action from the query's result type. That
 * action lazily lists one sub-action per available variant or type, sorted by name. Running a
 * sub-action filters the selected values and, on a SwingWorker thread, checks the change against
 * the applicable modeling rules. It then locks, updates and saves the values as a batch and asks
 * the query support to refresh its result; one rule rejection cancels the whole batch and shows an
 * error instead.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class TypeAction<T> extends AbstractQueryAction<T> {
    
    protected final MTStore store;
    /**
     * Source of the symbol variants and model types that loadLazyActions turns into sub-actions.
     */
    protected final List<ModelExtension> modelExtensions;
    /**
     * Rules consulted before any change is saved; a rule counts only when it applies to the
     * affected model's type.
     */
    protected final List<ModelingRules> modelingRules;
	
    /**
     * Returns at most one action. The list is empty when the query has no result type or that type
     * is neither SYMBOL nor MODEL. The raw values list is passed unchecked to the typed
     * constructor.
     */
    public static List<TypeAction> getCompatible(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<ModelExtension> modelExtensions, List<ModelingRules> modelingRules, List values, boolean canEditApproved) {
        // canEditApproved is not used: revision-locked values are always skipped here.
        List<TypeAction> result = new ArrayList<>();
        
        getResultType(support.getQuery()).ifPresent(type->{
            switch (type) {
                case SYMBOL :
                    result.add(new Symbols(store, shell, support, modelExtensions, modelingRules, values));
                    break;
                case MODEL :
                    result.add(new Models(store, shell, support, modelExtensions, modelingRules, values));
                    break;
            }
        });
        return result;
    }
    
    /**
     * Being private, only the two nested classes below can extend this; every instance gets the
     * same exchange icon.
     */
    private TypeAction(MTStore store, Shell shell, String name, MTQueryActionProvider.Support support, List<ModelExtension> modelExtensions, List<ModelingRules> modelingRules, List<T> values) {
        super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/objects_exchange.png")), support, values);
        this.store = store;
        this.modelExtensions = modelExtensions;
        this.modelingRules = modelingRules;
    }
    
    abstract boolean isEnabled(QueryBuilderFactory.QueryType type);

    MTStore getStore() {
        return store;
    }
    
    @Override
    public boolean isLazy() {
        return true;
    }

    @Override
    public boolean isToolbarAction() {
        return false;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.NORMAL;
    }

    @Override
    public boolean isEnabled() {
       // Enabled only when the query's result type matches the subclass (SYMBOL for Symbols, MODEL
       // for Models) and at least one value is selected. A query without a result type yields
       // false.
       return  getResultType(getSupport().getQuery()).map(type->isEnabled(type) && getValues().size()>0).orElse(false) ;
    }

    @Override
    public void performAction(final Component invoker, final Point p, MTRemoteChangeHandler errorHandler) {
     
    }
    
    //// concrete classes :

    private static class Symbols extends TypeAction<MTSymbol> {
    
        public Symbols(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<ModelExtension> modelExtensions, List<ModelingRules> modelingRules,List<MTSymbol> values) {
            super(store, shell, Babel.getInstance().getString("TypeAction.symbol.title"), support, modelExtensions, modelingRules, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {   
            return type == QueryBuilderFactory.QueryType.SYMBOL;
        }

        @Override
        public Optional<String> getToolTip() {
            return Optional.of(Babel.getInstance().getString("TypeAction.symbol.shortDescription"));
        }
        
        @Override
        public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
            // Flattens every symbol type of every extension into its variants, one sub-action
            // each, sorted by name ignoring case: "beta" and "Alpha" are listed as Alpha, beta.
            // Variants with equal names are not merged.
            return modelExtensions.stream()
                    .flatMap(ext->ext.getSymbolTypes().stream())
                    .flatMap(type->type.getVariants().stream())
                    .sorted((a,b)->a.getName().compareToIgnoreCase(b.getName()))
                    .map(v->new SymbolTypeAction(store, getShell(), getSupport(), getValues(), v))
                    .collect(Collectors.toList());
        }
        
        private class SymbolTypeAction extends AbstractQueryAction<MTSymbol> {
            
            private final SymbolVariant variant;
            
            public SymbolTypeAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTSymbol> values, SymbolVariant variant) {
                // The entry's label is the variant name and its icon path ends with the variant
                // ID.
                super(shell, variant.getName(), new HiDpiIcon(URLS.createURL("icon:symbol/24/"+variant.getID())),support, values);
                this.variant = variant;
            }

            @Override
            public boolean isEnabled() {
                // Always enabled because eligibility is decided later. A selection that filters
                // down to nothing reaches setVariant and saves nothing.
                return true;
            }

            @Override
            public void performAction(final Component invoker, final Point p, MTRemoteChangeHandler errorHandler) {
                
                SwingWorker<Void, Void> w = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // Keeps only symbols that may and need to change: not revision-locked,
                        // writable by the current user, and not already of the chosen variant.
                        List<MTSymbol> updated = getValues().stream()
                            .filter(s->!s.isRevisionLocked())
                            .filter(s->s.canUserWrite(store.getCurrentUser()))
                            .filter(s->!(variant).equals(s.getVariant()))
                            .collect(Collectors.toList());
                        setVariant(updated, variant, errorHandler);
                        return null;
                    }
                    @Override
                    protected void done() {
                        try {
                            // throw the ExecutionException
                            get();
                            getSupport().resultUpdated();
                        } catch (ExecutionException | InterruptedException ex) {
                            // Rethrows a background failure as an unchecked exception in done();
                            // resultUpdated is then skipped.
                            throw new RuntimeException(ex);
                        }
                    }
                };
                getShell().showProgress(w, Babel.getInstance().getString("TypeAction.updating"));
                w.execute(); 
            }
            
           

            /**
             * Locks the symbols and finds every vertex that uses them in any model. It asks the
             * modeling rules whether each vertex may take the new variant, and only if all agree
             * sets and saves the variant on each symbol.
             */
            private void setVariant(List<MTSymbol> symbols, SymbolVariant variant, MTRemoteChangeHandler errorHandler) {
                Set<MTModelHeader> models = new HashSet<>();
                Map<MTModelHeader, List<MTCompleteVertex>> affectedVertices = new HashMap<>();
                
                long t0 = System.currentTimeMillis();
                try {
                    // An access failure on this first lock is only logged and the work continues.
                    // A remote change is passed to the handler and stops the method before any
                    // model is loaded.
                    store.getSymbolStore().batchLock(symbols);
                } catch (MTAccessException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } catch (MTRemoteChangeException ex) {
                    errorHandler.remoteChangeException(ex);
                    return;
                }
                
                // Collecting into a set means a model shared by several symbols is loaded and
                // checked once.
                for (MTSymbol symbol : symbols) {
                    models.addAll(symbol.findParticipatesInModels().keySet());
                }
                for (MTModelHeader m : models) {
                    // Each model is fully loaded so its vertices can be scanned. Example: changing
                    // symbols A and B, with model M holding vertices for A, C and B, maps M to [A,
                    // B].
                    MTCompleteModel loaded = m.load();
                    for (MTCompleteVertex v : loaded.getVertices()) {
                        if (symbols.contains(v.getSymbol())) {
                            List<MTCompleteVertex> modelVertices = affectedVertices.get(m);
                            if (modelVertices == null) {
                                modelVertices = new ArrayList<>();
                                affectedVertices.put(m, modelVertices);
                            }
                            modelVertices.add(v);
                        }
                    }
                }
                // One rejecting rule for one vertex is enough to refuse the whole batch.
                boolean accepted = true;
                for (MTModelHeader modelToTest : models) {
                    for (MTCompleteVertex v : affectedVertices.get(modelToTest)) {
                        for (ModelingRules rules : modelingRules) {
                            // Rules that do not apply to this model's type are ignored for all its
                            // vertices.
                            if (!rules.applyTo(modelToTest.getType())) {
                                continue;
                            }
                            ModelingRules.Result r = rules.acceptTypeChange(variant, v);
                            if (!r.isOk()) {
                                accepted = false;
                                // Leaves the rule loop; the check below then leaves the vertex
                                // loop. The model loop keeps going, but accepted can never become
                                // true again.
                                break;
                            }
                        }
                        if (!accepted) {
                            break;
                        }
                    }
                }
                if (accepted) {
                    try {
                        // Locks again just before writing, after the rule check has passed.
                        store.getSymbolStore().batchLock(symbols);
                        for(MTSymbol symbol : symbols) {
                            symbol.setVariant(variant);
                            symbol.save();
                        }
                    } catch (MTAccessException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        // Shows the permission message whose key is shared with MergeAction.
                        getSupport().showError(Babel.getInstance().getString("MergeAction.permissionsFailed"));
                    } catch (MTRemoteChangeException ex) {
                        errorHandler.remoteChangeException(ex);
                    }
                } else {
                    // Reached when a rule rejected the change; no symbol has been modified.
                    getSupport().showError(Babel.getInstance().getString("TypeAction.updateError"));
                }
            }
        }
    }
    
    private static class Models extends TypeAction<MTModel> {
    
        public Models(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<ModelExtension> modelExtensions, List<ModelingRules> modelingRules,List<MTModel> values) {
            super(store, shell, Babel.getInstance().getString("TypeAction.model.title"), support, modelExtensions, modelingRules, values);
        }

        @Override
        boolean isEnabled(QueryBuilderFactory.QueryType type) {   
            return type == QueryBuilderFactory.QueryType.MODEL;
        }

        @Override
        public Optional<String> getToolTip() {
            return Optional.of(Babel.getInstance().getString("TypeAction.model.shortDescription"));
        }
        
        @Override
        public List<? extends MTQueryActionProvider.QueryAction> loadLazyActions() {
            // Unlike Symbols, there is no variant level: one sub-action per model type of every
            // extension, sorted by name ignoring case.
            return modelExtensions.stream()
                    .flatMap(ext->ext.getModelTypes().stream())
                    .sorted((a,b)->a.getName().compareToIgnoreCase(b.getName()))
                    .map(v->new ModelTypeAction(store, getShell(), getSupport(), getValues(), v))
                    .collect(Collectors.toList());
        }
        
        private class ModelTypeAction extends AbstractQueryAction<MTModel> {
            
            private final ModelType type;
            
            public ModelTypeAction(MTStore store, Shell shell, MTQueryActionProvider.Support support, List<MTModel> values, ModelType type) {
                // The entry's label is the type name and its icon path ends with the type ID.
                super(shell, type.getName(), new HiDpiIcon(URLS.createURL("icon:model/24/"+type.getID())),support, values);
                this.type = type;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void performAction(final Component invoker, final Point p, MTRemoteChangeHandler errorHandler) {
                
                SwingWorker<Void, Void> w = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // Keeps only models that are not revision-locked, are writable by the
                        // current user and do not already have the chosen type.
                        List<MTModel> updated = getValues().stream()
                            .filter(m->!m.isRevisionLocked())
                            .filter(m->m.canUserWrite(store.getCurrentUser()))
                            .filter(m->!(type).equals(m.getType()))
                            .collect(Collectors.toList());
                        setType(updated, type, errorHandler);
                        return null;
                    }
                    @Override
                    protected void done() {
                        try {
                            // throw the ExecutionException
                            get();
                            getSupport().resultUpdated();
                        } catch (ExecutionException | InterruptedException ex) {
                            // Rethrows a background failure as an unchecked exception in done();
                            // resultUpdated is then skipped.
                            throw new RuntimeException(ex);
                        }
                    }
                };
                getShell().showProgress(w, Babel.getInstance().getString("TypeAction.updating"));
                w.execute(); 
            }
            
            /**
             * The rule check works per model rather than per vertex, and rules are selected by the
             * model's current type. The first rejection leaves both loops at once, and no model is
             * changed.
             */
            private void setType(List<MTModel> models, ModelType type, MTRemoteChangeHandler errorHandler) {
                boolean accepted = true;
                for(MTModelHeader modelToTest : models) {
                    for (ModelingRules rules : modelingRules) {
                        if (!rules.applyTo(modelToTest.getType())) {
                            continue;
                        }
                        ModelingRules.Result r = rules.acceptTypeChange(modelToTest, type);
                        if (!r.isOk()) {
                            accepted = false;
                            break;
                        }
                    }
                    if (!accepted) {
                        break;
                    }
                }
                if (accepted) {
                    try {
                        // Only one lock is taken, after the rules have accepted every model, and
                        // then each model is retyped and saved in list order.
                        store.getModelStore().batchLock(models);
                        for (MTModel model : models) {
                            model.setType(type);
                            model.save();
                        }
                    } catch (MTAccessException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        // Shows the permission message whose key is shared with MergeAction.
                        getSupport().showError(Babel.getInstance().getString("MergeAction.permissionsFailed"));
                    } catch (MTRemoteChangeException ex) {
                        errorHandler.remoteChangeException(ex);
                    }
                } else {
                    // Reached when a rule rejected the change for some model; the whole batch is
                    // abandoned.
                    getSupport().showError(Babel.getInstance().getString("TypeAction.updateError"));
                }
            }
            

        }
    }
}
