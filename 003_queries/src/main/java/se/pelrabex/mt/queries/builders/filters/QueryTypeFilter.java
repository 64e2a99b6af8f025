/*
 * Lets the user pick which kind of entity a query returns; it is a selection filter that can never
 * be removed and applies to every query. The chosen type, plus a provider identifier for plugin
 * data, is held in two fields. The editor offers one action per type that is both available and
 * enabled. Choosing an action calls setSelectedType, which updates the editor's label and icon and
 * fires a change. apply then rebuilds the query from a cleared state for that type and sorts it by
 * title where it can be sorted, while loadFromQuery copies a query's result type back into the
 * selection.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.plugin.MTDataPresenter;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filter for choosing query type.
 *
 */
public class QueryTypeFilter extends AbstractQueryFilter {
  /**
   * Field initializers run before the constructor body, so the editor already exists when the
   * constructor calls setSelectedType, which writes the editor's text and icon.
   */
  private final DefaultFilterEditor editor = DefaultFilterEditor.fromActionSupplier(
    this::createActions);
  /**
   * Limits the menu to the types given to the constructor; the order of this list does not decide
   * the menu order, which comes from getSortOrder.
   */
  private final List<QueryBuilderFactory.QueryType> availableTypes;
  /**
   * Null only until the constructor's first setSelectedType; after that requireNonNull keeps it
   * set.
   */
  private QueryBuilderFactory.QueryType selectedType;
  /**
   * Only read for PLUGIN_DATA, where it picks the data presenter; null for the other types.
   */
  private String selectedProvider;

  /**
   * Setup.
   *
   * @param context context
   * @param queryTypes available types; the first one is selected initially.
   */
  public QueryTypeFilter(Context context, QueryBuilderFactory.QueryType... queryTypes) {
    super(context);
    editor.setActive(true);
    availableTypes = Arrays.asList(queryTypes);
    // Throws IndexOutOfBoundsException when no types are passed. Because selectedType is still
    // null here, this first call always passes the change check, so the editor is labelled and one
    // change is fired.
    setSelectedType(availableTypes.get(0), null);
  }

  @Override
  public Optional<String> getDescription() {
    return Optional.of(Babel.getInstance().getString("QueryTypeFilter.description"));
  }

  @Override
  public String getName() {
    return "Query Type";
  }

  @Override
  public boolean isSelectionFilter() {
    return true;
  }

  @Override
  public boolean isRemovable() {
    return false;
  }

  @Override
  public boolean isApplicable(MTQuery query) {
    return true;
  }

  @Override
  public boolean isApplied(MTQuery query) {
    // Counts as applied whenever the query has any result type, whichever type that is.
    return !query.getResultTypes().isEmpty();
  }

  @Override
  public void loadFromQuery(MTQuery query) {
    // If no result type is found the current selection is kept. Otherwise the provider stored in
    // the query state is passed along, which only has an effect for PLUGIN_DATA.
    getResultType(query).ifPresent((t) -> {
      setSelectedType(t, query.getState().getProvider());
    });
  }

  @Override
  public MTQuery apply(MTQuery query) {
    // Clearing first means no selection from an earlier type leaks into the new one; each case
    // below then replaces the query.
    query = query.clear();

    switch (selectedType) {
      case ATTRIBUTE_TYPE:
        query = query.attributeTypes().selectAll();
        break;
      case COLOR_SCHEME:
        query = query.colorSchemes().selectAll();
        break;
      case DOCUMENT:
        query = query.documents().selectAll();
        break;
      case DOCUMENT_SOURCES:
        query = query.documentSources().selectAll();
        break;
      case DOCUMENT_TYPE:
        query = query.documentTypes().selectAll();
        break;
      case IMAGE:
        query = query.images().selectAll();
        break;
      case LAYER_TYPE:
        query = query.layerTypes().selectAll();
        break;
      case LIST:
        query = query.lists().selectAll();
        break;
      case MODEL:
        query = query.models().selectAll();
        break;
      case PUBLISH_PROFILE:
        query = query.publishProfiles().selectAll();
        break;
      case SYMBOL:
        query = query.symbols().selectAll();
        break;
      case TIMESTAMP:
        query = query.timestamps().selectAll();
        break;
      case VARIABLE:
        // only limit to document roots by default
        query = query.variables().selectByTypes(Arrays.asList(new String[]
        {
          "mtDocumentRoot"
        }));
        break;
      case SUBSCRIBER:
        query = query.subscribers().selectAll();
        break;
      case ENTITY_PROPERTY:
        query = query.entityProperties().selectAll();
        break;
      case USER:
        query = query.users().selectAll();
        break;
      case PLUGIN_DATA:
        // When a presenter exists for the selected provider, its content for the current
        // repository and workspace becomes the query. Otherwise it falls back to plain plugin data
        // on the cleared query.
        query = getContext().getProviderHelper().
          getDataPresenter(selectedProvider).map((p) -> {
            return p.findContent(getContext().getStore().getCurrentRepository(),
                                 getContext().getStore().
                                 getCurrentWorkspace());
          }).orElse(query.pluginData());
        break;
    }

    // sort by title where the query supports sorting
    if (query instanceof MTSortableQuery) {
      // Only applied to the query kinds that implement MTSortableQuery; the store's current
      // language and the default locale are passed in for the title ordering.
      query = ((MTSortableQuery) query).sort(MTQuery.SortColumn.TITLE, true,
                                             getContext().getStore().
                                             getCurrentLanguage(),
                                             Locale.getDefault());

    }

    return query;
  }

  @Override
  public JComponent getFilterComponent() {
    return editor;
  }

  private void setSelectedType(QueryBuilderFactory.QueryType selectedType, String provider) {
    Objects.requireNonNull(selectedType, "Type cannot be null.");

    // Updates only when the type changes, or when PLUGIN_DATA stays selected with a different,
    // non-null provider. Example: going from PLUGIN_DATA with provider "A" to "B" updates, but
    // PLUGIN_DATA with a null provider does not. Picking the same non-plugin type again fires
    // nothing.
    if (this.selectedType == null || this.selectedType != selectedType
      || (selectedType == QueryBuilderFactory.QueryType.PLUGIN_DATA && provider != null && !provider.
      equals(this.selectedProvider))) {
      this.selectedType = selectedType;
      this.selectedProvider = provider;
      editor.setText(getTypeName(selectedType, provider, getContext().
        getProviderHelper()));

      editor.setExtraIcon(getTypeIcon(16, selectedType, provider, getContext().
        getProviderHelper()));
      // Fired after both fields and the editor are updated, so listeners see the new selection.
      fireChange();
    }
  }

  /**
   * Returns a localized plural label. For PLUGIN_DATA it returns the presenter's plural type name,
   * or "Unknown" if there is no such presenter. providerHelper is only used in that case, which is
   * why createActions passes null for the other types. Enum constants not listed throw
   * IllegalStateException.
   */
  public static String getTypeName(QueryBuilderFactory.QueryType t, String provider,
                                   ProviderHelper providerHelper) {
    switch (t) {
      case ATTRIBUTE_TYPE:
        return Babel.getInstance().getString("QueryTypeFilter.attributeTypes");
      case COLOR_SCHEME:
        return Babel.getInstance().getString("QueryTypeFilter.colorSchemes");
      case DOCUMENT:
        return Babel.getInstance().getString("QueryTypeFilter.documents");
      case DOCUMENT_SOURCES:
        return Babel.getInstance().getString("QueryTypeFilter.documentSources");
      case DOCUMENT_TYPE:
        return Babel.getInstance().getString("QueryTypeFilter.documentTypes");
      case IMAGE:
        return Babel.getInstance().getString("QueryTypeFilter.images");
      case LAYER_TYPE:
        return Babel.getInstance().getString("QueryTypeFilter.layerTypes");
      case LIST:
        return Babel.getInstance().getString("QueryTypeFilter.lists");
      case MODEL:
        return Babel.getInstance().getString("QueryTypeFilter.models");
      case PUBLISH_PROFILE:
        return Babel.getInstance().getString(
          "QueryTypeFilter.publishProfiles");
      case SYMBOL:
        return Babel.getInstance().getString("QueryTypeFilter.objects");
      case TIMESTAMP:
        return Babel.getInstance().getString("QueryTypeFilter.timestamps");
      case VARIABLE:
        return Babel.getInstance().getString("QueryTypeFilter.variables");
      case SUBSCRIBER:
        return Babel.getInstance().getString("QueryTypeFilter.subscribers");
      case ENTITY_PROPERTY:
        return Babel.getInstance().getString(
          "QueryTypeFilter.entityProperties");
      case USER:
        return Babel.getInstance().getString("QueryTypeFilter.users");
      case PLUGIN_DATA:
        return providerHelper.getDataPresenter(provider).map(MTDataPresenter::
          getTypeNamePlural).orElse("Unknown");
      default:
        throw new IllegalStateException("Not a recognixed type: " + t.name());
    }
  }

  public static Icon getTypeIcon(QueryBuilderFactory.QueryType t, String provider,
                                 ProviderHelper providerHelper) {
    // Convenience overload for the 16-pixel size.
    return getTypeIcon(16, t, provider, providerHelper);
  }

  public static Icon getTypeIcon(int size, QueryBuilderFactory.QueryType t, String provider,
                                 ProviderHelper providerHelper) {
    String iconPath = "icon:t" + size + "/";

    switch (t) {
      case ATTRIBUTE_TYPE:
        iconPath += "tab_pane.png";
        break;
      case COLOR_SCHEME:
        iconPath += "painters_palette.png";
        break;
      case DOCUMENT:
        iconPath += "document_empty.png";
        break;
      case DOCUMENT_SOURCES:
        iconPath += "document_empty.png";
        break;
      case DOCUMENT_TYPE:
        iconPath += "tag.png";
        break;
      case IMAGE:
        iconPath += "photo_landscape.png";
        break;
      case LAYER_TYPE:
        iconPath += "layers.png";
        break;
      case LIST:
        iconPath += "list.png";
        break;
      case MODEL:
        iconPath += "document_empty_landscape.png";
        break;
      case PUBLISH_PROFILE:
        iconPath += "newspaper.png";
        break;
      case SYMBOL:
        iconPath += "objects.png";
        break;
      case TIMESTAMP:
        iconPath += "history.png";
        break;
      case VARIABLE:
        iconPath += "folder.png";
        break;
      case SUBSCRIBER:
        iconPath += "user_earth.png";
        break;
      case ENTITY_PROPERTY:
        iconPath += "window_list.png";
        break;
      case USER:
        iconPath += "user.png";
        break;
      case PLUGIN_DATA:
        // Returns the presenter's own icon for the requested size without building a path, or null
        // when there is no presenter for the provider.
        return providerHelper.getDataPresenter(provider).map((p) -> {
          return p.getTypeIcon(size);
        }).orElse(null);
      default:
        iconPath += "document_empty_landscape.png";
        break;
    }

    return new HiDpiIcon(URLS.createURL(iconPath));
  }

  /**
   * Goes through the enum in declaration order and keeps the types that are both available and
   * enabled. PLUGIN_DATA becomes one action per data presenter, keyed by the provider's UUID
   * string. Each action records its sort order and calls setSelectedType when triggered, and the
   * list is sorted at the end.
   */
  private List<Action> createActions() {
    List<Action> result = new ArrayList<>();

    Arrays.asList(QueryBuilderFactory.QueryType.values()).stream().filter(availableTypes::contains).
      filter(this::isEnabled).
      forEachOrdered((type) -> {
        if (type == QueryBuilderFactory.QueryType.PLUGIN_DATA) {
          // add all providers that provide data
          getContext().getProviderHelper().getDataPresenters().forEach((p) -> {
            String provider = p.getProvider().getProviderUUID().toString();
            String presenterName = getTypeName(type, provider, getContext().
                                               getProviderHelper());
            Icon presenterIcon = getTypeIcon(24, type, provider, getContext().
                                             getProviderHelper());

            result.add(new AbstractAction(presenterName, presenterIcon) {
              {
                // Stored as an action value so the comparator can read it; all plugin presenters
                // share one order, so they end up sorted by name.
                putValue("sort-order", getSortOrder(type));
              }

              @Override
              public void actionPerformed(ActionEvent e) {
                setSelectedType(type, provider);
              }
            });
          });
        } else {
          String name = getTypeName(type, null, null);
          Icon icon = getTypeIcon(24, type, null, null);

          result.add(new AbstractAction(name, icon) {
            {
              putValue("sort-order", getSortOrder(type));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
              setSelectedType(type, null);
            }
          });
        }
      });

    result.sort(createComparator());
    return result;
  }

  /**
   * Check if the query type should be presented to the user or not.
   *
   * @param type a query type
   *
   * @return true if we should show it to the user, false if not.
   */
  private boolean isEnabled(QueryBuilderFactory.QueryType type) {
    // Hidden types are left out of the menu even when passed to the constructor, but a query can
    // still be loaded with them.
    switch (type) {
      case COLOR_SCHEME:
      case DOCUMENT:
      case IMAGE:
      case LAYER_TYPE:
      case LIST:
      case PUBLISH_PROFILE:
      case TIMESTAMP:
      case USER:
        return false;

      case SUBSCRIBER:
        // Subscribers are offered only on a remote store and only to a user with the
        // MANAGE_WORKFLOW privilege.
        return getContext().getStore().isRemote()
          && getContext().getStore().getCurrentUser().hasPrivileges(new MTUserHeader.RepositoryPrivilege[]
          {
            MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW
          });

      case ENTITY_PROPERTY:
        // only enable when an information model type is available
        return getContext().getTypeHelper().getModelType(
          "INFORMATION_MODEL").isPresent();

      default:
        return true;
    }
  }

  /**
   * Lower values come first: MODEL 0, SYMBOL 1, and so on. PLUGIN_DATA and the other unlisted
   * types all get 12 and go to the end.
   */
  private Integer getSortOrder(QueryBuilderFactory.QueryType type) {
    switch (type) {
      case ATTRIBUTE_TYPE:
        return 7;
      case DOCUMENT:
        return 2;
      case DOCUMENT_SOURCES:
        return 3;
      case DOCUMENT_TYPE:
        return 5;
      case IMAGE:
        return 8;
      case MODEL:
        return 0;
      case SYMBOL:
        return 1;
      case VARIABLE:
        return 6;
      case SUBSCRIBER:
        return 10;
      case ENTITY_PROPERTY:
        return 11;
      case USER:
        return 9;
      default:
        return 12;
    }
  }

  private Comparator<Action> createComparator() {
    return (a, b) -> {
      // The casts assume every action carries "sort-order", which createActions sets on each one.
      // Equal orders fall back to a case-insensitive name comparison; for example two presenters
      // at order 12 are listed alphabetically.
      int aOrder = (Integer) a.getValue("sort-order");
      int bOrder = (Integer) b.getValue("sort-order");

      if (aOrder == bOrder) {
        return a.getValue(Action.NAME).toString().
          compareToIgnoreCase(
            b.getValue(Action.NAME).toString());
      } else {
        return Integer.compare(aOrder, bOrder);
      }
    };
  }
}
