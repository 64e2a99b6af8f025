/*
 * Adapts publish profiles returned by a store query into rows of the shared query-result table
 * model, with title, description and type columns. Cell values, icons and comparators are each
 * chosen by mapping a column id through Column.valueOfId and switching on the constant. An id that
 * does not map yields null, or the superclass comparator when sorting. Each row is identified by
 * the profile's numeric ID, and the same IDs rebuild a query that selects exactly a given set of
 * profiles. Dragging or copying wraps the selected profiles in a PublishProfileList transferable.
 */
package se.pelrabex.mt.queries.ui.models;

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
import se.pelrabex.extensions.datatransfer.PublishProfileList;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PublishProfileResult extends QueryResultModel<MutablePublishProfile, Long>
{
  public PublishProfileResult( MTStore store, RepositoryConfiguration configuration, Shell shell,
    MTQuery query, boolean showAll, AttributeHelper attributes )
  {
    super( MutablePublishProfile.class, query, showAll, store, configuration, shell, attributes );

    // The filter maps a column id to its position among title, description and type. indexOf
    // returns -1 for any other id, and the flatMap turns that into empty: the type column id gives
    // Optional.of(2), while the ID column id gives Optional.empty().
    setColumnFilter( column -> Optional.of( Arrays.asList( Column.TITLE.getId(), Column.DESCRIPTION.getId(),
      Column.TYPE.getId() ).indexOf( column ) )
      .flatMap( i -> i.intValue() < 0 ? Optional.empty() : Optional.of( i ) ) );
  }

  @Override
  protected Optional<PreparedAttribute> getPresentablePreparedAttribute( MutablePublishProfile result,
    String columnId, MTLanguage language )
  {
    // No attribute-backed rendering is offered for any column; the editable variant below likewise
    // returns empty.
    return Optional.empty();
  }

  @Override
  protected Optional<PreparedAttribute> getEditablePreparedAttribute( MutablePublishProfile result,
    String columnId, MTLanguage language )
  {
    return Optional.empty();
  }

  @Override
  public List<String> getResultColumns()
  {
    // The ID column is not listed, although getResultValue, getResultColumnIcon and getComparator
    // still handle it.
    return Arrays.asList( Column.TITLE.getId(), Column.DESCRIPTION.getId(), Column.TYPE.getId() );
  }

  @Override
  public Class getExportType()
  {
    return MutablePublishProfile.class;
  }

  @Override
  public MTQuery getQuery( MTQuery query, List<MutablePublishProfile> values )
  {
    // Selects the given profiles by their IDs, collected in list order; an empty list passes an
    // empty ID list to select.
    return query.publishProfiles()
      .select( values.stream()
        .map( MutablePublishProfile::getID )
        .collect( Collectors.toList() ) );
  }

  @Override
  public Long getResultId( MutablePublishProfile result )
  {
    return result.getID();
  }

  @Override
  public QueryBuilder.RowId getResultRowId( MutablePublishProfile result )
  {
    // The anonymous RowId overrides nothing, so unlike the subscriber model it supplies no string
    // of its own for a row.
    return new QueryBuilder.RowId()
    {
    };
  }

  @Override
  public Object getResultValue( MutablePublishProfile result, String columnId, MTLanguage language )
  {
    // The null after the switch covers enum constants with no case, and orElse(null) covers ids
    // that valueOfId does not recognise.
    return Column.valueOfId( columnId )
      .map( column -> {
        switch (column)
        {
          case ID:
            return result.getID();
          case TITLE:
            return result.getTitle();
          case DESCRIPTION:
            return result.getDescription();
          case TYPE:
            return result.getType();
        }
        return null;
      } )
      .orElse( null );
  }

  @Override
  public List<Object> getExpandedResultValue( MutablePublishProfile result, String columnId, MTLanguage language )
  {
    // Arrays.asList accepts a null element, so an unknown column gives a one-element list holding
    // null, not an empty list.
    return Arrays.asList( getResultValue( result, columnId, language ) );
  }

  @Override
  public Icon getResultIcon( MutablePublishProfile result, String columnId )
  {
    return Column.valueOfId( columnId )
      .map( column -> {
        switch (column)
        {
          case TITLE:
            // Only the title column gets a per-row icon, and a new HiDpiIcon is built on every
            // call.
            return new HiDpiIcon( URLS.createURL( "icon:t24/newspaper.png" ) );
        }
        return null;
      } )
      .orElse( null );
  }

  @Override
  public Icon getResultColumnIcon( String columnId )
  {
    return Column.valueOfId( columnId )
      .map( column -> {
        switch (column)
        {
          case ID:
            return new HiDpiIcon( URLS.createURL( "icon:t16/document_page_number.png" ) );
          case TITLE:
            return new HiDpiIcon( URLS.createURL( "icon:t16/font.png" ) );
          case DESCRIPTION:
            return new HiDpiIcon( URLS.createURL( "icon:t16/text.png" ) );
          case TYPE:
            return new HiDpiIcon( URLS.createURL( "icon:t16/list_style_bullets.png" ) );
        }
        return null;
      } )
      .orElse( null );
  }

  @Override
  protected String getDefaultSortColumn()
  {
    return Column.TITLE.getId();
  }

  @Override
  protected Comparator<MutablePublishProfile> getComparator( String columnId )
  {
    // A null returned inside map makes the Optional empty, so constants with no case also fall
    // back to the superclass comparator. The argument to orElse is evaluated on every call, even
    // when it is not used.
    return Column.valueOfId( columnId )
      .map( column -> {
        switch (column)
        {
          case ID:
            return compareLong( MutablePublishProfile::getID );
          case TITLE:
            return compareString( PublishProfile::getTitle );
          case DESCRIPTION:
            return compareString( PublishProfile::getDescription );
          case TYPE:
            return compareString( PublishProfile::getType );
        }
        return null;
      } )
      .orElse( super.getComparator( columnId ) );
  }

  @Override
  public Optional<Transferable> getTransferable( List<MutablePublishProfile> values )
  {
    // The transferable captures the values list itself. It offers a single flavor, and
    // getTransferData ignores the flavor it is asked for, wrapping the list in a new
    // PublishProfileList each time.
    return Optional.of( new Transferable()
    {
      @Override
      public DataFlavor[] getTransferDataFlavors()
      {
        return new DataFlavor[]
        {
            PublishProfileList.getFlavor()
        };
      }

      @Override
      public boolean isDataFlavorSupported( DataFlavor flavor )
      {
        return flavor.match( PublishProfileList.getFlavor() );
      }

      @Override
      public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
      {
        return new PublishProfileList( values );
      }
    } );
  }
}
