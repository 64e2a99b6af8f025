/*
 * Offers, for a single selected query result, submenus of entities related to it, and opens
 * whichever one the user picks. getCompatible chooses the concrete actions from the query's result
 * type and its select-unused state. Each action is lazy and does nothing when invoked itself.
 * Instead loadLazyActions calls loadContainers on the one selected value and wraps each returned
 * container in a child action that calls openContainer. ToModels and ToSymbols supply the name,
 * icon and opening behaviour for model and symbol containers, and the leaf classes only load
 * containers and give a description.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * T is the type of the selected values and C is the type of the related containers listed in the
 * submenu.
 */
public abstract class RelatedEntitiesAction<T, C> extends AbstractQueryAction<T> {

	/**
	 * Returns an empty list when the query has no result type or a type not handled below. When
	 * the query selects unused entries, the usage-based actions are left out. A symbol query then
	 * gets only SymbolBreaksDownTo, and a document-source query gets nothing. The raw values list
	 * is passed unchecked to each constructor.
	 */
	public static List<RelatedEntitiesAction> getCompatible(MTStore store,
	    Shell shell, WidgetFactory widgetFactory, MTQueryActionProvider.Support support,
	    List values) {

		final List<RelatedEntitiesAction> result = new ArrayList<>();
		@SuppressWarnings("unused")
    final boolean unused = support.getQuery().getState().isSelectUnused();
		getResultType(support.getQuery()).ifPresent(type -> {
			switch (type) {
			case SYMBOL:
				if (!unused) {
					result.add(new SymbolUsedIn(shell, support, values));
				}
				result.add(new SymbolBreaksDownTo(shell, support, values));
				break;
			case MODEL:
				result.add(new ModelBreaksDownTo(shell, support, values));
				break;
			case DOCUMENT_SOURCES:
				if (!unused) {
					result.add(new DocumentsOnModels(store, shell, support, values));
					result.add(new DocumentsOnSymbols(store, shell, support, values));
				}
				break;
			}
		});
		return result;
	}

	/**
	 * Being private, this constructor limits subclasses to the nested classes in this file.
	 */
	private RelatedEntitiesAction(Shell shell, String name, Icon icon,
	    MTQueryActionProvider.Support support, List<T> values) {
	  super(shell, name, icon, support, values);
	}

	/**
	 * ToModels and ToSymbols both return true here for every query type.
	 */
	abstract boolean
	    isEnabled(QueryBuilderFactory.QueryType type);

	abstract void
	    openContainer(C container);

	abstract List<C>
	    loadContainers(T value);

	abstract String
	    getContainerName(C container);

	abstract Icon
	    getContainerIcon(C container);

	abstract String getDescription();

	@Override
	public void
	    performAction(Component invoker, Point p,
	        MTRemoteChangeHandler errorHandler) {

			/*
			 * do nothing since this is a lazy action; the loaded child actions
			 * do the work
			 */
	}

	@Override
	public Optional<String> getToolTip() {
		// With zero or two or more selected values, the tooltip explains why the action is
		// disabled. Otherwise it shows the description, and a null description gives an empty
		// Optional.
		if (1 != getValues().size())
			return Optional.of(Babel.getInstance()
			    .getString("AbstractQueryAction.noSingleSelection"));
		return Optional.ofNullable(getDescription());
	}

	@Override
	public boolean isEnabled() {
		// loadLazyActions reads only index 0, so it relies on this exactly-one rule.
		return 1 == getValues().size();
	}

	@Override
	public boolean isLazy() {
		return true;
	}

	@Override
	public List<MTQueryActionProvider.QueryAction> loadLazyActions() {

		// Containers are loaded on each call, from the single selected value. An empty list gives
		// a submenu with no entries. Each child reuses this action's shell, support and values. It
		// is always enabled and named after its container, and clicking it calls back into this
		// action's openContainer.
		return loadContainers(getValues().get(0)).stream().map(container -> {
			return new AbstractQueryAction<T>(getShell(),
			    getContainerName(container), getContainerIcon(container),
			    getSupport(), getValues()) {

				@Override
				public boolean isEnabled() {
					return true;
				}

				@Override
				public void performAction(Component invoker, Point p,
				    MTRemoteChangeHandler errorHandler) {
					openContainer(container);

				}

				@Override
				public int compareTo(MTQueryActionProvider.QueryAction o) {
					// Children sort by name ignoring case, so "alpha" comes before "Beta".
					return getName().compareToIgnoreCase(o.getName());
				}
			};
		}).collect(Collectors.toList());
	}

	/**
	 * Containers are model headers, titled by their title and opened directly in the shell.
	 */
	private static abstract class ToModels<T>
	    extends RelatedEntitiesAction<T, MTModelHeader> {

		public ToModels(Shell shell, String name, Icon icon, MTQueryActionProvider.Support support,
		    List<T> values) {
	    super(shell, name, icon, support, values);
    }

		@Override
		boolean
		    isEnabled(QueryBuilderFactory.QueryType type) {
			return true;
		}

		@Override
		void
		    openContainer(MTModelHeader container) {
			getShell().open(container);

		}

		@Override
		String
		    getContainerName(MTModelHeader container) {
			return container.getTitle();
		}

		@Override
		Icon
		    getContainerIcon(MTModelHeader container) {
			// The icon URL is "icon:model/24/" followed by the model header's type ID.
			return new HiDpiIcon(URLS
			    .createURL("icon:model/24/" + container.getTypeID()));
		}

	}

	/**
	 * Containers are symbol headers. The leaf subclass must still supply openContainer.
	 */
	private static abstract class ToSymbols<T>
	    extends RelatedEntitiesAction<T, MTSymbolHeader> {

		public ToSymbols(Shell shell, String name, Icon icon, MTQueryActionProvider.Support support,
		    List<T> values) {
	    super(shell, name, icon, support, values);
    }

		@Override
		boolean
		    isEnabled(QueryBuilderFactory.QueryType type) {
			return true;
		}

		@Override
		String
		    getContainerName(MTSymbolHeader container) {
			return container.getTitle();
		}

		@Override
		Icon
		    getContainerIcon(MTSymbolHeader container) {
			// Only the first variant of the symbol's type is used, cast to SymbolVariant. A type
			// with no variants would throw IndexOutOfBoundsException.
			return new HiDpiIcon(URLS.createURL("icon:symbol/24/"
			    + ((SymbolVariant) container.getType().getVariants().get(0)).getID()));
		}

	}

	private static class SymbolUsedIn extends ToModels<MTSymbol> {

		public SymbolUsedIn(Shell shell, MTQueryActionProvider.Support support, List<MTSymbol> values) {
	    super(shell, Babel.getInstance().getString("RelatedEntitiesAction.symbolUsedIn"),
	        new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png")),
	        support, values);
    }

    @Override
    List<MTModelHeader>
    loadContainers(MTSymbol symbol) {
    	// Copies the keys of the participation map into a new list, so the order follows that
    	// map's key iteration and is not sorted.
    	return new ArrayList<>(symbol.findParticipatesInModels().keySet());
    }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("SymbolUsedIn.description");
    }
    
	}

	private static class SymbolBreaksDownTo extends ToModels<MTSymbol> {

		public SymbolBreaksDownTo(Shell shell, MTQueryActionProvider.Support support,
		    List<MTSymbol> values) {
	    super(shell, Babel.getInstance().getString("RelatedEntitiesAction.symbolBreaksDownTo"),
	        new HiDpiIcon(URLS.createURL("icon:t24/nav_down.png")), support, values);
    }

    @Override
    List<MTModelHeader>
    loadContainers(MTSymbol symbol) {
    	// The breakdown headers are returned as given, with no sorting here.
    	return symbol.findBreakdownHeaders();
    }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("SymbolBreaksDownTo.description");
    }
	}
	
	private static class DocumentsOnModels extends ToModels<Document> {

		private final MTStore store;

		public DocumentsOnModels(MTStore store, Shell shell, MTQueryActionProvider.Support support,
		    List<Document> values) {
			super(shell, Babel.getInstance().getString("RelatedEntitiesAction.documentsOnModels"),
			    new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png")),
			    support, values);
			this.store = store;
		}

    @Override
    List<MTModelHeader>
    loadContainers(Document document) {
			// Runs a model query in the current workspace filtered by this document's global ID.
			// The header iterator is then collected into a list.
			return store
				.getCurrentWorkspace()
				.createQuery()
				.models()
				.selectAll()
				.withDocuments(new Document.DocumentID[] { document.getGlobalID() })
				.execute()
				.getHeaderIterator(MTModelHeader.class)
				// Stream the iterator
				.stream()
				// Collect to a list
				.collect(Collectors.toList());
    }

		@Override
    String getDescription() {
    	return Babel.getInstance().getString("DocumentsOnModels.description");
    }

	}
	private static class DocumentsOnSymbols extends ToSymbols<Document> {

		private final MTStore store;

		public DocumentsOnSymbols(MTStore store, Shell shell, MTQueryActionProvider.Support support,
		    List<Document> values) {
			super(shell, Babel.getInstance().getString("RelatedEntitiesAction.documentsOnSymbols"),
			    new HiDpiIcon(URLS.createURL("icon:t24/objects.png")), support, values);
			this.store = store;
		}

    @Override
    List<MTSymbolHeader>
    loadContainers(Document document) {
			// Same query as DocumentsOnModels but over symbols, returning symbol headers.
			return store
				.getCurrentWorkspace()
				.createQuery()
				.symbols()
				.selectAll()
				.withDocuments(new Document.DocumentID[] { document.getGlobalID() })
				.execute()
				.getHeaderIterator(MTSymbolHeader.class)
				// Stream the iterator
				.stream()
				// Collect to a list
				.collect(Collectors.toList());
    }

    @Override
		void
		    openContainer(MTSymbolHeader container) {
			// Opens the symbol for editing with the "documents" argument, unlike models, which go
			// to Shell.open.
			getShell().edit(container, "documents");
    }

		@Override
    String getDescription() {
    	return Babel.getInstance().getString("DocumentsOnSymbols.description");
    }

	}
	private static class ModelBreaksDownTo extends ToModels<MTModel> {

		public ModelBreaksDownTo(Shell shell, MTQueryActionProvider.Support support, List<MTModel> values) {
	    super(shell, Babel.getInstance().getString("RelatedEntitiesAction.modelBreaksDownTo"),
	        new HiDpiIcon(URLS.createURL("icon:t24/nav_down.png")), support, values);
    }

    @Override
    List<MTModelHeader>
    loadContainers(MTModel model) {
    	// Unlike the other loaders, this one sorts breakdowns by title ignoring case, e.g. "beta"
    	// before "Gamma".
    	return model.findBreakdowns().stream()
        .sorted((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()))
        .collect(Collectors.toList());
    }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("ModelBreaksDownTo.description");
    }

	}

}
