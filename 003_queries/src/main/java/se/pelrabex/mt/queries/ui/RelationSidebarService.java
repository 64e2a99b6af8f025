/*
 * Provides a relations sidebar whose binder, data provider and query builder factory are set
 * through setters and held in atomic references. The content panel is created lazily on first
 * request from the builder factory's context plus the binder and data provider, so all three
 * setters must have run before getContent. Deactivation closes every open page whose content is an
 * MTList and then disposes the panel. Focus loss and relation opening reach the panel only once it
 * exists.
 */
package se.pelrabex.mt.queries.ui;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RelationSidebarService implements Sidebar {

  private final AtomicReference<Binder> binder = new AtomicReference<>();
  private final AtomicReference<QueryDataProvider> dataProvider = new AtomicReference<>();
  private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();
  
  private RelationSidebar panel;

  protected void activate(ComponentContext ctx) {
  }

  /**
   * Requires the binder to be set; pages are closed before the panel is disposed.
   */
  protected void deactivate(ComponentContext ctx) {
    // close all relation editors
    for (Page page : binder.get().findAllPages()) {
      if (page.getContent() instanceof MTList) {
        binder.get().closePage(page, false, null);
      }
    }
    if (panel != null) {
      panel.dispose();
    }
  }

  protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
    // The cast requires a QueryBuilderFactoryImpl, because context() relies on its getContext; any
    // other implementation throws ClassCastException here.
    this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
  }

  protected void setBinder(Binder binder) {
    this.binder.set(binder);  
  }
  
  protected void setDataProvider(QueryDataProvider dataProvider) {
    this.dataProvider.set(dataProvider);  
  }

  @Override
  public String getID() {
    return "se.pelrabex.query.relations";
  }

  @Override
  public String getTitle() {
    return Babel.getInstance().getString("RelationSidebar.title");
  }

  @Override
  public Icon getIcon() {
    // Each call builds a new icon object; the three icon methods differ only in the URL they pass.
    return new HiDpiIcon(URLS.createURL("icon:t32/graph_connection_directed.png"));
  }

  @Override
  public Icon getMediumIcon() {
    return new HiDpiIcon(URLS.createURL("icon:t24/graph_connection_directed.png"));
  }

  @Override
  public Icon getSmallIcon() {
    return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
  }

  @Override
  public JComponent getContent() {
    if (panel == null) {
      // Built through EventThread.invokeAndWait, so the caller waits until the panel is assigned
      // and the return below sees the new panel.
      EventThread.invokeAndWait(() -> {
        panel = new RelationSidebar(context().getShell(), dataProvider.get(), binder.get(), context().getTypeHelper(), context().getContentSelector(),
                context().getIconFactory(), context().getWidgetFactory(), context().getAttributeHelper(), context().getConfiguration());
      });
    }
    return panel;
  }

  @Override
  public SidebarSettings getSettings() {
    // Null means this sidebar supplies no settings object.
    return null;
  }

  @Override
  public void dispose() {
  }

  @Override
  public void focusLost() {
    if (panel != null) {
      panel.focusLost();
    }
  }

  /**
   * Does nothing until getContent has created the panel.
   */
  public void openRelation(MTList relation) {
    if (panel != null) {
      panel.openRelation(relation);
    }
  }

  /**
   * Throws NullPointerException if no builder factory has been set.
   */
  private Context context() {
    return builderFactory.get().getContext();
  }
}
