/*
 * Adapts layer types from the store into rows of a query result table whose visible columns are
 * title, z-order and model type, building on the generic behaviour of QueryResultModel. Each
 * column id is resolved through Column.valueOfId to a cell value, a cell or header icon, and a
 * comparator; an unknown id gives null, or the superclass comparator when sorting. Titles can be
 * translated per language through an anonymous TranslationModel. Selected rows can be turned back
 * into a narrowed query or into a drag-and-drop Transferable that carries the layer types.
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
import se.pelrabex.extensions.datatransfer.LayerTypeList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LayerTypeResult extends QueryResultModel<MTLayerType, Long> {

	public LayerTypeResult(MTStore store, RepositoryConfiguration config, Shell shell, MTQuery query,
							boolean resultAreAll, AttributeHelper helper) {
		super(MTLayerType.class, query, resultAreAll, store, config, shell, helper);

		// The filter maps a column id to its position among the three shown columns. For example,
		// the z-order id gives Optional.of(1), while ID is not in the list, so indexOf returns -1
		// and flatMap turns that into an empty Optional. This list repeats getResultColumns, so
		// the two must change together.
		this.setColumnFilter(c -> Optional.<Integer>of(Arrays.asList(Column.TITLE.getId(), Column.Z_ORDER.getId(),
				Column.MODEL_TYPE.getId()).indexOf(c)).flatMap(i -> i < 0 ? Optional.<Integer>empty() : Optional.of(i)));
	}

	/**
	 * No column of this model is backed by a prepared attribute, so both the presentable and the
	 * editable lookup return empty for every column and language.
	 */
	@Override
	protected Optional<PreparedAttribute> getPresentablePreparedAttribute(MTLayerType obj, String columnId, MTLanguage language) {return Optional.empty();}
	@Override
	protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTLayerType obj, String columnId, MTLanguage language) {return Optional.empty();}

	@Override
	public List<String> getResultColumns() {
		return Arrays.asList(Column.TITLE.getId(), Column.Z_ORDER.getId(), Column.MODEL_TYPE.getId());
	}

	@Override
	public Class getExportType() {
		return MTLayerType.class;
	}

	@Override
	public MTQuery getQuery(MTQuery query, List<MTLayerType> selectedValues) {
		// Narrows the given query to the layer types whose ids are in the selection, keeping the
		// selection's order; an empty selection passes an empty id list to select.
		return query.layerTypes().select(selectedValues.stream().map(MTLayerType::getID).collect(Collectors.toList()));
	}

	@Override
	public boolean isTranslationEnabled() {
		return true;
	}
	
	@Override
	public TranslationModel<MTLayerType, Long> getTranslationModel() {
		// The language list is read from the store when the translation model is built, not on
		// each call.
		return new TranslationModel<MTLayerType, Long>(this, getStore().getCurrentLanguages()) {
			@Override
			public String getValue(MTLayerType value, MTLanguage language) {
				return value.getTitle(language);
			}
			@Override
			public boolean isTranslated(MTLayerType value, MTLanguage language) {
				return value.isTranslated(language);
			}
			@Override
			public void setValue(MTLayerType value, MTLanguage language, String svgValue) throws Exception {
				// The title, the translated flag for that language and the save happen together,
				// so a value entered here counts as translated from then on.
				value.setTitle(language, svgValue);
				value.setTranslated(language, true);
				value.save();
			}
		};
	}
	
	@Override
	public Long getResultId(MTLayerType result) {
		return result.getID();
	}
	
	@Override
	public QueryBuilder.RowId getResultRowId(MTLayerType result) {
		// The query builder identifies rows by UUID string, while getResultId uses the numeric id.
		return new QueryBuilder.RowId() {
			@Override
			public Optional<String> string() {
				return Optional.of(result.getUUID());
			}
		};
	}

	@Override
	public Object getResultValue(MTLayerType result, String column, MTLanguage language) {
		// An unknown column id yields an empty Optional and thus null. ID still has a case even
		// though it is not among the listed columns.
		return Column.valueOfId(column).map(c -> {
			switch (c) {
				case ID:
					return result.getID();
				case TITLE:
					return result.getTitle(language);
				case Z_ORDER:
					return result.getZOrder();
				case MODEL_TYPE:
					return result.getModelType().getName();
				default:
					return null;
			}
		}).orElse(null);
	}

	@Override
	public List<Object> getExpandedResultValue(MTLayerType result, String column, MTLanguage language) {
		// Each column holds a single value, so the expanded form is a one-element list, whose
		// element may be null.
		return Arrays.asList(getResultValue(result, column, language));
	}

	@Override
	public Icon getResultIcon(MTLayerType result, String column) {
		return Column.valueOfId(column).map(c -> {
			switch (c) {
				case TITLE:
					// Only the title and model type cells carry icons; the model type icon URL is
					// built from the model type id at size 24.
					return new HiDpiIcon(result.getIconURL());

				case MODEL_TYPE:
					return new HiDpiIcon(URLS.createURL("type-icon:model/24/" + result.getModelType().getID()));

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
				case Z_ORDER:
					return new HiDpiIcon(URLS.createURL("icon:t16/front.png"));
				case MODEL_TYPE:
					return new HiDpiIcon(URLS.createURL("icon:t16/document_empty_landscape.png"));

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
	protected Comparator<MTLayerType> getComparator(String columnId) {
		// A null from the switch makes map empty, so orElse falls back to the superclass
		// comparator. Because orElse takes an already computed argument, super.getComparator runs
		// on every call, even when a column matches.
		return Column.valueOfId(columnId).map(c -> {
			switch (c) {
				case ID:
					return compareLong(MTLayerType::getID);
				case TITLE:
					return compareString(MTLayerType::getTitle);
				case Z_ORDER:
					return compareInteger(MTLayerType::getZOrder);
				case MODEL_TYPE:
					return compareString(m -> m.getModelType().getName());

				default:
					return null;
			}
		}).orElse(super.getComparator(columnId));
	}

	@Override
	public Optional<Transferable> getTransferable(List<MTLayerType> values) {
		// The Transferable offers only the LayerTypeList flavor and builds a new LayerTypeList
		// from the values given to getTransferable each time data is requested.
		return Optional.of(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { LayerTypeList.getFlavor() };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.match(LayerTypeList.getFlavor());
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
			{
				return new LayerTypeList(values);
			}
		});
	}
}
