/*
 * Builds the "create" actions offered for a query's results. getCompatible looks at the query's
 * result type and the current user's privileges, and returns zero or more of the nested
 * subclasses. Each subclass opens its own editor, popup or menu and reports the new item back
 * through the query Support, either as a single added value or as a full result refresh. The base
 * class holds the store and widget factory shared by all subclasses and gives each action its
 * localized label and a plus icon. isEnabled() resolves the result type and passes it to each
 * subclass's own type check. Subclasses that write to the store do the write in a SwingWorker's
 * doInBackground and deliver the result in done().
 */
package se.pelrabex.mt.queries.actions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.plugin.MTDataPresenter;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.Priority;
import se.pelrabex.extensions.store.query.MTQueryActionProvider.Support;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Query action that creates a new item of the query's result type.
 * 
 * @param <T>
 *            type of the query's result values
 */
public abstract class CreateAction<T> extends AbstractQueryAction<T> {

	/**
	 * Used by subclasses for privilege checks and to create items in the current workspace or
	 * repository.
	 */
	protected final MTStore store;
	protected final WidgetFactory widgetFactory;

	/**
	 * Returns an empty list when the query's result type cannot be determined, and also when the
	 * user lacks the privilege a type needs. ATTRIBUTE_TYPE needs MANAGE_FIELDS. SUBSCRIBER needs
	 * MANAGE_WORKFLOW and then yields two actions, one for single subscribers and one for groups.
	 * PLUGIN_DATA and DOCUMENT_SOURCES depend on the presenter and the sources passed in.
	 */
	public static List<CreateAction> getCompatible(MTStore store,
	                                               Shell shell,
	                                               WidgetFactory widgetFactory,
	                                               Support support,
	                                               List values,
	                                               ProviderHelper providerHelper,
	                                               RepositoryConfiguration repositoryConfig,
	                                               Collection<DocumentSource> documentSources) {
		// Read once before the switch. The subscriber actions check the same privilege again in
		// isEnabled, so a privilege lost after this call disables them.
		boolean canManageWorkflow = store.getCurrentUser()
		                                 .hasPrivileges(RepositoryPrivilege.MANAGE_WORKFLOW);
		List<CreateAction> result = new ArrayList<>();
		getResultType(support.getQuery()).ifPresent(t -> {
			switch (t) {
			case MODEL:
				result.add(new Model(store, shell, widgetFactory, support, values));
				break;

			case SYMBOL:
				result.add(new Symbol(store, shell, widgetFactory, support, values));
				break;

			case ATTRIBUTE_TYPE:
				if (store.getCurrentUser()
				         .hasPrivileges(RepositoryPrivilege.MANAGE_FIELDS)) {
					result.add(new AttributeType(store, shell, widgetFactory, support,
					                             values));
				}
				break;

			case DOCUMENT_TYPE:
				result.add(new DocumentType(store, shell, widgetFactory, support, values));
				break;

			case SUBSCRIBER:
				if (canManageWorkflow) {
					result.add(new Subscriber(store, shell, widgetFactory, support, values));
					result.add(new SubscriberGroup(store, shell, widgetFactory, support, values));
				}
				break;

			case VARIABLE:
				result.add(new DocumentRoot(store, shell, widgetFactory, support, values));
				break;

			case PLUGIN_DATA:
				// Adds an action only when a presenter is registered for the query's provider and
				// that presenter reports isCreatable. Otherwise plugin data gets no create action.
				providerHelper.getDataPresenter(support.getQuery().getState().getProvider())
				              .ifPresent(presenter -> {
					              if (presenter.isCreatable()) {
						              result.add(new PluginData(store, shell, widgetFactory,
						                                        support, values, presenter));
					              }
				              });
				break;
			case DOCUMENT_SOURCES:
				// Keeps only sources that have a creator and sorts them by title, ignoring case,
				// so "alpha" comes before "Beta". This is the order of the popup menu built in
				// DocumentSourceLink. If no source has a creator, no action is added.
				List<DocumentSource> sources = documentSources.stream()
				                                              .filter(s -> s.getCreator().isPresent())
				                                              .sorted((a, b) -> a.getTitle()
				                                                                 .compareToIgnoreCase(b.getTitle()))
				                                              .collect(Collectors.toList());
				if (!sources.isEmpty()) {
					result.add(new DocumentSourceLink(store, shell, widgetFactory, support, values,
					                                  sources));
				}
				break;
			}
		});
		return result;
	}

	/**
	 * Private, so only the nested classes can extend it. Every action starts with the same plus
	 * icon; SubscriberGroup overrides getIcon to use a different one.
	 */
	private CreateAction(MTStore store,
	                     Shell shell,
	                     WidgetFactory widgetFactory,
	                     String name,
	                     Support support,
	                     List<T> values) {
		super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/plus.png")), support, values);
		this.store = store;
		this.widgetFactory = widgetFactory;
	}

	/**
	 * Each subclass's check of the resolved result type. Some subclasses also re-check privileges
	 * here, at the time of the call.
	 */
	abstract boolean isEnabled(QueryType type);

	/**
	 * Reports false when the query's result type cannot be determined, without asking the
	 * subclass.
	 */
	@Override
	public boolean isEnabled() {
		return getResultType(getSupport().getQuery()).map(t -> isEnabled(t))
		                                             .orElse(false);
	}

	@Override
	public Priority getPriority() {
		return Priority.HIGH;
	}

	@Override
	public boolean isContextAction() {
		return false;
	}

	/**
	 * Creates a model through the widget factory's new-model dialog. The new model is added to the
	 * result as a single value.
	 */
	private static class Model extends CreateAction<MTModel> {

		public Model(MTStore store,
		             Shell shell,
		             WidgetFactory widgetFactory,
		             Support support,
		             List<MTModel> models) {
			super(store, shell, widgetFactory, Babel.getInstance()
			                                        .getString("CreateAction.model"),
			      support, models);
		}

		@Override
		boolean isEnabled(QueryType type) {
			return type == QueryType.MODEL;
		}

		@Override
		public void performAction(Component component,
		                          Point point,
		                          MTRemoteChangeHandler errorhandler) {

			JDialog widget = widgetFactory.createNewModelWidget((String) null,
			                                                    model -> getSupport().valueAdded(model));
			// Places the dialog over the query's result component, not at the click point used by
			// the popup-based actions.
			widget.setLocationRelativeTo(getSupport().getResultComponent());
			widget.setVisible(true);
		}
	}

	/**
	 * Opens an EditSubscriberPanel in a popup. The saved subscriber is added to the result as a
	 * single value.
	 */
	private static class Subscriber extends CreateAction<MTSubscriber> {

		public Subscriber(MTStore store,
		                  Shell shell,
		                  WidgetFactory widgetFactory,
		                  Support support,
		                  List<MTSubscriber> subscribers) {
			super(store, shell, widgetFactory, Babel.getInstance()
			                                        .getString("CreateAction.subscriber"),
			      support, subscribers);
		}

		@Override
		boolean isEnabled(QueryType type) {
			// Re-checks MANAGE_WORKFLOW on every call, so the action is enabled only while the
			// user still holds it.
			return type == QueryType.SUBSCRIBER && store.getCurrentUser()
			                                            .hasPrivileges(RepositoryPrivilege.MANAGE_WORKFLOW);
		}

		@Override
		public void performAction(Component component,
		                          Point point,
		                          MTRemoteChangeHandler errorhandler) {
			EditSubscriberPanel editor = new EditSubscriberPanel(store);
			// The save runnable runs editor.saveChanges, the cancel runnable does nothing, and the
			// popup's validity check is the editor's own isInputValid.
			getSupport().showPopup(editor, Optional.empty(),
			                       () -> editor.saveChanges(getShell(), subscriber -> getSupport().valueAdded(subscriber)),
			                       () -> {
			                       }, () -> editor.isInputValid(), component, point, false,
			                       false);
		}
	}

	/**
	 * Creates a subscriber group. Its save callback calls resultUpdated instead of valueAdded, so
	 * the whole result is refreshed rather than one value added.
	 */
	private static class SubscriberGroup extends CreateAction<MTSubscriber> {

		public SubscriberGroup(MTStore store,
		                       Shell shell,
		                       WidgetFactory widgetFactory,
		                       Support support,
		                       List<MTSubscriber> subscribers) {
			super(store, shell, widgetFactory, Babel.getInstance()
			                                        .getString("CreateAction.subscriberGroup"),
			      support, subscribers);
		}

		@Override
		boolean isEnabled(QueryType type) {
			return type == QueryType.SUBSCRIBER && store.getCurrentUser()
			                                            .hasPrivileges(RepositoryPrivilege.MANAGE_WORKFLOW);
		}

		@Override
		public Icon getIcon() {
			return new HiDpiIcon(URLS.createURL("icon:t24/users_relation_add.png"));
		}

		@Override
		public void performAction(Component component,
		                          Point point,
		                          MTRemoteChangeHandler errorhandler) {
			EditSubscriberGroupPanel editor = new EditSubscriberGroupPanel(store);
			getSupport().showPopup(editor, Optional.empty(),
			                       () -> editor.saveChanges(getShell(), group -> getSupport().resultUpdated()),
			                       () -> {
			                       }, () -> editor.isInputValid(), component, point, false,
			                       false);
		}
	}

	/**
	 * Creates a symbol from a title and a SymbolVariant chosen in a popup. The actual store write
	 * is done by createSymbol.
	 */
	private static class Symbol extends CreateAction<MTSymbol> {

		public Symbol(MTStore store,
		              Shell shell,
		              WidgetFactory widgetFactory,
		              Support support,
		              List<MTSymbol> symbols) {
			super(store, shell, widgetFactory, Babel.getInstance()
			                                        .getString("CreateAction.symbol"),
			      support, symbols);
		}

		@Override
		boolean isEnabled(QueryType type) {
			return type == QueryType.SYMBOL;
		}

		/**
		 * The popup opened by the most recent performAction, kept so the chooser callback can
		 * dispose it. A second performAction on the same instance replaces it.
		 */
		private JDialog chooserDialog;

		@Override
		public void performAction(Component component,
		                          Point point,
		                          MTRemoteChangeHandler errorhandler) {

			JPanel panel = new JPanel(new VerticalLayout());
			ChooserWidget<SymbolVariant> chooser = widgetFactory.getChooserWidget(SymbolVariant.class);

			JTextField titleField = new JTextField(Babel.getInstance()
			                                            .getString("CreateAction.newSymbol"));
			titleField.setFont(titleField.getFont()
			                             .deriveFont(14f));
			panel.add(titleField);
			panel.add(Box.createVerticalStrut(5));
			panel.add(chooser.getChooserComponent(), BorderLayout.NORTH);
			// Deferred to a later turn of the event queue so selecting the text and requesting
			// focus happen after the popup is shown. requestFocusInWindow has no effect on a
			// component that is not yet displayable.
			SwingUtilities.invokeLater(() -> {
				titleField.selectAll();
				titleField.requestFocusInWindow();
			});

			// The same callback is given to the chooser and to findChosenValue in the popup's OK
			// runnable, so either route ends in createSymbol with the trimmed title.
			ChooserCallback<SymbolVariant> performStoreSymbol = variants -> {
				// chooserDialog stays null until showPopup returns, so the callback checks it
				// before disposing.
				if (chooserDialog != null) {
					chooserDialog.dispose();
				}
				createSymbol(variants, titleField.getText()
				                                 .trim(),
				             errorhandler);
			};
			chooser.setCallback(performStoreSymbol);
			chooserDialog = getSupport().showPopup(panel, Optional.empty(), () -> {
				chooser.findChosenValue(performStoreSymbol);
			}, () -> {
			}, () -> true, component, point, true, true);
		}

		/**
		 * Does nothing when no variant was chosen, and uses only the first variant of the list. In
		 * the background it creates the symbol under a random UUID, sets the same title for each
		 * current language and saves it. done() then adds the symbol to the result.
		 */
		private void createSymbol(List<SymbolVariant> variants,
		                          String title,
		                          MTRemoteChangeHandler errorhandler) {
			if (variants.isEmpty()) {
				return;
			}
			SwingWorker<MTCompleteSymbol, Void> worker = new SwingWorker<MTCompleteSymbol, Void>() {
				@Override
				protected MTCompleteSymbol doInBackground() throws Exception {
					MTCompleteSymbol symbol = store.getCurrentWorkspace()
					                               .createSymbol(variants.get(0),
					                                             UUID.randomUUID()
					                                                 .toString());
					store.getCurrentLanguages()
					     .forEach(lang -> symbol.setTitle(lang, title));
					symbol.save();
					return symbol;
				}

				@Override
				protected void done() {
					try {
						getSupport().valueAdded(get());
					} catch (ExecutionException | InterruptedException ex) {
						// Remote change conflicts go to the handler's remoteChangeException. Any
						// other failure is passed to unknownError and then rethrown as a
						// RuntimeException from done().
						if (ex.getCause() instanceof MTRemoteChangeException) {
							errorhandler.remoteChangeException((MTRemoteChangeException) ex.getCause());
						} else {
							errorhandler.unknownError(ex);
							throw new RuntimeException(ex);
						}
					}
				}

			};
			worker.execute();
		}

	}

	/**
	 * Creates the attribute type with a random UUID and two null arguments as soon as the action
	 * runs, before any editing. It then hands the new type to the shell's editor.
	 */
	private static class AttributeType extends CreateAction<MTAttributeType> {

		public AttributeType(MTStore store,
		                     Shell shell,
		                     WidgetFactory widgetFactory,
		                     Support support,
		                     List<MTAttributeType> types) {
			super(store, shell, widgetFactory, Babel.getInstance()
			                                        .getString("CreateAction.attributeType"),
			      support, types);
		}

		@Override
		boolean isEnabled(QueryType type) {
			return type == QueryType.ATTRIBUTE_TYPE;
		}

		@Override
		public void performAction(Component component,
		                          Point point,
		                          MTRemoteChangeHandler errorhandler) {
			MTAttributeType newType = store.getCurrentRepository()
			                               .createAttributeType(UUID.randomUUID()
			                                                        .toString(),
			                                                    null, null);
			// Swing converts the passed Point in place, from the component's coordinates to screen
			// coordinates, before its x and y go to edit.
			SwingUtilities.convertPointToScreen(point, component);
			getShell().edit(newType, point.x, point.y, null,
			                attr -> getSupport().valueAdded(attr));
		}
	}

	/**
	 * Creates a document type from a title typed into a popup next to a tag icon.
	 */
	private static class DocumentType extends CreateAction<MTDocumentType> {

		public DocumentType(MTStore store,
		                    Shell shell,
		                    WidgetFactory widgetFactory,
		                    Support support,
		                    List<MTDocumentType> types) {
			super(store, shell, widgetFactory, Babel.getInstance()
			                                        .getString("CreateAction.documentType"),
			      support, types);
		}

		@Override
		boolean isEnabled(QueryType type) {
			return type == QueryType.DOCUMENT_TYPE;
		}

		@Override
		public void performAction(Component component,
		                          Point point,
		                          MTRemoteChangeHandler errorhandler) {
			JPanel panel = new JPanel(new HorizontalLayout());
			JTextField titleField = new JTextField(Babel.getInstance()
			                                            .getString("CreateAction.newDocumentType"));
			titleField.setFont(titleField.getFont()
			                             .deriveFont(14f));
			titleField.setColumns(30);
			// Selects the default text so that typing replaces it.
			titleField.selectAll();

			panel.add(new JLabel(new HiDpiIcon(URLS.createURL("icon:t24/tag.png"))));
			panel.add(Box.createHorizontalStrut(5));
			panel.add(titleField);

			getSupport().showPopup(panel, Optional.empty(), () -> {
				String title = titleField.getText();
				// A blank or whitespace-only title closes the popup without creating anything. A
				// non-blank title is stored as typed, including any leading or trailing spaces.
				if (!title.trim()
				          .isEmpty()) {
					// Creates the type under a random UUID, gives it the same title in each
					// current language and saves it. done() adds it to the result; a failure is
					// rethrown as a RuntimeException without involving the error handler.
					SwingWorker<MTDocumentType, Void> worker = new SwingWorker<MTDocumentType, Void>() {
						@Override
						protected MTDocumentType doInBackground() throws Exception {
							MTDocumentType type = store.getCurrentRepository()
							                           .createDocumentType(UUID.randomUUID()
							                                                   .toString());
							store.getCurrentLanguages()
							     .stream()
							     .forEach(lang -> type.setTitle(lang, title));
							type.save();
							return type;
						}

						@Override
						protected void done() {
							try {
								getSupport().valueAdded(get());

							} catch (ExecutionException | InterruptedException ex) {
								throw new RuntimeException(ex);
							}
						}

					};
					worker.execute();
				}
			}, () -> {
			}, () -> true, component, point, true, true);
		}
	}

	/**
	 * Creates a document root as a variable before the editor opens.
	 */
	private static class DocumentRoot extends CreateAction<MTVariable> {

		public DocumentRoot(MTStore store,
		                    Shell shell,
		                    WidgetFactory widgetFactory,
		                    Support support,
		                    List<MTVariable> types) {
			super(store, shell, widgetFactory, Babel.getInstance()
			                                        .getString("CreateAction.documentRoot"),
			      support, types);
		}

		@Override
		boolean isEnabled(QueryType type) {
			return type == QueryType.VARIABLE;
		}

		@Override
		public void performAction(Component component,
		                          Point point,
		                          MTRemoteChangeHandler errorhandler) {

			// The variable's second argument is the first 8 characters of a random UUID string,
			// for example "3f2a9c1e" from "3f2a9c1e-…".
			MTVariable root = store.getCurrentRepository()
			                       .createVariable("mtDocumentRoot", UUID.randomUUID()
			                                                             .toString()
			                                                             .substring(0, 8));

			EditDocumentRootPanel editor = new EditDocumentRootPanel(root);
			// The save callback adds root itself, not the value the editor passes back.
			JDialog dialog = getSupport().showPopup(editor, Optional.empty(),
			                                        () -> editor.saveChanges(getShell(),
			                                                                 variable -> getSupport().valueAdded(root)),
			                                        () -> {
			                                        }, () -> true, component, point, true, true);
			// The editor receives the popup only when showPopup returned a UIPopup; for any other
			// dialog, setPopup is not called.
			if (dialog instanceof UIPopup) {
				editor.setPopup((UIPopup) dialog);
			}
		}
	}

	/**
	 * Offers document creation from the sources that getCompatible already filtered and sorted.
	 */
	private static class DocumentSourceLink extends CreateAction<Document> {
		private final Shell shell;
		private final List<DocumentSource> sources;

		public DocumentSourceLink(MTStore store,
		                          Shell shell,
		                          WidgetFactory widgetFactory,
		                          Support support,
		                          List<Document> values,
		                          List<DocumentSource> sources) {
			super(store, shell, widgetFactory, Babel.getInstance()
			                                        .getString("CreateAction.document"),
			      support, values);
			this.shell = shell;
			this.sources = sources;
		}

		@Override
		boolean isEnabled(QueryType type) {
			return type == QueryType.DOCUMENT_SOURCES;
		}

		@Override
		public void performAction(Component component,
		                          Point point,
		                          MTRemoteChangeHandler error) {
			// One source with exactly one kind runs that kind's action at once, with no menu. Any
			// other case shows a menu of every kind of every source, in source order; for example,
			// one source with two kinds, or two sources with one kind each, gives a two-item menu.
			// A source without a creator counts as zero kinds.
			if (sources.size() == 1 && sources.get(0)
			                                  .getCreator()
			                                  .map(c -> c.getKinds()
			                                             .size())
			                                  .orElse(0) == 1) {
				createActions(sources.get(0)).get(0)
				                             .actionPerformed(new ActionEvent(this,
				                                                              ActionEvent.ACTION_FIRST,
				                                                              null));
			} else {
				JPopupMenu menu = new JPopupMenu();
				sources.stream()
				       .flatMap(s -> createActions(s).stream())
				       .forEach(menu::add);
				menu.show(component, point.x, point.y);
			}
		}

		/**
		 * Builds one action per creator kind, with the kind's title and icon, and returns an empty
		 * list when the source has no creator. So the get() inside is reached only for sources
		 * that have a creator. Triggering an action creates a document of that kind and opens it
		 * in the shell's editor, and the edited document is then added to the result.
		 */
		private List<Action> createActions(DocumentSource source) {
			return source.getCreator()
			             .map(c -> c.getKinds()
			                        .stream())
			             .orElse(Stream.empty())
			             .map(kind -> new AbstractAction(kind.getTitle(),
			                                             new HiDpiIcon(kind.getIcon())) {
				             @Override
				             public void actionPerformed(ActionEvent event) {
					             Document document = source.getCreator()
					                                       .get()
					                                       .create(kind.getId());
					             shell.edit(document, null,
					                        doc -> getSupport().valueAdded(doc));
				             }
			             })
			             .collect(Collectors.toList());
		}
	}

	/**
	 * Delegates creation to the plugin's data presenter; its label is the localized pattern
	 * formatted with the presenter's type name.
	 */
	private static class PluginData extends CreateAction<MTPluginData> {

		private final MTDataPresenter presenter;

		public PluginData(MTStore store,
		                  Shell shell,
		                  WidgetFactory widgetFactory,
		                  Support support,
		                  List<MTPluginData> datas,
		                  MTDataPresenter presenter) {
			super(store, shell, widgetFactory, String.format(Babel.getInstance()
			                                                      .getString("CreateAction.pluginData"),
			                                                 presenter.getTypeName()),
			      support, datas);
			this.presenter = presenter;
		}

		@Override
		boolean isEnabled(QueryType type) {
			return type == QueryType.PLUGIN_DATA;
		}

		@Override
		public void performAction(Component component,
		                          Point point,
		                          MTRemoteChangeHandler errorhandler) {
			// Refreshes the whole result after creation instead of adding one value.
			presenter.create(component, point, presentable -> getSupport().resultUpdated());
		}

	}

}
