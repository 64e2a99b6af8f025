/*
 * Turns the symbols of a query result into table rows whose columns are either fixed Column ids or
 * one "attr."-prefixed column per symbol attribute type, and picks cell values, icons, fonts,
 * comparators and editor pages by column id. Setting a column filter loads attribute, usage and
 * other lazy column data, plus the document titles per symbol. This happens on worker threads,
 * except that publishing loads on the caller's thread. The table is then refreshed. Listeners
 * registered by the constructor keep rows and the column list in step with store changes until
 * detach removes them. Edits go through the title and prefix setters, through attribute cells
 * saved on a worker, and through document drops that connect documents to the target symbols.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellEditor;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.DocumentList;
import se.pelrabex.extensions.datatransfer.SymbolList;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.TransferData;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Table model whose rows are MTSymbol values identified by their Long ID (see getResultId), with
 * the column list cached in the columns field and rebuilt on demand.
 */
public final class SymbolResult extends QueryResultModel<MTSymbol, Long> {

  private final Pattern PREFIX_PATTERN =
      Pattern.compile("[\\w-\\.ÅÄÖåäö:/§#\\(\\)<>]+");
  /**
   * Short date and short time format, used only by getUserDateString for the created and last
   * modified cells.
   */
  private final DateFormat df = DateFormat.
      getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
  /**
   * Both listener instances are kept so that detach can remove exactly the objects registered in
   * the constructor.
   */
  private final MTSymbolStoreListener updateListener;
  private final MTAttributeTypeListener attributeTypeListener;
  /**
   * Lazily built column id list. Null means it must be rebuilt; the attribute type listener sets
   * it to null while holding the same lock that the synchronized getResultColumns uses.
   */
  private List<String> columns;
  private final AttributeHelper attributes;
  private final AttributeData.SymbolAttributeData attributeData;
  private final UsagesData.SymbolUsages usages;
  private final SymbolLazyColumnData lazyData;
  private final boolean isPublish;
  private final Shell shell;
  private final MTStore store;
  /**
   * Passed on to the revision transition popup. It is true only when the repository configuration
   * allows editing locked revisions and the current user has the EDIT_APPROVED privilege.
   */
  private final boolean canEditApproved;
  /**
   * Written from worker threads and from the event thread, and read while cells render, hence
   * volatile. Empty means the document titles have not been loaded yet.
   */
  private volatile Optional<Map<Long, Set<String>>> symbolDocuments =
      Optional.empty();

  /**
   * The helpers attributeData, usages and lazyData are assigned before setColumnFilter is called,
   * because setColumnFilter immediately runs loadLazyColumnData, which uses all three. The store
   * listeners are registered only at the end, once the model is fully set up.
   */
  public SymbolResult(final MTStore store,
      final RepositoryConfiguration configuration,
      final Shell shell,
      final AttributeHelper attributes,
      final MTQuery query,
      final Function<String, Optional<Integer>> columnFilter,
      final boolean showAll,
      final boolean isPublish) {
    super(MTSymbol.class, query, showAll, store, configuration, shell, attributes);
    this.attributes = attributes;
    this.attributeData = new AttributeData.SymbolAttributeData(store,
        attributes,
        isPublish);
    this.usages = new UsagesData.SymbolUsages(store);
    this.lazyData = new SymbolLazyColumnData(store);
    this.isPublish = isPublish;
    this.shell = shell;
    this.store = store;
    this.canEditApproved = configuration.isEditLockedRevisionsEnabled()
        && store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);
    if (columnFilter != null) {
      setColumnFilter(columnFilter);
    } else {
      // Default visible columns are the title and one fixed attribute column, in that order.
      // retainAll drops the attribute id when no such attribute type exists for symbols. For
      // example, with that type missing the list is just [title], so the title maps to index 0.
      final List<String> defaultColumns =
          new ArrayList<>(Arrays.asList(Column.TITLE.getId(),
              "attr.f21aef69-9772-49bd-b6c1-4f3e55fc3887"));
      defaultColumns.retainAll(getResultColumns());
      // The filter returns a column's position in the default list as its display index, and empty
      // for every other column, which hides it.
      setColumnFilter((column) -> {
        final int index = defaultColumns.indexOf(column);
        return index < 0 ? Optional.empty() : Optional.of(index);
      });
    }
    store.getSymbolStore().addMTSymbolStoreListener(
        updateListener = createUpdateListener());
    store.addMTAttributeTypeListener(attributeTypeListener =
        createAttributeTypeListener());
  }

  @Override
  protected Optional<PreparedAttribute> getEditablePreparedAttribute(
      MTSymbol result, String columnId, MTLanguage language) {
    return attributeData.getPreparedEditableContent(result, columnId, language);
  }

  @Override
  protected Optional<PreparedAttribute> getPresentablePreparedAttribute(
      MTSymbol result, String columnId, MTLanguage language) {
    return attributeData.getPreparedPresentableContent(result, columnId, language);
  }

  /**
   * Builds the list once per invalidation. ID_FOR_WEBB is kept only when reference IDs are
   * enabled, and GROUP only for a remote store whose current repository has permissions enabled.
   * ENTITY_DEFINITION and HOME_MODEL always follow, then one "attr." plus lowercase UUID id per
   * symbol attribute type, in the order the helper returns them.
   */
  @Override
  public synchronized List<String> getResultColumns() {
    if (columns == null) {
      columns = new ArrayList<>();
      columns.add(Column.TITLE.getId());
      columns.add(Column.ID_FOR_WEBB.getId());
      columns.add(Column.PREFIX.getId());
      columns.add(Column.CREATED.getId());
      columns.add(Column.LAST_MODIFIED.getId());
      columns.add(Column.LAST_MODIFIED_BY.getId());
      columns.add(Column.LAST_MODIFIED_DATE.getId());
      columns.add(Column.DOCUMENT.getId());
      columns.add(Column.GROUP.getId());
      columns.add(Column.USAGES.getId());

      if (!getConfiguration().isReferenceIDEnabled()) {
        columns.remove(Column.ID_FOR_WEBB.getId());
      }
      if (!getStore().isRemote()
          || !getStore().getCurrentRepository().isEnablePermissions()) {
        columns.remove(Column.GROUP.getId());
      }
      columns.add(Column.ENTITY_DEFINITION.getId());
      columns.add(Column.HOME_MODEL.getId());

      attributes.getTypesForSymbols().
          forEach(attr -> columns.add("attr." + attr.getUUID().toLowerCase()));
    }
    return columns;
  }

  @Override
  public void setColumnFilter(Function<String, Optional<Integer>> columnFilter) {
    // The superclass is updated first, so the loaders below read the new filter through
    // getColumnFilter.
    super.setColumnFilter(columnFilter);
    if (columnFilter != null) {
      // When publishing, the data is loaded synchronously on the calling thread, so values are
      // ready before publishing reads them. Otherwise a worker loads it, and done() refreshes the
      // table only when at least one loader reports new data.
      if (isPublish) {
        loadLazyColumnData();
      } else {
        new SwingWorker<Boolean, Void>() {
          @Override
          protected Boolean doInBackground() throws Exception {
            return loadLazyColumnData();
          }

          @Override
          protected void done() {
            try {
              if (get()) fireTableDataChanged();
            } catch (InterruptedException | ExecutionException ex) {
              // A load failure is rethrown on the event thread, wrapped in a RuntimeException.
              throw new RuntimeException(ex);
            }
          }
        }.execute();
      }
      // Document titles are loaded only the first time. Afterwards they are refreshed per symbol
      // by the change listener and by document drops.
      if (symbolDocuments.isEmpty()) {
        loadAllSymbolDocumentWorker();
      }
    }
  }

  @Override
  public Class getExportType() {
    return MTCompleteSymbol.class;
  }

  @Override
  public MTQuery getQuery(MTQuery query, List<MTSymbol> values) {
    return query.symbols().select(values.stream().
        map(MTSymbol::getID).
        collect(Collectors.toList()));
  }

  @Override
  public boolean isTranslationEnabled() {
    return true;
  }

  @Override
  public TranslationModel<MTSymbol, Long> getTranslationModel() {
    return new TranslationModel<MTSymbol, Long>(this,
        getStore().getCurrentLanguages()) {

      @Override
      public String getValue(MTSymbol entity, MTLanguage language) {
        return entity.getTitle(language);
      }

      @Override
      public boolean isTranslated(MTSymbol entity, MTLanguage language) {
        return entity.isTranslated(language);
      }

      @Override
      public void setValue(MTSymbol entity, MTLanguage language, String value)
          throws Exception {
        entity.setTitle(language, value);
        entity.setTranslated(language, true);
        entity.save();
      }

      @Override
      protected boolean isEditable(MTSymbol value) {
        return SymbolResult.this.isEditable(value);
      }
    };
  }

  @Override
  public boolean isTitleEditable(Optional<MTSymbol> value) {
    return true;
  }

  @Override
  public boolean isRevisionLocked(MTSymbol value) {
    return value.isRevisionLocked();
  }

  @Override
  public Optional<MTRevisionOperation> getRevisionOperation(MTSymbol value) {
    return Optional.of(value.createRevision());
  }

  @Override
  public Optional<UIRevisionTransitionPopup> getRevisionTransitionDialog(MTSymbol value,
      MTRevisionOperation op) {
    return Optional.of(
        new UIRevisionTransitionPopup(shell.getShellFrame(),
        new UIRevisionTransitionPopup.Symbols(Map.of(op, value), Set.of(value), shell, store, false),
        canEditApproved, false, false));
  }

  @Override
  public void setTitle(MTSymbol value, String title) throws
      MTRemoteChangeException, MTRevisionException, MTAccessException {
    if (!title.equals(value.getTitle())) {
      value.setTitle(title);
      value.save();
    }
  }

  @Override
  public boolean isPrefixEditable(Optional<MTSymbol> value) {
    return value.map(this::isEditable).orElse(true);
  }

  @Override
  public boolean isPrefixLocked(Optional<MTSymbol> value) {
    return value.map(MTSymbol::isPrefixLocked).orElse(false);
  }

  @Override
  public void setPrefix(MTSymbol value, String prefix)
      throws MTRemoteChangeException {
    if (isPrefixLocked(Optional.of(value))) {
      JOptionPane.showMessageDialog(null,
          Babel.getInstance().getString("prefixLocked"),
          Babel.getInstance().getString("prefixLockedTitle"),
          JOptionPane.WARNING_MESSAGE);
    } else if (!prefix.equals(value.getPrefix())) {
      if (getStore().getCurrentWorkspace().findSymbolByPrefix(prefix) == null
          || prefix.equals("")) {
        if (!prefix.equals(value.getPrefix())) {
          value.setPrefix(prefix);
          value.save();
        }
      } else {
        JOptionPane.showMessageDialog(null,
            Babel.getInstance().getString("prefixInUse"),
            Babel.getInstance().getString("validationError"),
            JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  @Override
  public void detach() {
    super.detach();
    getStore().getSymbolStore().removeMTSymbolStoreListener(updateListener);
    getStore().removeMTAttributeTypeListener(attributeTypeListener);
  }

  @Override
  protected boolean isEditable(MTSymbol value) {
    return value.canUserWrite(getStore().getCurrentUser());
  }

  @Override
  public Long getResultId(MTSymbol result) {
    return result.getID();
  }

  @Override
  public QueryBuilder.RowId getResultRowId(MTSymbol result) {
    return new QueryBuilder.RowId() {
      @Override
      public Optional<String> string() {
        return Optional.of(result.getUUID());
      }
    };
  }

  @Override
  public boolean isColumnEditable(int columnIndex) {
    String columnId = getColumnId(columnIndex);
    return columnId.startsWith("attr.");
  }

  @Override
  public Optional<TableCellEditor> getCellEditor(JTable table, int column) {
    return Optional.empty();
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    final String columnId = getColumnId(columnIndex);
    if (columnId.startsWith("attr.")) {
      attributes.getAttributeType(columnId.substring("attr.".length()))
          .ifPresent(type -> {
            final MTSymbol symbol = getValueAt(rowIndex);
            new SwingWorker<Void, Void>() {
              @Override
              protected Void doInBackground() throws Exception {
                symbol.getAttribute(type).setData((String) aValue);
                symbol.save();
                return null;
              }

              @Override
              protected void done() {
                try {
                  get();
                  updateValue(symbol);
                } catch (final ExecutionException | InterruptedException ex) {
                  // Remote change conflicts go to the error handler when one is set. Any other
                  // failure is reported when a handler is set and then rethrown on the event thread.
                  if (ex.getCause() instanceof MTRemoteChangeException
                      && getErrorHandler() != null) {
                    getErrorHandler().remoteChangeException(
                        ((MTRemoteChangeException) ex.getCause()));
                  } else {
                    if (getErrorHandler() != null) getErrorHandler().unknownError(ex);
                    throw new RuntimeException(ex);
                  }
                }
              }
            }.execute();
          });
    } else {
      super.setValueAt(aValue, rowIndex, columnIndex);
    }
  }

  @Override
  public void editResult(MTSymbol result, String columnId, Component invoker,
      Point screenPoint) {
    getShell().ifPresent(shell -> {
      final Optional<Column> column = Column.valueOfId(columnId);
      if (column.isPresent()) {
        switch (column.get()) {
        case ID_FOR_WEBB:
        case PREFIX:
          shell.edit(result, "general");
          return;
        case CREATED:
        case LAST_MODIFIED:
        case GROUP:
          shell.edit(result, "permissions");
          return;
        }
      }
      if (columnId.startsWith("attr.")) {
        // 5 is the length of the "attr." prefix, so the rest of the id is the attribute type UUID.
        attributes.getAttributeType(columnId.substring(5)).ifPresent(type -> {
          if ("se.pelrabex.rich.text".equals(type.getDataType())) {
            shell.edit(result, "description");
            return;
          } else {
            shell.edit(result, "attributes");
          }
        });
      } else {
        shell.edit(result, null);
      }
    });
  }

  @Override
  public Object getResultValue(MTSymbol result, String columnId,
      final MTLanguage language) {
    if (columnId.startsWith("attr.")) {
      return attributeData.isLoaded(columnId)
          ? attributeData.getValue(result, columnId, language, isPublish)
          : "...";
    }

    return Column.valueOfId(columnId).map((final Column column) -> {
      switch (column) {
      case ID:
        return result.getID();
      case TITLE:
        return result.getTitle(language);
      case ID_FOR_WEBB:
        return getPresentableWebId(result);
      case PREFIX:
        return result.getPrefix();
      case CREATED:
        return getUserDateString(result.getCreatedBy(), result.getCreated());
      case LAST_MODIFIED:
        return getUserDateString(result.getLastModifiedBy(),
            result.getLastModified());
      case LAST_MODIFIED_BY:
        return result.getLastModifiedByName();
      case LAST_MODIFIED_DATE:
        return result.getLastModified();
      case GROUP:
        return result.getGroup().getTitle();
      case DOCUMENT:
        // Document titles are joined with ", ". While the map is still empty, and for symbols
        // without documents, the cell is an empty string. The order follows the set's iteration
        // order.
        return result != null
            ? String.join(", ", symbolDocuments
                .orElse(new HashMap<>())
                .getOrDefault(result.getID(), new HashSet<>()))
            : "...";
      case USAGES: {
        // A null list means usages are not loaded yet, shown as "...".
        final List<MTModelHeader> models = usages.getValue(result);
        return models == null ? "..." : models
            .stream()
            .map(MTModelHeader::getTitle)
            .collect(Collectors.joining(", "));
      }
      case HOME_MODEL:
      case ENTITY_DEFINITION:
        return lazyData.getValue(result, columnId, language);
      default:
        return null;
      }
    }).orElse(null);
  }

  @Override
  public List<Object> getExpandedResultValue(MTSymbol result, String columnId,
      MTLanguage language) {
    if (Column.USAGES.getId().equals(columnId)) {
      final List<MTModelHeader> models = usages.getValue(result);
      if (models == null) {
        return Arrays.asList("...");
      } else {
        return models
            .stream()
            .map(MTModelHeader::getTitle)
            .collect(Collectors.toList());
      }
    }
    return Arrays.asList(isPublish
        ? getPublishedResultValue(result, columnId, language)
        : getResultValue(result, columnId, language));
  }

  @Override
  public Object getPublishedResultValue(MTSymbol result, String columnId,
      MTLanguage language) {
    if (columnId.startsWith("attr.")) {
      return attributeData.getValue(result, columnId, language, true);
    }
    return super.getPublishedResultValue(result, columnId, language);
  }

  @Override
  public Icon getResultIcon(MTSymbol result, String columnId) {
    if (columnId.startsWith("attr.") && !attributeData.isLoaded(columnId)) {
      return new HiDpiIcon(URLS.createURL("icon:t16/hourglass.png"));
    }
    return Column.valueOfId(columnId).map((final Column column) -> {
      switch (column) {
      case TITLE:
        // A symbol that is among the result IDs but has no MODEL result context gets the faded
        // type icon with a cross; every other symbol gets its plain variant type icon.
        if (getQueryResult().getIDs(MTSymbol.class).contains(result.getID())
            && getQueryResult().getResultContexts(MTSymbol.class,
                MTQuery.ResultContext.MODEL, result.getID()).isEmpty()) {
          return createTrashCanIcon(result.getVariant().getID());
        } else {
          return new HiDpiIcon(URLS.createURL("type-icon:symbol/24/"
              + result.getVariant().getID()));
        }
      case PREFIX:
        return result.isPrefixLocked()
            ? new HiDpiIcon(URLS.createURL("icon:t16/lock.png"))
            : null;
      default:
        return null;
      }
    }).orElse(null);
  }

  @Override
  public Font getResultFont(Font defaultFont, MTSymbol result, String columnId) {
    if (getQueryResult().getResultContexts(MTSymbol.class,
        MTQuery.ResultContext.MODEL, result.getID()).isEmpty()) {
      return defaultFont.deriveFont(Font.ITALIC);
    }
    return defaultFont;
  }

  @Override
  public Icon getResultColumnIcon(String columnId) {
    if (columnId.startsWith("attr.")) {
      return attributeData.getIcon(columnId);
    }
    return Column.valueOfId(columnId).map((final Column column) -> {
      switch (column) {
      case ID:
        return new HiDpiIcon(URLS.createURL(
            "icon:t16/document_page_number.png"));
      case TITLE:
        return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
      case ID_FOR_WEBB:
        return new HiDpiIcon(URLS.createURL("icon:t16/earth_link.png"));
      case PREFIX:
        return new HiDpiIcon(URLS.createURL("icon:t16/fingerprint.png"));
      case CREATED:
      case LAST_MODIFIED_BY:
        return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
      case LAST_MODIFIED:
      case LAST_MODIFIED_DATE:
        return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
      case GROUP:
        return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
      case DOCUMENT:
        return new HiDpiIcon(URLS.createURL(
            "icon:t16/document_empty.png"));
      case USAGES:
        return new HiDpiIcon(URLS.createURL(
            "icon:t16/document_empty_landscape.png"));
      default:
        return null;
      }
    }).orElse(null);
  }

  @Override
  public String getResultColumnName(String columnId, MTLanguage language) {
    if (columnId.startsWith("attr.")) {
      return attributeData.getTitle(columnId, language);
    }
    return super.getResultColumnName(columnId, language);
  }

  @Override
  protected String getDefaultSortColumn() {
    return Column.TITLE.getId();
  }

  @Override
  protected Comparator<MTSymbol> getComparator(final String columnId) {
    return Column.valueOfId(columnId).map((final Column column) -> {
      switch (column) {
      case ID:
        return compareLong(MTSymbol::getID);
      case TITLE:
        return compareString(MTSymbol::getTitle);
      case ID_FOR_WEBB:
        return compareString(this::getPresentableWebId);
      case PREFIX:
        return compareString(MTSymbol::getPrefix);
      case CREATED:
        return compareDate(MTSymbol::getCreated);
      case LAST_MODIFIED:
        return compareDate(MTSymbol::getLastModified);
      case LAST_MODIFIED_BY:
        return compareString(MTSymbol::getLastModifiedByName);
      case LAST_MODIFIED_DATE:
        return compareDate(MTSymbol::getLastModified);
      case GROUP:
        return compareString(s -> s.getGroup().getTitle());
      case DOCUMENT:
        // Sorts by the same joined title string that the document cell displays.
        return compareString(m -> getResultValue(m, Column.DOCUMENT.getId())
            .toString());
      }
      return null;
    }).orElse(super.getComparator(columnId));
  }

  @Override
  public Optional<Transferable> getTransferable(List<MTSymbol> values) {
    return Optional.of(new Transferable() {
      @Override
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { SymbolList.getFlavor() };
      }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.match(SymbolList.getFlavor());
      }

      @Override
      public Object getTransferData(DataFlavor flavor) throws
          UnsupportedFlavorException, IOException {
        return new SymbolList(values);
      }

    });
  }

  @Override
  public boolean canImportData(TransferHandler.TransferSupport transferSupport,
      List<MTSymbol> targets, Optional<MTQueryActionProvider.Support> actionSupport)
      throws UnsupportedFlavorException, IOException {
    if (!isWorkspaceEditable()) {
      return false;
    }
    if (targets.isEmpty()) {
      return false;
    }
    if (transferSupport.isDataFlavorSupported(DocumentList.getFlavor())) {
      return true;
    }
    return false;
  }

  @Override
  public boolean importData(TransferData transferData,
      List<MTSymbol> targets, Optional<MTQueryActionProvider.Support> actionSupport,
      MTRemoteChangeHandler errorHandler) throws UnsupportedFlavorException, IOException {
    if (transferData.isDataFlavorSupported(DocumentList.getFlavor())) {
      final DocumentList documents = (DocumentList) transferData.getData(DocumentList.getFlavor());
      final List<MTSymbol> editable = targets.stream().filter(this::isEditable)
          .collect(Collectors.toList());
      if (editable.isEmpty()) {
        return false;
      }
      final String msg = buildDocumentDropMessage(documents.size(),
          editable.size());
      importData(() -> {
        try {
          for (final MTSymbol symbol : editable) {
            // Each symbol is loaded in full. A document is connected only when its global ID is
            // not already connected, and the symbol is saved only if something new was connected,
            // so dropping the same documents again writes nothing.
            final MTCompleteSymbol full = symbol.load();
            boolean updated = false;
            for (final Document doc : documents) {
              if (!full.getConnectedDocumentIDs().contains(doc.getGlobalID())) {
                full.connectDocument(doc);
                updated = true;
              }
            }
            if (updated) {
              full.save();
            }
          }
          // The identity map lets collect build a List<MTSymbolHeader>, which is the parameter
          // type of loadSymbolDocumentsWorker.
          loadSymbolDocumentsWorker(editable.stream().map(symbol -> symbol).
              collect(Collectors.toList()));
        } catch (final MTRemoteChangeException ex) {
          // Remote change conflicts are reported on the event thread. Any other failure is
          // reported and then rethrown.
          SwingUtilities.invokeLater(() -> {
            errorHandler.remoteChangeException(ex);
          });
        } catch (Throwable t) {
          errorHandler.unknownError(t);
          throw t;
        }
      }, Babel.getInstance().getString("ModelResult.dropDocuments"), msg);
      return true;
    }
    return false;
  }

  private String buildDocumentDropMessage(final int documentCount,
      final int symbolCount) {
    final StringBuilder sb = new StringBuilder();
    if (documentCount == 1) {
      sb.append(Babel.getInstance().getString("ModelResult.dropSingleDocument"));
    } else {
      sb.append(String.format(
          Babel.getInstance().getString("ModelResult.dropManyDocuments"),
          documentCount));
    }
    sb.append(buildSymbolCount(symbolCount));
    return sb.toString();
  }

  private String buildCategoryDropMessage(final int categoryCount,
      final int symbolCount) {
    final StringBuilder sb = new StringBuilder();
    if (categoryCount == 1) {
      sb.append(Babel.getInstance().getString("ModelResult.dropSingleCategory"));
    } else {
      sb.append(String.format(
          Babel.getInstance().getString("ModelResult.dropManyCategories"),
          categoryCount));
    }
    sb.append(buildSymbolCount(symbolCount));
    return sb.toString();
  }

  private String buildStatusDropMessage(final int symbolCount) {
    // Uses the single status text regardless of count, followed by the symbol count suffix.
    final StringBuilder sb = new StringBuilder();
    sb.append(Babel.getInstance().
        getString("ModelResult.dropSingleStatus"));
    sb.append(buildSymbolCount(symbolCount));
    return sb.toString();
  }

  private String buildSymbolCount(int symbolCount) {
    // The leading space separates the suffix from the preceding part; a count other than 1 is
    // formatted into the dropToMany text.
    if (symbolCount == 1) {
      return " " + Babel.getInstance().getString("SymbolResult.dropToSingle");
    } else {
      return " " + String.format(
          Babel.getInstance().getString("SymbolResult.dropToMany"), symbolCount);
    }
  }

  private String getUserDateString(MTUserHeader user, Date date) {
    // Produces "full name - short date time"; both the user and the date must be present.
    return user.getFullName() + " - " + df.format(date);
  }

  private String getPresentableWebId(final MTSymbol result) {
    // A reference ID that merely equals the UUID is shown as an empty string, so those symbols
    // also sort together as empty values.
    return result.getReferenceID().equals(result.getUUID())
        ? ""
        : result.getReferenceID();
  }

  private MTSymbolStoreListener createUpdateListener() {
    // Adding, removing and revision events are handled only for the current workspace and applied
    // on the event thread through invokeLater.
    return new MTSymbolStoreListener() {
      @Override
      public void symbolAdded(MTSymbol symbol, MTWorkspace workspace,
          MTRepository repo) {
        if (workspace.equals(getStore().getCurrentWorkspace())) {
          SwingUtilities.invokeLater(() -> addValue(symbol));
        }
      }

      @Override
      public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace,
          MTRepository repo) {
        if (workspace.equals(getStore().getCurrentWorkspace())) {
          // Besides the removed symbol's ID, any row whose ID is 0 is dropped as well.
          SwingUtilities.invokeLater(() -> removeValues(s -> s.getID() == symbol.getID()
              || s.getID() == 0));
        }
      }

      @Override
      public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
        // Change events are not filtered by workspace. Symbols without a UUID are ignored, and
        // attribute data is reloaded off the event thread before the rows are updated.
        if (symbol == null || symbol.getUUID() == null) return;
        new SwingWorker<Void, Void>() {
          @Override
          protected Void doInBackground() throws Exception {
            attributeData.update(symbol);
            return null;
          }

          @Override
          protected void done() {
            try {
              get();
              updateValues(symbol::equals, symbol);
              // After the row update, only this symbol's document titles are reloaded and merged
              // into the map.
              loadSymbolDocumentsWorker(List.of(symbol));
            } catch (InterruptedException | ExecutionException ex) {
              throw new RuntimeException(ex);
            }
          }
        }.execute();
      }

      @Override
      public void revisionCreated(MTSymbol symbol,
          Collection<MTModel> newModelRevisions, MTWorkspace workspace,
          MTRepository repo) {
        if (workspace.equals(getStore().getCurrentWorkspace())) {
          // Rows are matched by UUID, so every row carrying this symbol's UUID is replaced with
          // the given symbol.
          SwingUtilities.invokeLater(() -> updateValues(s -> s.getUUID().equals(symbol.getUUID()),
              symbol));
        }
      }

      @Override
      public void revisionLocked(MTSymbol symbol, MTWorkspace workspace,
          MTRepository repo) {
        if (workspace.equals(getStore().getCurrentWorkspace())) {
          SwingUtilities.invokeLater(() -> updateValue(symbol));
        }
      }

      @Override
      public void revisionChanged(MTSymbol symbol, MTWorkspace workspace,
          MTRepository repo) {
        if (workspace.equals(getStore().getCurrentWorkspace())) {
          SwingUtilities.invokeLater(() -> updateValue(symbol));
        }
      }
    };
  }

  private MTAttributeTypeListener createAttributeTypeListener() {
    // Each handler runs under the model's lock, the same lock getResultColumns holds, and clears
    // the cached columns for the current repository so the next call rebuilds them with the type's
    // current state.
    return new MTAttributeTypeListener() {
      @Override
      public void attributeTypeAdded(MTAttributeType type, MTRepository repository) {
        synchronized (SymbolResult.this) {
          if (repository.equals(getStore().getCurrentRepository())) {
            columns = null;
          }
        }
      }

      @Override
      public void attributeTypeRemoved(MTAttributeType type, MTRepository repository) {
        synchronized (SymbolResult.this) {
          if (repository.equals(getStore().getCurrentRepository())) {
            columns = null;
            // When the removed type's column is visible, the filter is wrapped to hide that id and
            // delegate every other id unchanged. For example, if attr.x had index 2, it now maps
            // to empty while other indices stay as they were. The new filter also triggers a
            // reload.
            final Function<String, Optional<Integer>> columnFilter = getColumnFilter();
            final String columnId = "attr." + type.getUUID().toLowerCase();
            if (columnFilter.apply(columnId).isPresent()) {
              setColumnFilter(id -> id.equals(columnId)
                  ? Optional.empty()
                  : columnFilter.apply(id));
            }
          }
        }
      }

      @Override
      public void attributeTypeChanged(MTAttributeType type, MTRepository repository) {
        synchronized (SymbolResult.this) {
          if (repository.equals(getStore().getCurrentRepository())) {
            columns = null;
          }
        }
      }
    };
  }

  private boolean loadLazyColumnData() {
    // Rows are copied by index into a list, and only the columns visible under the current filter
    // are passed to the loaders. Each loader result is kept in its own variable, so all three
    // loaders always run, and the method returns true if any of them reported new data.
    final List<MTSymbol> rows = new ArrayList<>();
    for (int i = 0; i < getRowCount(); i++) {
      rows.add(getValueAt(i));
    }
    final List<String> columns = getResultColumns()
            .stream()
            .filter(id -> getColumnFilter().apply(id).isPresent())
            .collect(Collectors.toList());
    final boolean updatedAttributes = attributeData.load(rows, columns);
    final boolean lazyUpdated = lazyData.load(rows, columns);
    final boolean usagesUpdated = usages.load(rows, getQueryResult());
    return updatedAttributes || lazyUpdated || usagesUpdated;
  }

  private void loadAllSymbolDocumentWorker() {
    List<MTSymbolHeader> symbols = new ArrayList<>();
    for (int i = 0; i < getRowCount(); i++) {
      // Each row is cast to MTSymbolHeader for the document title query.
      symbols.add((MTSymbolHeader) getValueAt(i));
    }
    loadSymbolDocumentsWorker(symbols);
  }

  /**
   * Loads document titles per symbol ID in the background and then refreshes the whole table. The
   * result is merged into the current map, so entries for other symbols are kept.
   */
  private void loadSymbolDocumentsWorker(List<MTSymbolHeader> symbols) {
    // The future is used only to let a publishing caller off the event thread block until the
    // titles are merged.
    final var future = new CompletableFuture<Void>();
    final var worker = new SwingWorker<Map<Long, Set<String>>, Void>() {
      @Override
      protected Map<Long, Set<String>> doInBackground() throws Exception {
        // The current map stays visible while the load runs; done() merges the new titles into it.
        final Map<Long, Set<String>> newSymbolDocuments = new HashMap<>();
        // A single query fetches the document sources for all requested symbols, with SYMBOL
        // contexts stored so that each symbol's documents can be read separately below.
        final MTQueryResult documentQueryResult = getStore().getCurrentWorkspace()
                .createQuery()
                .documentSources()
                .selectBySymbols(symbols)
                .storeContexts(MTQuery.ResultContext.SYMBOL)
                .execute();
        for (final MTSymbolHeader symbol : symbols) {
          // Every requested symbol gets an entry, even an empty set, so merging replaces old
          // titles of documents that are no longer connected.
          newSymbolDocuments.put(symbol.getID(), documentQueryResult
                  .getContextIterator(Document.class, MTQuery.ResultContext.SYMBOL, symbol.getID())
                  .stream()
                  .map(Document::getTitle)
                  .collect(Collectors.toSet()));
        }
        return newSymbolDocuments;
      }

      @Override
      protected void done() {
        try {
          // The merged map is built as a new copy and then assigned as a whole, so readers of the
          // volatile field never see a map that is being changed.
          final Map<Long, Set<String>> merged = new HashMap<>(symbolDocuments.orElse(Map.of()));
          merged.putAll(get());
          symbolDocuments = Optional.of(merged);
          fireTableDataChanged();
          future.complete(null);
        } catch (InterruptedException | ExecutionException ex) {
          future.completeExceptionally(ex);
          // The future is failed first so a waiting publisher is released; the error is then
          // rethrown on the event thread.
          throw new RuntimeException(ex);
        }
      }
    };
    worker.execute();
    // Publishing needs the documents before it goes on. On the event thread it cannot wait, as done() runs there.
    if (isPublish && !SwingUtilities.isEventDispatchThread()) future.join();
  }

  /**
   * Cache of crossed icons per variant ID, so each variant's composite icon is built only once.
   */
  private final Map<String, Icon> trashIcons = new HashMap<>();

  private Icon createTrashCanIcon(String variantID) {
    if (trashIcons.containsKey(variantID)) return trashIcons.get(variantID);

    final Icon typeIcon = new HiDpiIcon(URLS.createURL(
            "type-icon:symbol/24/" + variantID));
    new HiDpiIcon(URLS.createURL("icon:t16/trash.png"));
    final Icon icon = new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        // The graphics context is copied, so the 70 percent alpha, antialiasing and stroke set
        // here do not leak into the caller's graphics; dispose releases the copy.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        typeIcon.paintIcon(c, g2, x, y);
        // Cross over the lower right corner of the faded type icon
        g2.setColor(Color.BLACK);
        g2.setStroke(new BasicStroke(2));
        // On the 24 by 24 icon, the two 2-pixel lines run from offset 16 to 22 on both axes,
        // forming a 6-pixel cross in the lower right corner.
        g2.drawLine(x + 16, y + 16, x + 22, y + 22);
        g2.drawLine(x + 16, y + 22, x + 22, y + 16);
        g2.dispose();
      }
      @Override
      public int getIconHeight() {
        return 24;
      }
      @Override
      public int getIconWidth() {
        return 24;
      }
    };
    trashIcons.put(variantID, icon);
    return icon;
  }

  private boolean isWorkspaceEditable() {
    // Without a current workspace, nothing can be dropped; otherwise dropping is allowed only
    // while the workspace is unlocked.
    final MTWorkspace ws = getStore().getCurrentWorkspace();
    return ws != null ? !ws.isLocked() : false;
  }
}
