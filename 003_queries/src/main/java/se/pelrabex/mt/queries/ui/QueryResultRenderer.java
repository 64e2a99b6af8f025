/*
 * Renders cells of query results and translations on top of the search-highlighting table
 * renderer, adding icons, colours and fonts taken from the table's model. getHighlightedText
 * reuses the same highlighting to get highlighted text for a plain string.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.JTable;

import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.queries.ui.models.TranslationModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.search.table.SearchResults;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchModel;
import se.pelrabex.mt.ui.search.table.UIDefaultTableSearchRenderer;

public class QueryResultRenderer extends UIDefaultTableSearchRenderer
{

	public QueryResultRenderer( Consumer<SearchResults<UIDefaultTableSearchModel.DefaultSearchResult>> onSearchChanged)
	{
		super(onSearchChanged);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if(table.getModel() instanceof QueryResultModel)
		{
			super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

			int modelColumn = table.convertColumnIndexToModel(column);
			QueryResultModel qm = (QueryResultModel)table.getModel();
			// While a header column is being dragged, getIcon receives the view column index, and
			// otherwise the model column; the font lookup always uses the model column.
			if(((QueryResultPanel.QueryResultTableHeader)table.getTableHeader()).isDragging())
			{
				setIcon(qm.getIcon(row, column));
			}
			else
			{
				setIcon(qm.getIcon(row, modelColumn));
			}
			// Rows whose revision is locked are drawn in medium-dark gray.
			setForeground(qm.isRevisionLocked(row) ? UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK : UIColorScheme.PELRABEX_TEXT_COLOR);
			// The model picks the cell font, starting from a 14-point version of the current font.
			setFont(qm.getFont(getFont().deriveFont(14f), row, modelColumn));
		}
		else if(table.getModel() instanceof TranslationModel)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			TranslationModel tm = (TranslationModel)table.getModel();

			setForeground(tm.isEditable(row) ? Color.BLACK : UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);

			// Translated cells get a check icon, and all other cells get the environment icon.
			if(tm.isTranslated(row, column))
			{
				setIcon(new HiDpiIcon(URLS.createURL("icon:t16/check.png")));
			}
			else
			{
				setIcon(new HiDpiIcon(URLS.createURL("icon:t16/environment.png")));
			}
			setFont(getFont().deriveFont(14f));
		}
		return this;
	}

	public String getHighlightedText( String text, int row, int column )
	{
		// The text is set to "foo" so the method can tell whether highlightMatches replaced it. If
		// the text is still "foo", the input is returned unchanged.
		setText("foo");
		highlightMatches(text, row, column);
		return "foo".equals(getText()) ? text : getText();
	}
}
