/*
 * Presents the store's lists as query result rows with title, result type and last-modified
 * columns, and keeps those rows in step with the store through a list listener. The listener is
 * registered in the constructor and removed in detach, so detach must be called when the model is
 * discarded to stop updates. Added and removed lists change the rows only when they belong to the
 * store's current repository, while every changed list goes to updateValue. Cells, icons and
 * sorting are chosen per column id through Column.valueOfId, and selected rows convert into a
 * narrowed query or a ListList transfer.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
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
import se.pelrabex.extensions.datatransfer.ListList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ListResult extends QueryResultModel<MTList, Long> {
	/**
	 * Held so that detach can remove the same listener instance that the constructor registered.
	 */
	private final MTListListener updateListener;
	/**
	 * Short date and time format in the default locale, used only for the last-modified cell text;
	 * sorting on that column compares the raw dates instead.
	 */
	private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
	public ListResult(MTStore store, RepositoryConfiguration config, Shell shell, MTQuery query,
						boolean resultAreAll, AttributeHelper helper) {
		super(MTList.class, query, resultAreAll, store, config, shell, helper);
		
		// From this registration on, store events can add, remove or update rows of this model.
		this.updateListener = createUpdateListener();
		store.addListListener(this.updateListener);

		// Maps a column id to its position among the shown columns, so LAST_MODIFIED gives
		// Optional.of(2); any other id, ID included, gives -1 from indexOf, which becomes empty.
		this.setColumnFilter(c -> Optional.<Integer>of(Arrays.asList(Column.TITLE.getId(), Column.RESULT_TYPE.getId(),
				Column.LAST_MODIFIED.getId()).indexOf(c)).flatMap(i -> i < 0 ? Optional.<Integer>empty() : Optional.of(i)));
	}

	@Override
	protected Optional<PreparedAttribute> getPresentablePreparedAttribute(MTList obj, String columnId, MTLanguage lang) {return Optional.empty();}
	@Override
	protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTList obj, String columnId, MTLanguage lang) {return Optional.empty();}

	@Override
	public List<String> getResultColumns() {
		return Arrays.asList(Column.TITLE.getId(), Column.RESULT_TYPE.getId(),
				Column.LAST_MODIFIED.getId());
	}

	@Override
	public Class getExportType() {
		return MTList.class;
	}
	
	@Override
	public MTQuery getQuery(MTQuery query, List<MTList> selectedValues) {
		return query.lists().select(selectedValues.stream().map(MTList::getID).collect(Collectors.toList()));
	}

	@Override
	public boolean isTranslationEnabled() {
		return true;
	}
	
	@Override
	public TranslationModel<MTList, Long> getTranslationModel() {
		// isTranslated reports true for every list and language, so lists never show as
		// untranslated, and setValue saves the new title without setting any translated flag.
		return new TranslationModel<MTList, Long>(this, getStore().getCurrentLanguages()) {
			@Override
			public String getValue(MTList value, MTLanguage language) {
				return value.getTitle(language);
			}
			@Override
			public boolean isTranslated(MTList value, MTLanguage language) {
				return true;
			}
			@Override
			public void setValue(MTList value, MTLanguage language, String svgValue) throws Exception {
				value.setTitle(language, svgValue);
				value.save();
			}
		};
	}

	@Override
	public void detach() {
		super.detach();
		// The superclass detach runs first, and then the store stops delivering list events to
		// this model.
		this.getStore().removeListListener(updateListener);
	}

	@Override
	public void editResult(MTList result, String column, Component invoker, Point location) {
		// Opens the whole list in the shell and ignores the column, invoker and location; if no
		// shell is present, nothing happens.
		this.getShell().ifPresent(s -> s.edit(result, null));
	}

	@Override
	public Long getResultId(MTList result) {
		return result.getID();
	}
	
	@Override
	public QueryBuilder.RowId getResultRowId(MTList result) {
		return new QueryBuilder.RowId() {
			@Override
			public Optional<String> string() {
				return Optional.of(result.getUUID());
			}
		};
	}

	@Override
	public Object getResultValue(MTList result, String column, MTLanguage language) {
		return Column.valueOfId(column).map(c -> {
			switch (c) {
				case ID:
					return result.getID();
				case TITLE:
					return result.getTitle(language);
				case RESULT_TYPE:
					return StringUtil.enumToString(result.getResultType());
				case LAST_MODIFIED:
					// The cell holds formatted text, so sorting this column goes through
					// compareDate on the raw date rather than this string.
					return df.format(result.getLastModified());
				default:
					return null;
			}
		}).orElse(null);
	}

	@Override
	public List<Object> getExpandedResultValue(MTList result, String column, MTLanguage language) {
		return Arrays.asList(getResultValue(result, column, language));
	}

	@Override
	public Icon getResultIcon(MTList result, String column) {
		return Column.valueOfId(column).map(c -> {
			switch (c) {
				case TITLE:
					// Static lists get the list icon, and all other lists get the directed graph
					// icon.
					return new HiDpiIcon(URLS.createURL(result.isStatic() ? "icon:t16/list.png" : "icon:t24/graph_connection_directed.png"));
				case RESULT_TYPE:
					// A result type that none of these cases matches falls through to default and
					// gets no icon.
					switch(result.getResultType()) {
						case MODEL:
							return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
						case DOCUMENT:
							return new HiDpiIcon(URLS.createURL("icon:t24/document_empty.png"));
						case SYMBOL:
							return new HiDpiIcon(URLS.createURL("icon:t24/objects.png"));
					}

				default:
					return null;
			}
		}).orElse(null);
	}

	@Override
	public Icon getResultColumnIcon(String column) {
		return Column.valueOfId(column).map(c -> {
			switch (c) {
				case ID:
					return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
				case TITLE:
					return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
				case RESULT_TYPE:
					return new HiDpiIcon(URLS.createURL("icon:t16/list_style_bullets.png"));
				case LAST_MODIFIED:
					return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
				default:
					return null;
			}
		}).orElse(null);
	}

	@Override
	protected String getDefaultSortColumn() {
		return Column.TITLE.getId();
	}

	@Override
	protected Comparator<MTList> getComparator(String columnId) {
		return Column.valueOfId(columnId).map(c -> {
			switch (c) {
				case ID:
					return compareLong(MTList::getID);
				case TITLE:
					return compareString(MTList::getTitle);
				case RESULT_TYPE:
					// Result types sort by the same display string that getResultValue shows in
					// the cell.
					return compareString(l -> StringUtil.enumToString(l.getResultType()));
				case LAST_MODIFIED:
					return compareDate(MTList::getLastModified);
				default:
					return null;
			}
		}).orElse(super.getComparator(columnId));
	}

	@Override
	public Optional<Transferable> getTransferable(List<MTList> values) {
		return Optional.of(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { ListList.getFlavor() };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.match(ListList.getFlavor());
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
			{
				return new ListList(values);
			}
		});
	}

	private MTListListener createUpdateListener() {
		return new MTListListener() {

			@Override
			public void listAdded(MTList newList, MTRepository repository) {
				// Only lists of the current repository are added; events from other repositories
				// leave the rows unchanged.
				if(repository.equals(ListResult.this.getStore().getCurrentRepository())) {
					ListResult.this.addValue(newList);
				}
			}

			@Override
			public void listRemoved(MTList deletedList, MTRepository repository) {
				if(repository.equals(ListResult.this.getStore().getCurrentRepository())) {
					// Removes every row whose id matches the deleted list's id, and also any row
					// whose id is 0.
					ListResult.this.removeValues(l -> l.getID() == deletedList.getID() || (l.getID() == 0));
				}
			}

			@Override
			public void listChanged(MTList changedList, ListChangeEvent evt) {
				// Changes are passed on with no repository check, unlike additions and removals.
				ListResult.this.updateValue(changedList);
			}
		};
	}
}
