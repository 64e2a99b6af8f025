/*
 * Holds the services and helpers that query builders share; package-private setters and add/remove
 * methods fill it in, and public getters read it. Single services sit in atomic references, so a
 * getter returns null until its setter has run and afterwards returns the latest value set.
 * Multi-valued services sit in copy-on-write lists, so adding or removing while another thread
 * iterates never disturbs an iteration already in progress.
 */
package se.pelrabex.mt.queries.builders;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.TypeHelper;

public class Context {
	/**
	 * The three helpers are built once with the context and never replaced, so callers may keep
	 * the returned instances. Model extensions and data providers are passed on to the type and
	 * provider helpers rather than stored here.
	 */
	private final TypeHelper typeHelper = new TypeHelper();
	private final ProviderHelper  providerHelper = new ProviderHelper();
	private final AttributeHelper attributeHelper = new AttributeHelper();
	private final Collection<DocumentSource> documentSources = new CopyOnWriteArrayList<>();
	/**
	 * Each reference starts empty. Replacing a service only swaps the reference, and nothing here
	 * notifies readers that it changed.
	 */
	private final AtomicReference<MTStore> store = new AtomicReference<>();
	private final AtomicReference<WidgetFactory> widgetFactory = new AtomicReference<>();
	private final AtomicReference<DrawableIconFactory> iconFactory = new AtomicReference<>();
	private final AtomicReference<Shell> shell = new AtomicReference<>();
	private final AtomicReference<ContentSelectorFactory> contentSelector = new AtomicReference<>();
	private final AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<>();
	private List<MTQueryProvider> queryProviders = new CopyOnWriteArrayList<>();
	
	/**
	 * Setters are package-private, so only code in this package, such as the factory's binding
	 * methods, can change what the context holds.
	 */
	void setStore(MTStore store) {
		this.store.set(store);
	}
	void setWidgetFactory(WidgetFactory widgetFactory) {
		this.widgetFactory.set(widgetFactory);
	}
	void setIconFactory(DrawableIconFactory iconFactory) {
		this.iconFactory.set(iconFactory);
	}
	void setShell(Shell shell) {
		this.shell.set(shell);
	}
	void setContentSelector(ContentSelectorFactory contentSelector) {
		this.contentSelector.set(contentSelector);
	}
	void setConfiguration(RepositoryConfiguration configuration) {
		this.configuration.set(configuration);
	}
	void addModelExtension(ModelExtension ext) {
		typeHelper.addModelExtension(ext);
	}
	void removeModelExtension(ModelExtension ext) {
		typeHelper.removeModelExtension(ext);
	}
	void addDataProvider(MTDataProvider dataProvider) {
		providerHelper.addDataProvider(dataProvider);
	}
	void removeDataProvider(MTDataProvider dataProvider) {
		providerHelper.removeDataProvider(dataProvider);
	}
	void addQueryProvider(MTQueryProvider queryProvider) {
		queryProviders.add(queryProvider);
	}
	void removeQueryProvider(MTQueryProvider queryProvider) {
		queryProviders.remove(queryProvider);
	}
	/**
	 * Adding the same source twice keeps two entries, and one remove call drops only the first of
	 * them. Removing a source that was never added leaves the list unchanged.
	 */
	void addDocumentSource(DocumentSource source) {
		this.documentSources.add(source);
	}
	void removeDocumentSource(DocumentSource source) {
		this.documentSources.remove(source);
	}
	public TypeHelper getTypeHelper() {
		return typeHelper;
	}
	public AttributeHelper getAttributeHelper() {
		return attributeHelper;
	}
	public MTStore getStore() {
		return store.get();
	}
	public WidgetFactory getWidgetFactory() {
		return widgetFactory.get();
	}
	public Shell getShell() {
		return shell.get();
	}
	public DrawableIconFactory getIconFactory() {
		return iconFactory.get();
	}
	public ContentSelectorFactory getContentSelector() {
		return contentSelector.get();
	}
	public ProviderHelper getProviderHelper() {
		return providerHelper;
	}
	public RepositoryConfiguration getConfiguration() {
		return configuration.get();
	}
	/**
	 * The unmodifiable wrapper is a view over the live list. Callers cannot add or remove
	 * providers through it, but they see later changes made through addQueryProvider and
	 * removeQueryProvider.
	 */
	public List<MTQueryProvider> getQueryProviders() {
		return Collections.unmodifiableList(queryProviders);
	}
	public Collection<DocumentSource> getDocumentSources() {
		return Collections.unmodifiableCollection(documentSources);
	}
}
