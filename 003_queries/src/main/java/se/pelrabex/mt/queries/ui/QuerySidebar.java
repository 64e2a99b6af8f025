/*
 * Shows one stored query as a sidebar, with a toolbar above a QueryResultList that holds the
 * query's results. The list reports loading through two callbacks, which swap the refresh button's
 * icon to an animated load icon and back. The list also reports its result actions, which are
 * added to a freshly rebuilt toolbar. A listener on the data provider passes on saves of a query
 * with the same UUID and unpins the sidebar when that query is removed. Results load whenever
 * getContent is called and on refresh, and dispose detaches the listener and disposes the list.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.QueryListener;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class QuerySidebar extends JPanel implements Sidebar
{
	private static final Logger LOG = Logger.getLogger(QuerySidebar.class.getName());

	private final StoredQuery query;
	private final ProviderHelper providers;
	private final QueryResultList list;
	private final UIBarsLoadIcon loadIcon;
	private final Consumer<StoredQuery> editQuery;
	private final Runnable unpin;
	private final QueryDataProvider dataProvider;
	/**
	 * This is kept so that dispose can remove exactly this listener from the data provider.
	 */
	private QueryListener queryListener;

	public QuerySidebar(StoredQuery query,
				 QueryDataProvider dataProvider,
				 RepositoryConfiguration configuration,
				 Shell shell,
				 ProviderHelper providers,
				 Supplier<List<MTQueryActionProvider>> actionProviders,
				 AttributeHelper attributes,
				 ServiceHandler<DocumentSource> documentSources,
				 ContentSelectorFactory selectorFactory,
				 Runnable unpin,
				 Consumer<StoredQuery> editQuery)
	{
		this.query = query;
		this.providers = providers;
		this.editQuery = editQuery;
		this.unpin = unpin;
		this.dataProvider = dataProvider;

		// This must run before the list is added, because it creates pnlContent.
		initComponents();
		loadIcon = new UIBarsLoadIcon(new Dimension(24,24), 4);
		pnlContent.add(list=new QueryResultList(query,
								   dataProvider.getSession().getStore(),
								   configuration,
								   shell,
								   providers,
								   actionProviders,
								   attributes,
								   documentSources,
								   selectorFactory,
								   () -> {
									     // Swaps the refresh icon for the load icon. If the load
									     // icon is already running, it is not started again and
									     // only a warning is logged.
									     refreshButton.setIcon(loadIcon);
									     if(!loadIcon.isRunning())
										     loadIcon.start(new Component[]{refreshButton});
									     else
										     LOG.warning("Trying to call start() on running UIBarsLoadIcon. The loading screen will be closed while work is still in progress.");
										 },
										 () ->{
										    // Puts the plain refresh icon back once loading ends.
										    loadIcon.stop();
										    refreshButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")));
									    }),
			BorderLayout.CENTER);
		dataProvider.addListener(queryListener = new QueryListener()
						{
							@Override
							public void queriesUpdated()
							{

							}

							@Override
							public void querySaved(StoredQuery q)
							{
								// Only saves of this sidebar's own query count. The list gets the
								// saved copy, and each current language's title is copied into the
								// held query, so getTitle returns the new name.
								if(q.getUUID().equals(query.getUUID()))
								{
									list.setResultQuery(q);
									dataProvider.getSession().getStore().getCurrentLanguages().forEach(lang -> query.setTitle(lang, q.getTitle(lang)));
								}
							}

							@Override
							public void queryRemoved(StoredQuery q)
							{
								if(q.getUUID().equals(query.getUUID()))
								{
									// Unpinning is deferred to the Swing event thread through
									// invokeLater.
									SwingUtilities.invokeLater(unpin);
								}
							}
						});
		// Builds the toolbar and creates refreshButton, which the loading callbacks set icons on.
		updateToolbar();
		list.setActionHandler(this::setResultActions);
	}

	@Override
	public String getID()
	{
		return query.getUUID();
	}

	@Override
	public String getTitle()
	{
		return query.getTitle();
	}

	@Override
	public Icon getIcon()
	{
		// Falls back in order: the query's own 32-pixel icon, then the type icon for its result
		// type and provider, then a magnifying glass. The 24-pixel and 16-pixel versions below do
		// the same at their sizes.
		return query.getIcon(32)
			.orElse(query.getResultType()
				.map(type -> QueryTypeFilter.getTypeIcon(32, type, query.getQuery().getState().getProvider(), providers))
				.orElse(new HiDpiIcon(URLS.createURL("icon:t32/magnifying_glass.png"))));
	}

	@Override
	public Icon getMediumIcon()
	{
		return query.getIcon(24)
			.orElse(query.getResultType()
				.map(type -> QueryTypeFilter.getTypeIcon(24, type, query.getQuery().getState().getProvider(), providers))
				.orElse(new HiDpiIcon(URLS.createURL("icon:t24/magnifying_glass.png"))));
	}

	@Override
	public Icon getSmallIcon()
	{
		return query.getIcon(16)
			.orElse(query.getResultType()
				.map(type -> QueryTypeFilter.getTypeIcon(16, type, query.getQuery().getState().getProvider(), providers))
				.orElse(new HiDpiIcon(URLS.createURL("icon:t16/magnifying_glass.png"))));
	}

	@Override
	public JComponent getContent()
	{
		// Each call starts a new load of the results before returning the panel.
		list.loadResults();
		return this;
	}

	@Override
	public SidebarSettings getSettings()
	{
		// No settings object is offered for this sidebar.
		return null;
	}

	@Override
	public void dispose()
	{
		dataProvider.removeListener(queryListener);
		list.dispose();
	}

	@Override
	public void focusLost()
	{
		if(list != null)
			list.focusLost();
	}

	private void setResultActions(List<MTQueryActionProvider.QueryAction> actions)
	{
		// Rebuilding the toolbar first clears the previous result actions, so each call replaces
		// them instead of adding to them.
		updateToolbar();
		ActionHandler.addActionsToToolbar((UIToolBar)jToolBar1, actions, this);
	}

	private void updateToolbar()
	{
		UIToolBar tb = ((UIToolBar)jToolBar1);
		// Everything is removed and rebuilt, so this method can be called again whenever the
		// result actions change.
		tb.removeAll();
		// The editor button appears only for an editable data provider, and the unpin button only
		// when the provider allows unpinning this query.
		if(dataProvider.isEditable())
		{
			tb.addRight(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/window_right.png")))
			{
				{
					putValue(AbstractAction.SHORT_DESCRIPTION, Babel.getInstance().getString("QueryViewer.openInEditor"));
				}

				@Override
				public void actionPerformed(ActionEvent e)
				{
					editQuery.accept(query);
				}
			});
		}

		if(dataProvider.isUnpinnable(query))
		{
			tb.addRight(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/window_sidebar_left_delete.png")))
					{
						{
							putValue(AbstractAction.SHORT_DESCRIPTION, Babel.getInstance().getString("QueryViewer.unpinQuery"));
						}

						@Override
						public void actionPerformed(ActionEvent e)
						{
							unpin.run();
						}
					});
		}

		// refreshButton is replaced on every rebuild. Its action does nothing while the load icon
		// is running, so a click during loading does not start a second load.
		refreshButton = tb.addLeft(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/refresh.png")))
		{
			{
				putValue(AbstractAction.SHORT_DESCRIPTION, Babel.getInstance().getString("QueryViewer.refresh"));
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(!loadIcon.isRunning())
					list.loadResults();
			}
		});

		// The toolbar's children change after it may already be shown, so layout and painting are
		// redone.
		tb.revalidate();
		tb.repaint();
	}

	private JButton refreshButton;

	private JToolBar jToolBar1;
	private JPanel pnlContent;

	@SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        jToolBar1 = new UIToolBar(UIToolBar.HORIZONTAL);
        pnlContent = new JPanel();

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        pnlContent.setLayout(new BorderLayout());

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlContent, javax.swing.GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE)
                    .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The toolbar keeps a fixed height of 42 pixels, and the content panel takes the rest of
        // the height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 42, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlContent, javax.swing.GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE)
                .addContainerGap())
        );
    }//GEN-END:initComponents

}
