/*
 * Builds actions that turn the selected query results into a new query and open it for editing.
 * getCompatible and getSidebarCompatible pick concrete subclasses from the current query's result
 * type. Each subclass builds its MTQuery through createQuery, starting from the store's current
 * workspace and filtering by the selected values. performAction hands that query to Shell.edit
 * with "EDIT". Any action is enabled once at least one value is selected.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class RelatedQueryAction<T> extends AbstractQueryAction<T> {

	private final MTStore store;

  /**
   * Unhandled result types give an empty list. For models, ModelSubset is added only when the
   * product ticket enables the browser, while ModelSymbols is always added. Each user selection
   * gets three actions: maintainer, reviewer and approver.
   */
  public static List<
      RelatedQueryAction> getCompatible(MTStore store, Shell shell,
          WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values,
          RepositoryConfiguration configuration, ProductTicket ticket) {
		final List<RelatedQueryAction> result = new ArrayList<>();
		getResultType(support.getQuery()).ifPresent(type -> {
			switch (type) {
			case DOCUMENT_TYPE:
				result.add(new DocumentsWithType(store, shell, support, values));
				break;
			case VARIABLE:
				result.add(new DocumentsWithRoot(store, shell, support, values));
				break;
			case USER:
				result.add(new MaintainerOf(store, shell, support, values));
				result.add(new ReviewerOf(store, shell, support, values));
				result.add(new ApproverOf(store, shell, support, values));
				break;
			case MODEL:
				if (ticket.isBrowserEnabled()) {
					result.add(new ModelSubset(store, shell, support, values));
				}
				result.add(new ModelSymbols(store, shell, support, values));
				break;
			}
		});
		return result;
	}

  /**
   * Matches getCompatible for document types, variables and users, but has no MODEL case and takes
   * no ticket. A model result therefore yields an empty list here.
   */
  public static List<
      RelatedQueryAction> getSidebarCompatible(MTStore store, Shell shell,
          WidgetFactory widgetFactory, MTQueryActionProvider.Support support, List values,
          RepositoryConfiguration configuration) {
		final List<RelatedQueryAction> result = new ArrayList<>();    
    getResultType(support.getQuery()).ifPresent(type -> {
			switch (type) {
			case DOCUMENT_TYPE:
				result.add(new DocumentsWithType(store, shell, support, values));
				break;
			case VARIABLE:
				result.add(new DocumentsWithRoot(store, shell, support, values));
				break;
			case USER:
				result.add(new MaintainerOf(store, shell, support, values));
				result.add(new ReviewerOf(store, shell, support, values));
				result.add(new ApproverOf(store, shell, support, values));
				break;
			}
		});
    return result;
  }

	/**
	 * Being private, this constructor limits subclasses to the nested classes, all of which share
	 * the store through getStore.
	 */
	private RelatedQueryAction(MTStore store, Shell shell, String name, Icon icon,
	    MTQueryActionProvider.Support support, List<T> values) {
	  super(shell, name, icon, support, values);
	  this.store = store;
	}

	abstract MTQuery createQuery();

	abstract String getDescription();
	
	MTStore getStore() { return store; }

	@Override
	public Optional<String> getToolTip() {
		// Unlike the lazy related-entities actions, any non-empty selection is accepted. Only an
		// empty one gets the no-selection tooltip.
		if (getValues().isEmpty())
			return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
		return Optional.ofNullable(getDescription());
	}

	@Override
	public boolean isEnabled() {
		return !(getValues().isEmpty());
	}

	@Override
	public void
	    performAction(Component invoker, Point p,
	        MTRemoteChangeHandler errorHandler) {
		// The query is rebuilt on each invocation from the current values and the store's current
		// workspace.
		getShell().edit(createQuery(), "EDIT");
	}
	
	private static class DocumentsWithType extends RelatedQueryAction<MTDocumentType> {

		public DocumentsWithType(MTStore store, Shell shell, MTQueryActionProvider.Support support,
		    List<MTDocumentType> values) {
	    super(store, shell, Babel.getInstance().getString("RelatedQuery.documentsWithTypes"),
	        new HiDpiIcon(URLS.createURL("icon:t24/document_empty.png")), support, values);
    }

		/**
		 * Document-type and variable actions use HIGH priority, and the two model actions use LOW.
		 */
		@Override
		public MTQueryActionProvider.Priority getPriority() { return MTQueryActionProvider.Priority.HIGH; }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("DocumentsWithType.description");
    }

    @Override
    MTQuery createQuery() {
    	// Selects all documents restricted to the selected types. toArray into an
    	// MTDocumentTypeHeader array requires each value to be an instance of that type, or it
    	// throws ArrayStoreException.
    	return getStore().getCurrentWorkspace()
    			.createQuery()
    			.documents()
    			.selectAll()
    			.withTypes(false, getValues().toArray(new MTDocumentTypeHeader[0]));
    }
    
	}
	
	private static class DocumentsWithRoot extends RelatedQueryAction<MTVariable> {

		public DocumentsWithRoot(MTStore store, Shell shell, MTQueryActionProvider.Support support,
		    List<MTVariable> values) {
	    super(store, shell, Babel.getInstance().getString("RelatedQuery.documentsWithRoots"),
	        new HiDpiIcon(URLS.createURL("icon:t24/document_empty.png")), support, values);
    }

		@Override
		public MTQueryActionProvider.Priority getPriority() { return MTQueryActionProvider.Priority.HIGH; }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("DocumentsWithRoot.description");
    }

    @Override
    MTQuery createQuery() {
    	// Selects all documents restricted to the selected variables as document roots.
    	return getStore().getCurrentWorkspace()
    			.createQuery()
    			.documents()
    			.selectAll()
    			.withDocumentRoots(false, getValues().toArray(new MTVariable[0]));
    }
    
	}
	
	private static class ModelSubset extends RelatedQueryAction<MTModel> {

		public ModelSubset(MTStore store, Shell shell, MTQueryActionProvider.Support support,
		    List<MTModel> values) {
	    super(store, shell, Babel.getInstance().getString("RelatedQueryAction.subset"),
	        new HiDpiIcon(URLS.createURL("icon:t24/elements_tree.png")), support, values);
    }

		@Override
		public MTQueryActionProvider.Priority getPriority() { return MTQueryActionProvider.Priority.LOW; }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("ModelSubset.description");
    }

    @Override
    MTQuery createQuery() {
    	// Collects each selected model's UUID through MTHistoryEnabled.getUUID and selects the
    	// model subset for that UUID list.
    	return getStore().getCurrentWorkspace()
    			.createQuery()
    			.models()
    			.selectSubsetByUUID(getValues().stream().map(MTHistoryEnabled::getUUID).collect(Collectors.toList()), false);
    }
    
	}
	
	private static class ModelSymbols extends RelatedQueryAction<MTModel> {

		public ModelSymbols(MTStore store, Shell shell, MTQueryActionProvider.Support support,
		    List<MTModel> values) {
	    super(store, shell, Babel.getInstance().getString("RelatedQueryAction.showSymbols"),
	        new HiDpiIcon(URLS.createURL("icon:t24/objects.png")), support, values);
    }

		@Override
		public MTQueryActionProvider.Priority getPriority() { return MTQueryActionProvider.Priority.LOW; }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("ModelSymbols.description");
    }

    @Override
    MTQuery createQuery() {
    	// Selects the symbols belonging to the selected models. Each value must fit an
    	// MTModelHeader array, as toArray requires.
    	return getStore().getCurrentWorkspace()
    			.createQuery()
    			.symbols()
    			.selectByModels(getValues().toArray(new MTModelHeader[0]));
    }
    
	}

	private static class MaintainerOf extends RelatedQueryAction<MTUser> {

		public MaintainerOf(MTStore store, Shell shell, MTQueryActionProvider.Support support,
		    List<MTUser> values) {
	    super(store, shell, Babel.getInstance().getString("RelatedQueryAction.modelerOf"),
	        new HiDpiIcon(URLS.createURL("icon:t24/pencil.png")), support, values);
    }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("ModelerOf.description");
    }

    @Override
    MTQuery createQuery() {
    	// Selects all models filtered by the selected users as maintainers. ApproverOf and
    	// ReviewerOf follow the same pattern with approvers and reviewers.
    	return getStore().getCurrentWorkspace()
    			.createQuery()
    			.models()
    			.selectAll()
    			.withMaintainers(false, getValues().toArray(new MTUserHeader[0]));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() { return MTQueryActionProvider.Priority.HIGH; }

	}
	
	private static class ApproverOf extends RelatedQueryAction<MTUser> {

		public ApproverOf(MTStore store, Shell shell, MTQueryActionProvider.Support support,
		    List<MTUser> values) {
	    super(store, shell, Babel.getInstance().getString("RelatedQueryAction.approverOf"),
	        new HiDpiIcon(URLS.createURL("icon:t24/hand_thumb_up.png")), support, values);
    }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("ApproverOf.description");
    }

    @Override
    MTQuery createQuery() {
    	return getStore().getCurrentWorkspace()
    			.createQuery()
    			.models()
    			.selectAll()
    			.withApprovers(false, getValues().toArray(new MTUserHeader[0]));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() { return MTQueryActionProvider.Priority.HIGH; }

	}

	private static class ReviewerOf extends RelatedQueryAction<MTUser> {

		public ReviewerOf(MTStore store, Shell shell, MTQueryActionProvider.Support support,
		    List<MTUser> values) {
	    super(store, shell, Babel.getInstance().getString("RelatedQueryAction.reviewerOf"),
	        new HiDpiIcon(URLS.createURL("icon:t24/eyeglasses.png")), support, values);
    }

    @Override
    String getDescription() {
    	return Babel.getInstance().getString("ReviewerOf.description");
    }

    @Override
    MTQuery createQuery() {
    	return getStore().getCurrentWorkspace()
    			.createQuery()
    			.models()
    			.selectAll()
    			.withReviewers(false, getValues().toArray(new MTUserHeader[0]));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() { return MTQueryActionProvider.Priority.HIGH; }

	}

}
