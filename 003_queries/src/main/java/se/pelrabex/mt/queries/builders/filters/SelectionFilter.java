/*
 * Narrows a query to an explicit set of rows, either by UUID strings or by document IDs, for the
 * result types accepted in isApplicable. The selection arrives through setSelectedRows or
 * loadFromQuery. It is held in one of two lists, which the private setters keep mutually
 * exclusive, and the editor shows it as a count. apply turns the held selection into the select
 * call for the query's result type, then sorts the result by title when the new query is sortable.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * This filter updates a query-builders state to a row-selection containing
 * certain row-ids.
 */

public class SelectionFilter extends AbstractQueryFilter implements RowFilter {
	private final DefaultFilterEditor editor;
	/**
	 * Only one of the two selection lists is non-empty at a time, because each setter clears the
	 * other. Both start empty, so the selectionToString call in the constructor yields a count of
	 * 0.
	 */
	private List<String> uuidSelection = new ArrayList<>();
	private List<Document.DocumentID> documentSelection = new ArrayList<>();

	public SelectionFilter(Context context) {
		super(context);

		// The supplier offers no actions; the editor's button label is the current selection
		// count.
		editor = DefaultFilterEditor.fromActionSupplier(() -> {
			return new ArrayList<>();
		});
		editor.setAction(new AbstractAction(selectionToString()) {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
	}

	@Override
	public MTQueryActionProvider.Priority getPriority()
	{
		return MTQueryActionProvider.Priority.LOW;
	}

	@Override
	public Optional<String> getDescription() {
		return Optional.of(Babel.getInstance().getString("SelectionFilter.description"));
	}

	@Override
	public boolean isSelectionFilter() {
		return true;
	}

	@Override
	public void setSelectedRows(Collection<QueryBuilder.RowId> ids) {
		List<String> uuids = new ArrayList<>();
		List<Document.DocumentID> documents = new ArrayList<>();
		// A row can contribute a UUID, a document ID, both or neither.
		ids.forEach(row -> {
			row.string().ifPresent(uuids::add);
			row.documentId().ifPresent(documents::add);
		});
		// Document IDs win: if any row carries one, every UUID is dropped. Example: three rows
		// with only strings plus one row with a document ID give a document selection of size 1
		// and an empty UUID selection.
		if(!documents.isEmpty()) {
			setDocumentSelection(documents);
		} else {
			setUUIDSelection(uuids);
		}
	}

	@Override
	public String getName() {
		return Babel.getInstance().getString("SelectionFilter.title");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t24/selection.png"));
	}

	@Override
	public boolean isApplicable(MTQuery query) {
		return getResultType(query).map(type -> {
			switch (type) {
			case ATTRIBUTE_TYPE:
			case DOCUMENT_SOURCES:
			case DOCUMENT_TYPE:
			case IMAGE:
			case LAYER_TYPE:
			case LIST:
			case MODEL:
			case SYMBOL:
			case TIMESTAMP:
			case ENTITY_PROPERTY:
				return true;
			default:
				return false;
			}
		}).orElse(false);
	}

	@Override
	public boolean isApplied(MTQuery query) {
		// Counts as applied when the state selects by UUID, or selects by ID with a non-null
		// document source ID list.
		return query.getState().isSelectByUUIDs()
				|| (query.getState().isSelectByIDs() && query.getState().getDocumentSourceIDs() != null);
	}

	@Override
	public void loadFromQuery(MTQuery query) {
		if (query.getState().isSelectByUUIDs()) {
			setUUIDSelection(query.getState().getUUIDs());
		} else {
			setDocumentSelection(query.getState().getDocumentSourceIDs());
		}
	}

	@Override
	public MTQuery apply(MTQuery query) {
		// With nothing selected, the query passes through unchanged and unsorted.
		if (uuidSelection.isEmpty() && documentSelection.isEmpty()) {
			return query;
		}
		// Snapshots of the fields are passed so the new query does not share lists with this
		// filter.
		List<String> uuids = new ArrayList<>(uuidSelection);
		List<Document.DocumentID> documents = new ArrayList<>(documentSelection);
		return getResultType(query).map(type -> {
			MTQuery newQuery = query;
			switch (type) {
			case ATTRIBUTE_TYPE:
				newQuery = query.attributeTypes().selectByUUID(uuids);
				break;
			case DOCUMENT_SOURCES:
				// Document sources are the one type selected by document ID; every other listed
				// type uses the UUID list.
				newQuery = query.documentSources().select(documents);
				break;
			case DOCUMENT_TYPE:
				newQuery = query.documentTypes().selectByUUID(uuids);
				break;
			case IMAGE:
				newQuery = query.images().selectByUUID(uuids);
				break;
			case LAYER_TYPE:
				newQuery = query.layerTypes().selectByUUID(uuids);
				break;
			case LIST:
				newQuery = query.lists().selectByUUID(uuids);
				break;
			case MODEL:
				newQuery = query.models().selectByUUID(uuids);
				break;
			case SYMBOL:
				newQuery = query.symbols().selectByUUID(uuids);
				break;
			case TIMESTAMP:
				newQuery = query.timestamps().selectByUUID(uuids);
				break;
			case ENTITY_PROPERTY:
				newQuery = query.entityProperties().selectByUUID(uuids);
				break;
			default:
				break;
			}
			// This is also reached in the default case, where newQuery is still the original
			// query.
			if (newQuery instanceof MTSortableQuery) {
				newQuery = ((MTSortableQuery) newQuery).sort(MTQuery.SortColumn.TITLE, true,
						getContext().getStore().getCurrentLanguage(), Locale.getDefault());
			}
			return newQuery;
		}).orElse(query);
	}

	@Override
	public JComponent getFilterComponent() {
		return editor;
	}

	private void setUUIDSelection(Collection<String> selection) {
		uuidSelection = new ArrayList<>(selection);
		documentSelection = new ArrayList<>();
		// The editor shows the count and is marked active only for a non-empty selection.
		editor.setText(selectionToString());
		editor.setActive(!uuidSelection.isEmpty());
	}

	private void setDocumentSelection(List<Document.DocumentID> selection) {
		uuidSelection = new ArrayList<>();
		documentSelection = new ArrayList<>(selection);
		editor.setText(selectionToString());
		editor.setActive(!documentSelection.isEmpty());
	}

	private String selectionToString() {
		// After any setter one list is empty, so the max is just the size of the other list.
		int size = Math.max(uuidSize(), documentSize());
		return String.format(Babel.getInstance().getString("SelectionFilter.selection"), size);
	}

	private int uuidSize() {
		return uuidSelection.size();
	}

	private int documentSize() {
		return documentSelection.size();
	}
}
