/*
 * Modeling action provider that adds "show subset" actions for vertices with breakdowns and for
 * every complete model, plus tools-menu actions. Each show-subset action opens a model query
 * selecting those UUIDs in the shell. The tools actions are the workflow query, for a remote store
 * with revisions enabled, and the trash-can query, when the product ticket enables the browser.
 * Every other hook returns an empty list or null. The data provider and builder factory are
 * injected into atomic references and read when actions are built or run.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class QueryActionProvider implements ModelingActionProvider {

  /**
   * Injected references; show-subset actions read them only when clicked, while getToolsActions
   * reads them when building the menu.
   */
  private final AtomicReference<QueryDataProvider> dataProvider = new AtomicReference<>();
  private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();
  
  /**
   * Stays false until a product ticket is set, so no trash-can action appears without one.
   */
  private boolean isBrowserEnabled = false;

  protected void setDataProvider(QueryDataProvider dataProvider) {
    this.dataProvider.set(dataProvider);
  }

  protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
    this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
  }
  
  protected void setProductTicket(ProductTicket productTicket) {
  	// Captured once; a later ticket change is seen only if this setter is called again.
  	this.isBrowserEnabled = productTicket.isBrowserEnabled();
  }
  
  @Override
  public List<ModelingAction> getActionsForCompleteVertex(
      MTCompleteVertex vertex, Component invoker, Point p) {
    List<ModelingAction> actions = new ArrayList<>();

    // Only symbols with breakdown UUIDs get the action; for a symbol with breakdowns a and b, the
    // query selects those two models.
    if (!vertex.getSymbol().getBreakdownUUIDs().isEmpty()) {
      ModelingActionGroup group = new ModelingActionGroup(true);
      group.addModelingAction(
          new ModelingAction(
              new AbstractAction(
                  Babel.getInstance().getString("QueryActionProvider.showSubset"),
                  new HiDpiIcon(URLS.createURL("icon:t24/elements_tree.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                  // The workspace is resolved at click time, so the query runs against whichever
                  // workspace is then current.
                  MTWorkspace ws =
                      dataProvider.get().getSession().getStore().getCurrentWorkspace();
                  shell()
                      .edit(
                          ws.createQuery()
                              .models()
                              .selectSubsetByUUID(
                                  new ArrayList<>(vertex.getSymbol().getBreakdownUUIDs()), false),
                          null
                  );
                }
              }));

      actions.add(group);
    }

    return actions;
  }

  @Override
  public ModelingAction getShortcutActionForCompleteVertex(
      MTCompleteVertex vertex, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
    // No shortcut actions are provided for vertices.
    return null;
  }

  @Override
  public List<ModelingAction> getActionsForSymbolHeader(MTSymbolHeader symbol) {
    return new ArrayList<>();
  }

  @Override
  public List<? extends ModelingAction> getActionsForModelType(ModelType modelType) {
    return new ArrayList<>();
  }

  @Override
  public List<? extends ModelingAction> getActionsForCompleteModel(
      MTCompleteModel model, Component invoker, Point p) {

    // Unlike vertices, every complete model gets the action, with a one-element UUID list of the
    // model itself.
    ModelingActionGroup group = new ModelingActionGroup(true);
    group.addModelingAction(
        new ModelingAction(
            new AbstractAction(
                Babel.getInstance().getString("QueryActionProvider.showSubset"),
                new HiDpiIcon(URLS.createURL("icon:t24/elements_tree.png"))) {
              @Override
              public void actionPerformed(ActionEvent e) {
                MTWorkspace ws = dataProvider.get().getSession().getStore().getCurrentWorkspace();
                shell()
                    .edit(
                        ws.createQuery()
                            .models()
                            .selectSubsetByUUID(Arrays.asList(model.getUUID()), false),
                        null
                  );
              }
            }));
    return Arrays.asList(group);
  }

  @Override
  public ModelingAction getShortcutActionForCompleteModel(
      MTCompleteModel model, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
    return null;
  }

  @Override
  public List<? extends ModelingAction> getActionsForModelHeader(MTModelHeader model) {
    return new ArrayList<>();
  }

  @Override
  public List<ModelingAction> getActionsForCompleteEdge(
      MTCompleteEdge edge, Component invoker, Point p) {
    return new ArrayList<>();
  }

  @Override
  public ModelingAction getShortcutActionForCompleteEdge(
      MTCompleteEdge edge, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
    return null;
  }

  @Override
  public List<ModelingAction> getActionsForEdgeHeader(MTEdgeHeader edge) {
    return new ArrayList<>();
  }

  @Override
  public List<ModelingAction> getToolsActions() {
    List<ModelingAction> actions = new ArrayList<>();

    // Both must hold: a local store, or a remote one without revisions, gets no workflow action.
    if (dataProvider.get().getSession().getStore().isRemote() && configuration().isRevisionsEnabled()) {
      // The query is created while the menu is built and captured by its action.
      StoredQuery workflowQuery = dataProvider.get().createWorkflowQuery();

      actions.add(
          new ModelingAction(
              new AbstractAction(workflowQuery.getTitle(), workflowQuery.getIcon(24).get()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                  shell().edit(workflowQuery, null);
                }
              }));
    }
    
    // Depends only on the product ticket flag set in setProductTicket.
    if(isBrowserEnabled) {
    	 StoredQuery trashCanQuery = dataProvider.get().createTrashCanQuery();

       actions.add(
           new ModelingAction(
               new AbstractAction(trashCanQuery.getTitle(), trashCanQuery.getIcon(24).get()) {
                 @Override
                 public void actionPerformed(ActionEvent e) {
                   shell().edit(trashCanQuery, null);
                 }
               }));
    }
    

    return actions;
  }
  
  private Shell shell() {
    // Shell and configuration come from the builder factory's Context on each call, so the factory
    // must be bound first.
    return builderFactory.get().getContext().getShell();
  }
  
  private RepositoryConfiguration configuration() {
    return builderFactory.get().getContext().getConfiguration();
  }
}
