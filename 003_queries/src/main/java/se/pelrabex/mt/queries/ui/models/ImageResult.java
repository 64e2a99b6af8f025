/*
 * Lists images as table rows whose only visible column is the title, which is filled from the
 * image name. Numeric ids still get values, header icons and sorting. Editing a row fetches the
 * image data and shows it unscaled in a popup at the given point. A selection can be re-expressed
 * as a query restricted to the selected image ids or transferred as an ImageList. Unlike the
 * document type model, it registers no store listener and offers no translation.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JPanel;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.ImageList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * QueryResult model for {@link MTImage}s
 *
 */
public class ImageResult extends QueryResultModel<MTImage, Long>
{

  /**
   * Create a new imageResult with a given query
   * @param store the current mt store
   * @param conf the configuration store
   * @param shell the shell (optional)
   * @param query the base query for the image query
   * @param showAll show all translated values in non-translatable fields
   * @param attrHelper the attribute helper
   */
  public ImageResult(final MTStore store,
                     final RepositoryConfiguration conf,
                     final Shell shell,
                     final MTQuery query,
                     final boolean showAll,
                     final AttributeHelper attrHelper)
  {
    super(MTImage.class, query, showAll, store, conf, shell, attrHelper);
    // Only TITLE maps to a position (0); every other id, ID included, maps to empty and is
    // filtered out.
    setColumnFilter(column -> Optional.of(Arrays.asList(Column.TITLE.getId()).
                indexOf(column)).
                flatMap(i -> i.intValue() < 0 ?
                    Optional.empty() :
                    Optional.of(i)));
  }

  /**
   * Image columns have no prepared attribute, so empty is returned for every column id.
   */
  @Override
  protected Optional<PreparedAttribute> getPresentablePreparedAttribute(final MTImage result,
                                                                        final String columnId,
                                                                        final MTLanguage language)
  {
    return Optional.empty();
  }

  /**
   * No column is edited through a prepared attribute; editResult shows a viewer instead.
   */
  @Override
  protected Optional<PreparedAttribute> getEditablePreparedAttribute(final MTImage result,
                                                                     final String columnId,
                                                                     final MTLanguage language)
  {
    return Optional.empty();
  }

  @Override
  public List<String> getResultColumns()
  {
    return Arrays.asList(Column.TITLE.getId());
  }

  @Override
  public Class getExportType()
  {
    return MTImage.class;
  }

  @Override
  public MTQuery getQuery(final MTQuery rootQuery,
                          final List<MTImage> selected)
  {
    // Restricts the root query to images with the selected rows' ids, in selection order.
    return rootQuery.
                    images().
                    select(selected.stream().
                                   map(MTImage::getID).
                                   collect(Collectors.toList()));
  }

  @Override
  public Long getResultId(final MTImage result)
  {
    return result.getID();
  }

  @Override
  public QueryBuilder.RowId getResultRowId(final MTImage result)
  {
    // The row id handed to the query builder is the UUID, not the numeric ID used by getResultId.
    return new QueryBuilder.RowId() {
      @Override
      public Optional<String> string()
      {
        return Optional.of(result.getUUID());
      }
    };
  }

  @Override
  public void editResult(final MTImage result,
                         final String columnId,
                         final Component component,
                         final Point point)
  {
    // The image data is fetched again on every edit. The panel draws it unscaled at the top-left
    // corner, and its preferred size equals the image size, so a 640x480 image gives a 640x480
    // panel. getImageData must not return null, since getPreferredSize reads the image's width and
    // height.
    final BufferedImage image = result.getImageData();
    final JPanel imageComponent =
        new JPanel(){
          @Override
          protected void paintComponent(final Graphics g)
          {
            g.drawImage(image, 0, 0, null);
          }

          @Override
          public Dimension getPreferredSize()
          {
            return new Dimension(image.getWidth(), image.getHeight());
          }
        };
    // The confirm, cancel and hide callbacks do nothing, so the popup only displays the image.
    final UIPopup viewer =
      new UIPopup(null, false, true)
    {
      @Override
      protected void onConfirm()
      {

      }

      @Override
      protected void onCancel()
      {

      }

      @Override
      protected void onHide()
      {

      }
    };
    viewer.add(imageComponent);
    // pack must run after add so the popup takes its size from the panel's preferred size.
    viewer.pack();
    // The point's coordinates are passed as given; the component argument is not used to convert
    // them.
    viewer.show(point.x, point.y);
  }

  @Override
  public Object getResultValue(MTImage result,
                               String columnId,
                               MTLanguage language)
  {
    // TITLE shows the image name and ID shows the numeric id; any other or unknown column gives
    // null.
    return Column.valueOfId(columnId).map(column -> {
      switch(column)
      {
        case ID:
          return result.getID();
        case TITLE:
          return result.getName();
        default:
          return null;
      }
    }).orElse(null);
  }

  @Override
  public List<Object> getExpandedResultValue(final MTImage result,
                                             final String ID,
                                             final MTLanguage language)
  {
    // Each cell expands to a single-element list containing the plain value.
    return Arrays.asList(getResultValue(result, ID, language));

  }

  @Override
  public Icon getResultIcon(MTImage result, String id)
  {
    // Only TITLE has a row icon; every other column and any unknown id give null.
    return Column.valueOfId(id).map(column -> {
      switch(column)
      {
        case TITLE:
          return new HiDpiIcon(URLS.createURL("icon:t24/photo_landscape.png"));
        default:
          return null;
      }
    }).orElse(null);
  }

  @Override
  public Icon getResultColumnIcon(final String id)
  {
    // Header icons exist for ID and TITLE only.
    return Column.valueOfId(id).map(column -> {
      switch(column)
      {
        case ID:
          return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
        case TITLE:
          return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
        default:
          return null;
      }
    }).orElse(null);
  }

  @Override
  protected Comparator<MTImage> getComparator(final String id)
  {
    // Columns other than ID and TITLE return null, which map turns into empty, so super's
    // comparator is used.
    return Column.valueOfId(id).map(column -> {
      switch(column)
      {
        case ID:
          return compareLong(MTImage::getID);
        case TITLE:
          return compareString(MTImage::getName);
        default:
          return null;
      }
    }).orElse(super.getComparator(id));
  }

  @Override
  public Optional<Transferable> getTransferable(final List<MTImage> values)
  {
    // The requested flavor is not checked; getTransferData always returns a new ImageList over the
    // values given.
    return Optional.of(new Transferable(){

      @Override
      public DataFlavor[] getTransferDataFlavors()
      {
        return new DataFlavor[]{ImageList.getFlavor()};
      }

      @Override
      public boolean isDataFlavorSupported(final DataFlavor flavor)
      {
        return flavor.match(ImageList.getFlavor());
      }

      @Override
      public Object getTransferData(final DataFlavor flavor)
             throws UnsupportedFlavorException, IOException
      {
        return new ImageList(values);
      }

    });
  }
}
