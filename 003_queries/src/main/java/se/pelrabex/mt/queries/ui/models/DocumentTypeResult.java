/*
 * Adapts store document types to the query result table: the column filter shows title and last
 * modified, while values, icons and comparators come from a switch on Column.valueOfId. The
 * constructor registers a store listener that adds or removes rows as document types change in the
 * current repository. detach removes that listener, so the model must be detached when the table
 * is discarded or the store keeps calling into it. Titles are editable and translatable, and each
 * translation is saved immediately. A selection can be turned back into an id-restricted query or
 * transferred as a DocumentTypeList.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.DocumentTypeList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Query result model for documentTypes.
 *
 * @see QueryResultModel
 */
public class DocumentTypeResult extends QueryResultModel<MTDocumentType, Long>
{
  /**
   * One formatter instance per model, shared by every getResultValue call; it uses SHORT date and
   * SHORT time in the default locale, and DateFormat itself is not synchronized.
   */
  private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  /**
   * Kept in a field so detach can unregister exactly the listener added in the constructor.
   */
  private final MTDocumentTypeListener updateListener;

  /**
   * Create a new document type result with a given query and the property
   * that defines if all translated values should be listed in non-translatable
   * fields
   * @param store the current store source
   * @param conf the configuration store
   * @param shell the shell (optional)
   * @param query the base query
   * @param showAll show all translated values
   * @param attrHelper the attribute helper
   */
  public DocumentTypeResult(final MTStore store,
                            final RepositoryConfiguration conf,
                            final Shell shell,
                            final MTQuery query,
                            final boolean showAll,
                            final AttributeHelper attrHelper)
  {
    super(MTDocumentType.class, query, showAll, store, conf, shell, attrHelper);
    // Assigning inside the call keeps the field final and registers in one step; from here on the
    // store can push add and remove events into this model.
    store.addMTDocumentTypeListener(updateListener = createUpdateListener());

    // Maps a column id to its position in the visible list, and indexOf's -1 becomes empty: TITLE
    // gives 0, LAST_MODIFIED gives 1, and ID gives empty even though getResultValue can produce
    // it.
    setColumnFilter(column -> 
    Optional.of(Arrays.asList(Column.TITLE.getId(),
                                                  Column.LAST_MODIFIED.getId()).indexOf(column)).
                                                  flatMap(i -> i.intValue() < 0 ?
                                                                 Optional.empty() :
                                                                 Optional.of(i)));
  }

  /**
   * No column of a document type is backed by a prepared attribute, so every column id yields
   * empty.
   */
  @Override
  protected Optional<PreparedAttribute> getPresentablePreparedAttribute(final MTDocumentType result,
                                                                        final String columnId,
                                                                        final MTLanguage language)
  {
    return Optional.empty();
  }

  /**
   * Likewise, no column is edited through a prepared attribute; titles are changed through
   * setTitle and the translation model instead.
   */
  @Override
  protected Optional<PreparedAttribute> getEditablePreparedAttribute(final MTDocumentType result,
                                                                     final String columnId,
                                                                     final MTLanguage language)
  {
    return Optional.empty();
  }

  @Override
  public List<String> getResultColumns()
  {
    // Same two ids and the same order as the column filter in the constructor.
    return Arrays.asList(Column.TITLE.getId(), Column.LAST_MODIFIED.getId());
  }

  @Override
  public Class getExportType()
  {
    return MTDocumentType.class;
  }

  @Override
  public MTQuery getQuery(final MTQuery rootQuery,
                          final List<MTDocumentType> selected)
  {
    // Narrows the root query to document types whose ids are those of the selected rows, in
    // selection order.
    return rootQuery.
                    documentTypes().
                    select(selected.stream().
                                   map(MTHistoryEnabled::getID).
                                   collect(Collectors.toList()));
  }


  @Override
  public Long getResultId(final MTDocumentType result)
  {
    return result.getID();
  }

  @Override
  public QueryBuilder.RowId getResultRowId(final MTDocumentType result)
  {
    // Rows are identified to the query builder by UUID, while getResultId uses the numeric ID.
    return new QueryBuilder.RowId()
    {
      @Override
      public Optional<String> string()
      {
        return Optional.of(result.getUUID());
      }
    };
  }

  @Override
  public Object getResultValue(final MTDocumentType result,
                               final String id,
                               final MTLanguage language)
  {
    // Ids that Column does not know give null through orElse. The title is read in the requested
    // language, and the last-modified date is returned as formatted text rather than as a date.
    return Column.valueOfId(id).map(column -> {
      switch (column)
      {
        case ID:
          return result.getID();
        case TITLE:
          return result.getTitle(language);
        case LAST_MODIFIED:
          return df.format(result.getLastModified());
        default:
          return null;
      }
    }).orElse(null);
  }

  @Override
  public List<Object> getExpandedResultValue(final MTDocumentType result,
                                             final String ID,
                                             final MTLanguage language)
  {
    // A document type cell never expands to several values, so the list always holds exactly the
    // single plain value.
    return Arrays.asList(getResultValue(result, ID, language));
  }

  @Override
  public Icon getResultIcon(final MTDocumentType result, final String id)
  {
    // Only the TITLE cell carries a row icon; every other column and any unknown id give null.
    return Column.valueOfId(id).map(column -> {
      switch(column)
      {
        case TITLE:
          return new HiDpiIcon(URLS.createURL("icon:t24/tag.png"));
      }
      return null;
    }).orElse(null);
  }

  @Override
  public Icon getResultColumnIcon(final String id)
  {
    // Header icons exist for ID, TITLE and LAST_MODIFIED; other known columns fall through to
    // null.
    return Column.valueOfId(id).map(column -> {
      switch(column)
      {
        case ID:
          return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
        case TITLE:
          return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
        case LAST_MODIFIED:
          return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
      }
      return null;
    }).orElse(null);
  }

  @Override
  protected String getDefaultSortColumn()
  {
    return Column.TITLE.getId();
  }

  @Override
  protected Comparator<MTDocumentType> getComparator(final String id)
  {
    // If a known column is missing from the switch, the lambda returns null and map turns that
    // into empty, so super's comparator is used. super.getComparator is evaluated eagerly even for
    // handled columns. TITLE sorts on getTitle() without a language argument.
    return Column.valueOfId(id).map(column -> {
      switch(column)
      {
        case ID:
          return compareLong(MTDocumentType::getID);
        case TITLE:
          return compareString(MTDocumentType::getTitle);
        case LAST_MODIFIED:
          return compareDate(MTDocumentType::getLastModified);
      }
      return null;
    }).orElse(super.getComparator(id));
  }

  @Override
  public boolean isTranslationEnabled()
  {
    return true;
  }

  @Override
  public TranslationModel<MTDocumentType, Long> getTranslationModel()
  {
    // The translation model spans the store's current languages, and the translated value for each
    // language is the title.
    return new TranslationModel<MTDocumentType, Long>(this,
                                                      getStore().getCurrentLanguages())
    {
      @Override
      public String getValue(final MTDocumentType entity,
                             final MTLanguage language)
      {
        return entity.getTitle(language);
      }

      @Override
      public boolean isTranslated(final MTDocumentType entity,
                                  final MTLanguage language)
      {
        return entity.isTranslated(language);
      }

      @Override
      public void setValue(final MTDocumentType entity,
                           final MTLanguage language,
                           final String value) throws Exception
      {
        // The title and the translated flag are both set before a single save; an exception from
        // save propagates to the caller of setValue.
        entity.setTitle(language, value);
        entity.setTranslated(language, true);
        entity.save();
      }
    };
  }

  @Override
  public boolean isTitleEditable(final Optional<MTDocumentType> value)
  {
    // An absent row counts as editable; a present row defers to the inherited isEditable check.
    return value.map(this::isEditable).orElse(true);
  }

  @Override
  public void setTitle(final MTDocumentType documentType,
                       final String title)
  {
    // The title argument must not be null because equals is called on it. When the new title
    // matches the language-less title, nothing is saved.
    final String currentTitle = documentType.getTitle();

    if(title.equals(currentTitle))
      return;

    documentType.setTitle(title);
    documentType.save();
  }

  @Override
  public void detach()
  {
    // The base class is detached first, then this model's store listener is removed.
    super.detach();
    getStore().removeMTDocumentTypeListener(updateListener);
  }

  @Override
  public Optional<Transferable> getTransferable(final List<MTDocumentType> values)
  {
    // getTransferData ignores the flavor argument and never throws, always wrapping the list
    // passed to getTransferable.
    return Optional.of(new Transferable() {

      @Override
      public DataFlavor[] getTransferDataFlavors()
      {
        return new DataFlavor[]{DocumentTypeList.getFlavor()};
      }

      @Override
      public boolean isDataFlavorSupported(final DataFlavor flavor)
      {
        return flavor.match(DocumentTypeList.getFlavor());
      }

      @Override
      public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException,
                                                                    IOException
      {
        return new DocumentTypeList(values);
      }
    });
  }

  /**
   * Create an update listener for this model
   * @return the update listener for this model
   */
  private MTDocumentTypeListener createUpdateListener()
  {
    return new MTDocumentTypeListener() {

      @Override
      public void documentTypeAdded(final MTDocumentType added,
                                    final MTRepository repository)
      {
        // Events for any repository other than the store's current one are ignored, so the table
        // mirrors only the current repository.
        if(!repository.equals(getStore().getCurrentRepository()))
          return;

        addValue(added);
      }

      @Override
      public void documentTypeRemoved(final MTDocumentType removed,
                                      final MTRepository repository)
      {
        if(!(repository.equals(getStore().getCurrentRepository())))
          return;

        // Removes every row whose ID matches the removed type and, in the same pass, every row
        // whose ID is 0.
        removeValues(documentType -> documentType.getID() == removed.getID() || documentType.getID() == 0L);

      }

    };
  }

}
