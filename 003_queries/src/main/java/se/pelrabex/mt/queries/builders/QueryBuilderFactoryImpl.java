/*
 * Runs as an OSGi component whose set, add and remove methods each pass an injected service into
 * one shared Context, and which then hands out query builders bound to that context. Activation
 * needs the store to be set already through setSession, because it loads the current repository's
 * attribute types into the attribute helper and registers listeners on that store straight away.
 * Those listeners keep the helper's attribute types in step with the repository until deactivation
 * removes them.
 */
package se.pelrabex.mt.queries.builders;

import java.util.List;

import javax.swing.SwingWorker;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.repository.session.RepositorySession;

public class QueryBuilderFactoryImpl implements QueryBuilderFactory {
	private final Context context = new Context();
	/**
	 * These fields keep the exact anonymous instances registered in activate, so deactivate can
	 * hand the same objects back for removal.
	 */
	private MTAttributeTypeListener typeListener;
	private MTLanguageListener languageListener;
	
	protected void activate(final ComponentContext ctx) {
		final MTStore store = context.getStore();
		// Seeds the helper with the full attribute type list of the repository that is current at
		// activation; the listener below then applies single changes on top of it.
		context.getAttributeHelper().setAttributeTypes(store.getCurrentRepository().findAttributeTypes());
		
		context.getStore().addMTAttributeTypeListener(typeListener = new MTAttributeTypeListener() {
			@Override
			public void attributeTypeAdded(MTAttributeType type, MTRepository repository) {
				// Only changes to the repository that is current when the event arrives are
				// applied; events for any other repository leave the helper untouched.
				if (repository.equals(store.getCurrentRepository())) {
					context.getAttributeHelper().addAttributeType(type);
				}
				
			}

			@Override
			public void attributeTypeRemoved(MTAttributeType type, MTRepository repository) {
				if (repository.equals(store.getCurrentRepository())) {
					context.getAttributeHelper().removeAttributeType(type);
				}
			}

			@Override
			public void attributeTypeChanged(MTAttributeType type, MTRepository repository) {
				if (repository.equals(store.getCurrentRepository())) {
					context.getAttributeHelper().updateAttributeType(type);
				}
			}
		});
		
		// Only languageAdded does anything; the other three callbacks are empty.
		context.getStore().addLanguageListener(languageListener = new MTLanguageListener() {
			@Override
			public void languageRemoved(MTLanguage language) {
			}
			@Override
			public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
			}
			@Override
			public void languageEdited(MTLanguage language) {
			}
			@Override
			public void languageAdded(MTLanguage language) {
				// findAttributeTypes runs on a background thread and done runs on the Swing event
				// dispatch thread, so the full list replaces the helper's types without blocking
				// the thread that fired the event.
				new SwingWorker<List<MTAttributeType>, Void>() {
					@Override
					protected List<MTAttributeType> doInBackground() throws Exception {
						return store.getCurrentRepository().findAttributeTypes();
					}
					@Override
					protected void done() {
						try {
							// get() returns the list from doInBackground. If that call failed or
							// the wait was interrupted, the exception is wrapped and thrown on the
							// event dispatch thread, and the helper keeps its previous types.
							context.getAttributeHelper().setAttributeTypes(get());
						} catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Removes the two listeners registered in activate from the store that is current at
	 * deactivation.
	 */
	protected void deactivate(ComponentContext ctx) {
		context.getStore().removeMTAttributeTypeListener(typeListener);
		context.getStore().removeLanguageListener(languageListener);
	}
	
	/**
	 * The binding methods are synchronized on the factory, so concurrent bind and unbind calls
	 * reach the context one at a time.
	 */
	protected synchronized void setConfiguration(RepositoryConfiguration configuration) {
		context.setConfiguration(configuration);
	}
	
	/**
	 * Only the session's store is kept. activate reads it, so this call must happen before
	 * activation.
	 */
	protected synchronized void setSession(RepositorySession session) {
		context.setStore(session.getStore());
	}
	
	protected synchronized void setWidgetFactory(WidgetFactory widgetFactory) {
		context.setWidgetFactory(widgetFactory);
	}
	
	protected synchronized void setIconFactory(DrawableIconFactory iconFactory) {
		context.setIconFactory(iconFactory);
	}
	
	protected synchronized void setShell(Shell shell) {
		context.setShell(shell);
	}
	
	protected synchronized void setContentSelector(ContentSelectorFactory contentSelector) {
		context.setContentSelector(contentSelector);
	}
	
	protected synchronized void addModelExtension(ModelExtension ext) {
		context.addModelExtension(ext);
	}
	protected synchronized void removeModelExtension(ModelExtension ext) {
		context.removeModelExtension(ext);
	}
	
	protected synchronized void addDataProvider(MTDataProvider provider) {
		context.addDataProvider(provider);
	}
	protected synchronized void removeDataProvider(MTDataProvider provider) {
		context.removeDataProvider(provider);
	}
	
	/**
	 * Data types, web widgets, presenters, editors and attribute filters go straight to the shared
	 * attribute helper rather than through Context methods.
	 */
	protected synchronized void addDataType(AttributeDataType type) {
		context.getAttributeHelper().addDataType(type);
	}
	
	protected synchronized void removeDataType(AttributeDataType type) {
		context.getAttributeHelper().removeDataType(type);
	}
	
	protected synchronized void addWebWidget(AttributeWebWidget widget) {
		context.getAttributeHelper().addWebWidget(widget);
	}
	
	protected synchronized void removeWebWidget(AttributeWebWidget widget) {
		context.getAttributeHelper().removeWebWidget(widget);
	}
	
	protected synchronized void addPresenter(AttributePresenter presenter) {
		context.getAttributeHelper().addPresenter(presenter);
	}
	
	protected synchronized void removePresenter(AttributePresenter presenter) {
		context.getAttributeHelper().removePresenter(presenter);
	}
	
	protected synchronized void addEditor(AttributeEditor editor) {
		context.getAttributeHelper().addEditor(editor);
	}
	
	protected synchronized void removeEditor(AttributeEditor editor) {
		context.getAttributeHelper().removeEditor(editor);
	}
	
	protected synchronized void addAttributeFilter(MTAttributeFilterType filter) {
		context.getAttributeHelper().addAttributeFilter(filter);
	}
	
	protected synchronized void removeAttributeFilter(MTAttributeFilterType filter) {
		context.getAttributeHelper().removeAttributeFilter(filter);
	}
	
	protected synchronized void addQueryProvider(MTQueryProvider queryProvider) {
		context.addQueryProvider(queryProvider);
	}
	
	protected synchronized void removeQueryProvider(MTQueryProvider queryProvider) {
		context.removeQueryProvider(queryProvider);
	}
	
	protected synchronized void addDocumentSource(DocumentSource source) {
		context.addDocumentSource(source);
	}
	
	protected synchronized void removeDocumentSource(DocumentSource source) {
		context.removeDocumentSource(source);
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Create a new QueryBuilder.
	 * 
	 * @param enableRowBasedFilters Enable Row (document) based filters for this query.
	 * @param limitFilters Parameter is used to limit the available columns in the column selector.
	 */
	public QueryBuilder createBuilder(boolean enableRowBasedFilters, boolean limitFilters, QueryType...types) {
		// Every builder receives the same context and its attribute helper, and the varargs types
		// array is passed on as given.
		return new QueryBuilderImpl(context, context.getAttributeHelper(), enableRowBasedFilters, limitFilters, types);
	}
	/**
	 * Create a new QueryBuilder. All available filters will be available.
	 * 
	 * @param enableRowBasedFilters Enable Row (document) based filters for this query.
	 */
	public QueryBuilder createBuilder(boolean enableRowBasedFilters, QueryType...types) {
		return createBuilder(enableRowBasedFilters, false, types);
	}
	
	@Override
	public QueryBuilder createBuilder(QueryType...types) {
		return createBuilder(true, types);
	}
	
	@Override
	public QueryBuilder createBuilder() {
		// Passing every QueryType value makes this the same as createBuilder(true, false,
		// QueryType.values()).
		return createBuilder(QueryType.values());
	}
}
