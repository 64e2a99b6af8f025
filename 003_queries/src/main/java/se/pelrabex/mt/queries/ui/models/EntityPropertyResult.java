/*
 * Presents entity properties as table rows with nine result columns, while the column filter
 * exposes title, definition, entity and home model. Cell text, row icons and comparators come from
 * switches on Column.valueOfId, and the comparators sort on the same text the cells show, with a
 * few differences. Editing a row opens the property's home model, or otherwise its first model, in
 * the shell. Selections are transferred as an EntityPropertyList. No store listener is registered
 * here, so store changes do not update the rows through this class.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.EntityPropertyList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Query for entity properties
 *
 */
public class EntityPropertyResult extends QueryResultModel<MTEntityProperty, Long>
{

  /**
   * Create a new entity property result model
   * @param store the current mt store
   * @param conf the configuration store
   * @param shell the shell source
   * @param query the base query
   * @param showAll show all translated values
   * @param attrHelper the attribute helper
   */
  public EntityPropertyResult(final MTStore store,
                             final RepositoryConfiguration conf,
                             final Shell shell,
                             final MTQuery query,
                             final boolean showAll,
                             final AttributeHelper attrHelper)
  {
    // No listener is registered after super, unlike the document type model, so the rows come only
    // from the query.
    super(MTEntityProperty.class, query, showAll, store, conf, shell, attrHelper);
    // Positions 0 to 3 for TITLE, DEFINITION, ENTITY and HOME_MODEL; PRIMARY_KEY,
    // ENTITY_DEFINITION, MODELS and both prefix columns map to empty.
    setColumnFilter(column -> 
    Optional.of(Arrays.asList(Column.TITLE.getId(),
                                                  Column.DEFINITION.getId(),
                                                  Column.ENTITY.getId(),
                                                  Column.HOME_MODEL.getId()).indexOf(column)).
             flatMap(i -> i.intValue() < 0 ?
                 Optional.empty() :
                 Optional.of(i)));
  }

  /**
   * Entity property columns have no prepared attribute, so every column id yields empty.
   */
  @Override
  protected Optional<PreparedAttribute> getPresentablePreparedAttribute(final MTEntityProperty result,
                                                                        final String columnId,
                                                                        final MTLanguage language)
  {
    return Optional.empty();
  }

  /**
   * No column is edited through a prepared attribute; editResult opens a model instead.
   */
  @Override
  protected Optional<PreparedAttribute> getEditablePreparedAttribute(final MTEntityProperty result,
                                                                     final String columnId,
                                                                     final MTLanguage language)
  {
    return Optional.empty();
  }

  @Override
  public List<String> getResultColumns()
  {
    // Display order of the nine columns. ID is not among them, and getResultValue has no case for
    // it either.
    return Arrays.asList(Column.TITLE.getId(),
                         Column.DEFINITION.getId(),
                         Column.PRIMARY_KEY.getId(),
                         Column.ENTITY.getId(),
                         Column.ENTITY_DEFINITION.getId(),
                         Column.HOME_MODEL.getId(),
                         Column.MODELS.getId(),
                         Column.ENTITY_PREFIX.getId(),
                         Column.MODEL_PREFIX.getId());
  }

  @Override
  public Long getResultId(final MTEntityProperty result)
  {
    return result.getID();
  }

  @Override
  public QueryBuilder.RowId getResultRowId(MTEntityProperty result)
  {
    // Rows are identified by UUID for the query builder, separate from the numeric ID returned by
    // getResultId.
    return new QueryBuilder.RowId()
    {
      public Optional<String> string()
      {
        return Optional.of(result.getUUID());
      }
    };
  }

  @Override
  public Object getResultValue(MTEntityProperty result,
                               String id,
                               MTLanguage language)
  {
    // Placeholders differ by column: the primary key shows "X" or a single space, a missing entity
    // definition shows "N/A", a missing home model shows a space, and a missing home model prefix
    // gives null. ID and unknown ids give null.
    return Column.valueOfId(id).map(column -> {
      switch(column)
      {
        case TITLE:
          return result.getTitle();
        case DEFINITION:
          return result.getDefinition();
        case PRIMARY_KEY:
          return result.isPrimaryKey() ? "X" : " ";
        case ENTITY:
          return result.getSymbol().getTitle();
        case ENTITY_DEFINITION:
          return result.getEntityDefinition().orElse("N/A");
        case MODELS:
          return getModelsString(result.getModels(), result.getHomeModel());
        case HOME_MODEL:
          return result.getHomeModel().map(MTNamedObject::getTitle).orElse(" ");
        case ENTITY_PREFIX:
          return result.getSymbol().getPrefix();
        case MODEL_PREFIX:
          return result.getHomeModel().map(MTDataObject::getPrefix).orElse(null);
      }
      return null;
    }).orElse(null);
  }

  @Override
  public List<Object> getExpandedResultValue(final MTEntityProperty result,
                                             final String ID,
                                             final MTLanguage language)
  {
    // Each cell expands to a single-element list holding the plain value, including the HTML
    // models string.
    return Arrays.asList(getResultValue(result, ID, language));
  }

  @Override
  public Icon getResultIcon(MTEntityProperty result, String id)
  {
    // Only TITLE has a row icon; other columns and unknown ids give null.
    return Column.valueOfId(id).map(column -> {
      switch(column)
      {
        case TITLE:
          return new HiDpiIcon(URLS.createURL("icon:t24/window_list.png"));
      }
      return null;
    }).orElse(null);
  }

  @Override
  public Icon getResultColumnIcon(String id)
  {
    // No column of this model has a header icon.
    return null;
  }

  @Override
  protected String getDefaultSortColumn()
  {
    return Column.TITLE.getId();
  }

  @Override
  protected Comparator<MTEntityProperty> getComparator(final String id)
  {
    // A missing entity definition sorts as "" rather than the displayed "N/A". MODELS sorts on
    // plain comma-joined titles without the HTML or bold markup. Unmatched columns return null,
    // which map turns into empty, so super's comparator is used.
    return Column.valueOfId(id).map(column -> {
      switch(column)
      {
        case TITLE:
          return compareString(MTEntityProperty::getTitle);
        case DEFINITION:
          return compareString(MTEntityProperty::getDefinition);
        case PRIMARY_KEY:
          return compareString(p -> p.isPrimaryKey() ? "X" : " ");
        case ENTITY:
          return compareString(p -> p.getSymbol().getTitle());
        case ENTITY_DEFINITION:
          return compareString(p -> p.getEntityDefinition().orElse(""));
        case MODELS:
          return compareString(p -> p.getModels().stream().
                                    map(MTNamedObject::getTitle).
                                    collect(Collectors.joining(", ")));
        case HOME_MODEL:
          return compareString(p -> p.getHomeModel().map(MTNamedObject::getTitle).orElse(" "));
        case ENTITY_PREFIX:
          return compareString(p -> p.getSymbol().getPrefix());
        case MODEL_PREFIX:
          return compareString(p -> p.getHomeModel().map(MTDataObject::getPrefix).orElse(null));
      }
      return null;
    }).orElse(super.getComparator(id));
  }

  @Override
  public void editResult(final MTEntityProperty result,
                         final String id,
                         final Component component,
                         final Point point)
  {
    // Chooses the home model, else the first of getModels, else null. For example, no home model
    // with models [M1, M2] picks M1. The orElse argument is evaluated eagerly, so getModels is
    // called even when a home model exists.
    final MTModel model = result.getHomeModel().
                                orElse(result.getModels().isEmpty() ?
                                    null :
                                    result.getModels().get(0));
    // With no model, or with no shell present, editing does nothing; the column id, component and
    // point are not used.
    if(model != null)
    {
      getShell().ifPresent(shell -> shell.open(model));
    }
  }

  @Override
  public Optional<Transferable> getTransferable(final List<MTEntityProperty> values)
  {
    // The transfer offers one flavor and returns a new EntityPropertyList over the given values,
    // whatever flavor is requested.
    return Optional.of(new Transferable(){

      @Override
      public DataFlavor[] getTransferDataFlavors()
      {
        return new DataFlavor[]{EntityPropertyList.getFlavor()};
      }

      @Override
      public boolean isDataFlavorSupported(final DataFlavor flavor)
      {
        return flavor.match(EntityPropertyList.getFlavor());
      }

      @Override
      public Object getTransferData(final DataFlavor flavor)
             throws UnsupportedFlavorException,
                    IOException
      {
        return new EntityPropertyList(values);
      }

    });
  }

  /**
   * Builds the HTML cell text. Example: models "A" and "B" with home model "B" give "<html>A,
   * <b>B</b></html>". Every model whose title equals the home title is wrapped in bold. An empty list
   * gives "<html></html>".
   */
  private String getModelsString(final List<MTModel> models,
                                 final Optional<MTModel> homeModel)
  {
    return models.stream().
                              map(m -> homeModel.isPresent() && homeModel.get().getTitle().equals(m.getTitle()) ?
                                  "<b>" + m.getTitle() + "</b>" :
                                  m.getTitle()).
                              collect(Collectors.joining(", ", "<html>", "</html>"));
  }

}
