/*
 * Adapts color schemes to a query result table with a single title column, a fixed palette icon
 * per row, title and id sorting and drag-and-drop as a ColorSchemeList. Unlike the attribute type
 * model it registers no store listener, applies no privilege checks and takes the attribute helper
 * as its last constructor argument.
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
import se.pelrabex.extensions.datatransfer.ColorSchemeList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ColorSchemeResult extends QueryResultModel<MTColorScheme, Long>{

	public ColorSchemeResult(MTStore store, RepositoryConfiguration configuration, Shell shell, MTQuery query, boolean showAll, AttributeHelper attributes ) {
		super(MTColorScheme.class, query, showAll, store, configuration, shell, attributes);
		
		// Only the title column maps to an index, 0; every other column id maps to empty.
		setColumnFilter(column->Optional.of(Arrays.asList(Column.TITLE.getId()).indexOf(column))
					.flatMap(i->i<0?Optional.empty():Optional.of(i)));
	}
	
	/**
	 * No column is backed by a prepared attribute, so neither presentation nor editing uses one.
	 */
	@Override
	protected Optional<PreparedAttribute> getPresentablePreparedAttribute(MTColorScheme result, String columnId, MTLanguage language) {
		return Optional.empty();
	}
	
	@Override
	protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTColorScheme result, String columnId, MTLanguage language) {
		return Optional.empty();
	}
	
	@Override
	public Class getExportType() {
		return MTColorScheme.class;
	}
	
	@Override
	public MTQuery getQuery(MTQuery query, List<MTColorScheme> values) {
		// Narrows the query to the color schemes whose ids appear in values.
		return query.colorSchemes().select(values.stream().map(MTColorSchemeHeader::getID).collect(Collectors.toList()));
	}
	
	@Override
	public Long getResultId(MTColorScheme result) {
		return result.getID();
	}
	
	@Override
	public QueryBuilder.RowId getResultRowId(MTColorScheme result) {
		// The anonymous RowId overrides nothing, so every row gets whatever RowId supplies by
		// default instead of a per-scheme identifier.
		return new QueryBuilder.RowId() {};
	}
	
	@Override
	public List<String> getResultColumns() {
		return Arrays.asList(Column.TITLE.getId());
	}
	
	@Override
	public Object getResultValue(MTColorScheme result, String columnId, MTLanguage language) {
		return Column.valueOfId(columnId).map(column->{
			switch (column) {
				case ID: return result.getID();
				// Title is read without a language, so the language argument has no effect on this
				// column.
				case TITLE: return result.getTitle();
				default: return null;
			}
		}).orElse(null);
	}
	
	@Override
	public List<Object> getExpandedResultValue(MTColorScheme result, String columnId, MTLanguage language) {
		// One-element list around the plain value, null for columns without a case.
		return Arrays.asList(getResultValue(result, columnId, language));
	}
	
	@Override
	public Icon getResultIcon(MTColorScheme result, String columnId) {
		return Column.valueOfId(columnId).map(column->{
			switch (column) {
				// Every row shows the same palette icon regardless of which scheme it holds.
				case TITLE: return new HiDpiIcon(URLS.createURL("icon:t24/painters_palette.png"));
				default: return null;
			}
		}).orElse(null);
	}
	
	@Override
	public Icon getResultColumnIcon(String columnId) {
		return Column.valueOfId(columnId).map(column->{
			switch (column) {
				case ID: return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
				case TITLE: return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
				default: return null;
			}	
		}).orElse(null);
	}
	
	@Override
	protected String getDefaultSortColumn() {
		return Column.TITLE.getId();
	}
	
	@Override
	protected Comparator<MTColorScheme> getComparator(String columnId) {
		// Columns other than id and title give null, which map turns into empty, so they use the
		// superclass comparator.
		return Column.valueOfId(columnId).map(column->{
			switch (column) {
				case ID: return compareLong(MTColorScheme::getID);
				case TITLE: return compareString(MTColorSchemeHeader::getTitle);
				default: return null;
			}
		}).orElse(super.getComparator(columnId));
	}
	
	@Override
	public Optional<Transferable> getTransferable(List<MTColorScheme> values) {
		return Optional.of(new Transferable() {
			
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{ColorSchemeList.getFlavor()};
			}
			
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.match(ColorSchemeList.getFlavor());
			}
			
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				// Ignores the requested flavor and builds a new ColorSchemeList from the values on
				// each call.
				return new ColorSchemeList(values);
			}
		});
	}
}
