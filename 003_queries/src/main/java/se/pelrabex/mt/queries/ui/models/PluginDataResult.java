/*
 * Presents plugin data items as query result rows with a single title column. Title, icon, editing
 * and title changes are all delegated to the MTDataPresenter given at construction. For each item
 * the presenter supplies a Presentable, which provides the title per language, a 24-pixel icon and
 * the title setter used by setTitle. Column ids are resolved through Column.valueOfId; unknown ids
 * give null, or the superclass comparator when sorting.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataPresenter;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PluginDataResult extends QueryResultModel<MTPluginData, Long> {

	/**
	 * Supplies the Presentable behind every row; this model reads no title or icon from
	 * MTPluginData itself.
	 */
	private final MTDataPresenter presenter;

	public PluginDataResult(MTStore store, RepositoryConfiguration config, Shell shell,
							MTQuery query, MTDataPresenter presenter, boolean resultAreAll, AttributeHelper helper) {
		super(MTPluginData.class, query, resultAreAll, store, config, shell, helper);
		this.presenter = presenter;

		// Only TITLE passes the filter, at position 0; every other id maps to an empty Optional.
		this.setColumnFilter(c -> Optional.<Integer>of(Arrays.asList(Column.TITLE.getId()).indexOf(c))
				.flatMap(i -> i < 0 ? Optional.<Integer>empty() : Optional.of(i)));
	}

	@Override
	protected Optional<PreparedAttribute> getPresentablePreparedAttribute(MTPluginData obj, String columnId, MTLanguage language) {return Optional.empty();}
	@Override
	protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTPluginData obj, String columnId, MTLanguage language) {return Optional.empty();}
	@Override
	public List<String> getResultColumns() {
		return Arrays.asList(Column.TITLE.getId());
	}

	@Override
	public void editResult(MTPluginData result, String column, Component invoker, Point location) {
		// Edits only when the presenter allows it; otherwise the call does nothing. The column is
		// ignored, and the presenter gets the invoker and location to place its editor.
		if(presenter.isEditable()) {
			presenter.edit(presenter.getPresentable(result), invoker, location);
		}
	}

	@Override
	public Long getResultId(MTPluginData result) {
		return result.getID();
	}

	@Override
	public QueryBuilder.RowId getResultRowId(MTPluginData result) {
		return new QueryBuilder.RowId() {
			@Override
			public Optional<String> string() {
				return Optional.of(result.getUUID());
			}
		};
	}

	@Override
	public Object getResultValue(MTPluginData result, String column, MTLanguage language) {
		return Column.valueOfId(column).map(c -> {
			switch (c) {
				case ID:
					return result.getID();
				case TITLE:
					// Cells show the title in the requested language, whereas sorting on TITLE
					// uses the Presentable's getTitle without a language.
					return presenter.getPresentable(result).getTitle(language);
				default:
					return null;
			}
		}).orElse(null);
	}

	@Override
	public List<Object> getExpandedResultValue(MTPluginData result, String column, MTLanguage language) {
		return Arrays.asList(getResultValue(result, column, language));
	}

	@Override
	public Icon getResultIcon(MTPluginData result, String column) {
		return Column.valueOfId(column).map(c -> {
			switch (c) {
				case TITLE:
					// The presenter decides the row icon at size 24; the header icons below use
					// fixed resource URLs.
					return presenter.getPresentable(result).getIcon(24);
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
	protected Comparator<MTPluginData> getComparator(String columnId) {
		// A null from the switch empties the Optional, so orElse returns the superclass
		// comparator, which is computed on every call because orElse takes its argument eagerly.
		return Column.valueOfId(columnId).map(c -> {
			switch (c) {
				case ID:
					return compareLong(MTPluginData::getID);
				case TITLE:
					return compareString((d) -> presenter.getPresentable(d).getTitle());
				default:
					return null;
			}
		}).orElse(super.getComparator(columnId));
	}
	
	@Override
	public boolean isTitleEditable(Optional<MTPluginData> result) {
		// A present result is passed to the presenter as itself; for an empty one the presenter is
		// asked with Optional.empty(). That second call runs every time, since orElse evaluates
		// its argument first.
		return result.map(r -> presenter.isTitleEditable(Optional.of(r)))
			.orElse(presenter.isTitleEditable(Optional.empty()));
	}
	
	@Override
	public void setTitle(MTPluginData d, String title) throws MTRemoteChangeException, MTRevisionException {
		MTDataPresenter.Presentable p = presenter.getPresentable(d);
		// The title is written only when it differs from the presentable's current title, so an
		// unchanged title causes no write. The title must not be null, because equals is called on
		// it.
		if(!title.equals(p.getTitle())) {
			p.setTitle(title);
		}
	}
}
