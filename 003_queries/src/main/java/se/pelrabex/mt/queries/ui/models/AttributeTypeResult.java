/*
 * Adapts repository attribute types to a query result table: each row is one attribute type, with
 * four columns (title, last modified, field type and what it is connected to), column icons,
 * sorting and drag-and-drop. Edits, translation and opening the editor are gated on the current
 * user's field-management privilege, checked afresh on each call. The constructor registers a
 * store listener that adds, removes or refreshes rows when attribute types in the current
 * repository change. detach must be called to unregister that listener from the store.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.AttributeTypeList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AttributeTypeResult extends QueryResultModel<MTAttributeType, Long> {

	/**
	 * Short date and time format in the default locale, used to render the last-modified column as
	 * text.
	 */
	private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
	/**
	 * Held so that detach can remove the same listener instance the constructor registered.
	 */
	private final MTAttributeTypeListener updateListener;

	/**
	 * Used to resolve the localized name of an attribute type's data type for the field-type
	 * column.
	 */
	private final AttributeHelper attributes;
	
	public AttributeTypeResult(MTStore store, RepositoryConfiguration configuration, Shell shell, AttributeHelper attributes, MTQuery query, boolean showAll) {
		super(MTAttributeType.class, query, showAll, store, configuration, shell, attributes);
		
		this.attributes = attributes;
		
		// Maps a column id to its position in the title/last-modified list and to empty for any
		// other column, e.g. "last-modified" gives 1 and "data-type" gives empty.
		setColumnFilter(column->Optional.of(Arrays.asList(Column.TITLE.getId(), Column.LAST_MODIFIED.getId()).indexOf(column))
								.flatMap(i->i<0?Optional.empty():Optional.of(i)));
		
		// Registered last so the listener only fires once the fields it reads are set.
		store.addMTAttributeTypeListener(updateListener = createUpdateListener());
	}
	
	/**
	 * No column of this model is backed by a prepared attribute, so both lookups return empty.
	 */
	@Override
	protected Optional<PreparedAttribute> getPresentablePreparedAttribute(MTAttributeType result, String columnId, MTLanguage language) {
		return Optional.empty();
	}
	
	@Override
	protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTAttributeType result, String columnId, MTLanguage language) {
		return Optional.empty();
	}
	
	@Override
	public Class getExportType() {
		return MTAttributeType.class;
	}
	
	@Override
	public MTQuery getQuery(MTQuery query, List<MTAttributeType> values) {
		// Narrows the given query to the attribute types whose ids appear in values.
		return query.attributeTypes().select(values.stream().map(MTHistoryEnabled::getID).collect(Collectors.toList()));
	}
	
	@Override
	public boolean isTranslationEnabled() {
		return isFieldsEditable();
	}
	
	@Override
	public List<String> getResultColumns() {
		return Arrays.asList(Column.TITLE.getId(), Column.LAST_MODIFIED.getId(), Column.FIELD_TYPE.getId(), Column.CONNECTED_TO.getId());
	}
	
	@Override
	public TranslationModel<MTAttributeType, Long> getTranslationModel() {
		// Translations cover only the title; every language counts as translated, and each edit
		// saves the entity at once.
		return new TranslationModel<MTAttributeType, Long>(this, getStore().getCurrentLanguages()) {

			@Override
			public String getValue(MTAttributeType entity, MTLanguage language) {
				return entity.getTitle(language);
			}

			@Override
			public boolean isTranslated(MTAttributeType entity, MTLanguage language) {
				return true;
			}

			@Override
			public void setValue(MTAttributeType entity, MTLanguage language, String value) throws Exception {
				entity.setTitle(language, value);
				entity.save();
			}
		};
	}
	
	@Override
	protected boolean isEditable(MTAttributeType value) {
		return isFieldsEditable() && super.isEditable(value);
	}
	
	@Override
	public boolean isTitleEditable(Optional<MTAttributeType> value) {
		// With no value present only the privilege decides, so an empty selection is editable for
		// a user with the field privilege.
		return isFieldsEditable() && value.map(this::isEditable).orElse(true);
	}
	
	@Override
	public void setTitle(MTAttributeType value, String title) {
		// Skips the save when the user lacks the privilege or the title is unchanged, compared
		// against the title returned without a language.
		if (isFieldsEditable() && !title.equals(value.getTitle())) {
			value.setTitle(title);
			value.save();
		}
	}
	
	@Override
	public void detach() {
		super.detach();
		getStore().removeMTAttributeTypeListener(updateListener);
	}
	
	@Override
	public void editResult(MTAttributeType result, String columnId, Component invoker, Point screenPoint) {
		if (isFieldsEditable()) {
			// Opens the shell's editor at the screen point; the column and invoking component are
			// not used, and nothing happens when no shell is available.
			getShell().ifPresent(shell->shell.edit(result, screenPoint.x, screenPoint.y, null));
		}
	}
	
	@Override
	public Long getResultId(MTAttributeType result)	{
		return result.getID();
	}
	
	@Override
	public QueryBuilder.RowId getResultRowId(MTAttributeType result) {
		return new QueryBuilder.RowId() {
	
			@Override
			public Optional<String> string() {
				// Rows are identified by the attribute type's UUID rather than its numeric id.
				return Optional.of(result.getUUID());
			}
		};
	}
	
	@Override
	public Object getResultValue(MTAttributeType result, String columnId, MTLanguage language) {
		return Column.valueOfId(columnId).map(column->{
			switch (column) {
				case ID: return result.getID();
				case TITLE: return result.getTitle(language);
				// Formatted through the shared df, so the cell holds text rather than a date.
				case LAST_MODIFIED: return df.format(result.getLastModified());
				// Prefers the data type's localized name from the helper and falls back to the raw
				// data type string when the helper finds none.
				case FIELD_TYPE: return (Serializable)attributes.getDataType(result).map(type->type.getName(Locale.getDefault())).orElse(result.getDataType());
				case CONNECTED_TO: {
					// Builds the models label, then a comma only if symbol types follow, then the
					// type names sorted and comma-joined; e.g. connected to models and to
					// "Process" and "Actor" gives "<models label>, Actor, Process", with neither
					// it gives "".
					return (result.isConnectedToModels()? 
								Babel.getInstance().getString("FixedQuery.models").concat(result.getConnectedSymbolTypes().isEmpty()?"":", ") :
								"").concat(result.getConnectedSymbolTypes().keySet().stream().map(Type::getName).sorted().collect(Collectors.joining(", ")));
				}
				default: return null;
			}
		}).orElse(null);
	}
	
	@Override
	public List<Object> getExpandedResultValue(MTAttributeType result, String columnId, MTLanguage language) {
		// Always a one-element list wrapping the plain value, which may be null for an unknown
		// column.
		return Arrays.asList(getResultValue(result, columnId, language));
	}
	
	@Override
	public Icon getResultIcon(MTAttributeType result, String columnId) {
		return Column.valueOfId(columnId).map(column->{
			switch (column) {
				// Only the title cell shows a per-row icon, loaded from the attribute type's own
				// icon URL.
				case TITLE: return new HiDpiIcon(result.getIconURL());
				default: return null;
			}
		}).orElse(null);
	}
	
	@Override
	public Icon getResultColumnIcon(String columnId) {
		return Column.valueOfId(columnId).map(column->{
			switch (column) {
				// The id column has a header icon even though getResultColumns does not list it.
				case ID: return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
				case TITLE: return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
				case LAST_MODIFIED: return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
				case FIELD_TYPE: return new HiDpiIcon(URLS.createURL("icon:t16/fingerprint.png"));
				case CONNECTED_TO: return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection.png"));
				default: return null;
			}	
		}).orElse(null);
	}
	
	@Override
	protected String getDefaultSortColumn() {
		return Column.TITLE.getId();
	}
	
	@Override
	protected Comparator<MTAttributeType> getComparator(String columnId) {
		// A column without a case yields null, which map turns into empty, so connected-to and
		// unknown ids fall back to the superclass comparator; that fallback is evaluated on every
		// call.
		return Column.valueOfId(columnId).map(column->{
			switch (column) {
				case ID: return compareLong(MTAttributeType::getID);
				case TITLE: return compareString(MTNamedObject::getTitle);
				case LAST_MODIFIED: return compareDate(MTAttributeTypeHeader::getLastModified);
				// Sorts on the raw data type string, not on the localized name shown in the cell.
				case FIELD_TYPE: return compareString(MTAttributeTypeHeader::getDataType); 
				default: return null;
			}
		}).orElse(super.getComparator(columnId));
	}
	
	@Override
	public Optional<Transferable> getTransferable(List<MTAttributeType> values) {
		return Optional.of(new Transferable() {
			
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{AttributeTypeList.getFlavor()};
			}
			
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.match(AttributeTypeList.getFlavor());
			}
			
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				// The flavor argument is not checked; every call wraps the same values list in a
				// new AttributeTypeList.
				return new AttributeTypeList(values);
			}
		});
	}

	private boolean isFieldsEditable() {
		// Read from the store's current user on every call, so a privilege change applies without
		// rebuilding the model.
		return getStore().getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS);
	}
	
	private MTAttributeTypeListener createUpdateListener() {
		// Each callback ignores events from repositories other than the store's current one and
		// otherwise adds, removes or refreshes the single affected row.
		return new MTAttributeTypeListener() {

			@Override
			public void attributeTypeAdded(MTAttributeType type, MTRepository repository) {
				if (repository.equals(getStore().getCurrentRepository())) {
					addValue(type);
				}
			}

			@Override
			public void attributeTypeRemoved(MTAttributeType type, MTRepository repository) {
				if (repository.equals(getStore().getCurrentRepository())) {
					removeValues(Arrays.asList(type));
				}
			}

			@Override
			public void attributeTypeChanged(MTAttributeType type, MTRepository repository) {
				if (repository.equals(getStore().getCurrentRepository())) {
					updateValue(type);
				}
			}
		};
	}
}
