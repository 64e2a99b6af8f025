/*
 * Table model for query results that are timestamps, showing title, time and type columns with
 * icons, sorting and drag support. It plugs into QueryResultModel through overrides. Each override
 * resolves the column id with Column.valueOfId and switches on the column. Where a column has no
 * case, it returns null or falls back to the superclass. No column offers prepared attributes, and
 * selected rows are exported as a TimestampList for transfer.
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

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.TimestampList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TimestampResult extends QueryResultModel<MTTimestamp, Long> {

    /**
     * Short date plus short time in the default locale; this one instance formats every TIME cell.
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);

    public TimestampResult(MTStore store,
            RepositoryConfiguration configuration, Shell shell,
            MTQuery query, boolean showAll, AttributeHelper attributes) {
        super(MTTimestamp.class, query, showAll, store, configuration, shell,
                attributes);

        // The filter maps a column id to its position among title, time and type. TIME gives 1,
        // while ID gives -1 from indexOf, which is turned into empty.
        setColumnFilter(columns -> Optional.of(Arrays.asList(
                new String[]{Column.TITLE.getId(), Column.TIME.getId(),
                    Column.TYPE.getId()}).indexOf(columns))
                .flatMap(i -> i < 0 ? Optional.empty() : Optional.of(i)));
    }

    /**
     * Timestamps have no prepared attributes, so attribute-based presentation never applies to any
     * column.
     */
    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(
            MTTimestamp result, String columnId, MTLanguage language) {
        return Optional.empty();
    }

    /**
     * For the same reason no cell is edited through a prepared attribute.
     */
    @Override
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(
            MTTimestamp result, String columnId, MTLanguage language) {
        return Optional.empty();
    }

    @Override
    public List<String> getResultColumns() {
        // Same three columns, in the same order, as the constructor's filter. ID is not among
        // them, though the value, column icon and comparator methods handle it.
        return Arrays.asList(new String[]{Column.TITLE.getId(), Column.TIME.
            getId(), Column.TYPE.getId()});
    }

    @Override
    public Long getResultId(MTTimestamp result) {
        return result.getID();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(MTTimestamp result) {
        // A row is identified by the timestamp's UUID as a string.
        return new QueryBuilder.RowId() {
            @Override
            public Optional<String> string() {
                return Optional.of(result.getUUID());
            }
        };
    }

    @Override
    public Object getResultValue(MTTimestamp result, String columnId,
            MTLanguage language) {
        // An unknown column id gives empty from valueOfId and so null. A known column without a
        // case also falls through to null.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case ID:
                    return result.getID();
                case TITLE:
                    return result.getTitle();
                case TIME:
                    // TIME is returned as formatted text, not as the raw time value.
                    return df.format(result.getTime());
                case TYPE:
                    return result.getType();
                default:
            }
            return null;
        }).orElse(null);
    }

    @Override
    public List<Object> getExpandedResultValue(MTTimestamp result,
            String columnId,
            MTLanguage language) {
        // A timestamp cell never expands, so the list holds exactly the one plain value.
        return Arrays.asList(getResultValue(result, columnId, language));
    }

    @Override
    public Icon getResultIcon(MTTimestamp result, String columnId) {
        // Only the TITLE cell carries an icon, the 24-pixel clock, and a new icon object is built
        // on every call.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case TITLE:
                    return new HiDpiIcon(URLS.createURL("icon:t24/clock.png"));
                default:
            }
            return null;
        }).orElse(null);
    }

    @Override
    public Icon getResultColumnIcon(String columnId) {
        // Header icons come from the 16-pixel set; an unknown column gets null.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case ID:
                    return new HiDpiIcon(URLS.createURL(
                            "icon:t16/document_page_number.png"));
                case TITLE:
                    return new HiDpiIcon(URLS.createURL(
                            "icon:t16/font.png"));
                case TIME:
                    return new HiDpiIcon(URLS.createURL(
                            "icon:t16/clock.png"));
                case TYPE:
                    return new HiDpiIcon(URLS.createURL(
                            "icon:t16/history2.png"));
                default:
            }
            return null;
        }).orElse(null);
    }

    @Override
    protected Comparator<MTTimestamp> getComparator(String columnId) {
        // A null from the switch turns into empty through map, so such columns use the superclass
        // comparator. That fallback is evaluated on every call, even when a case matches.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case ID:
                    return compareLong(MTTimestamp::getID);
                case TITLE:
                    return compareString(MTTimestamp::getTitle);
                case TIME:
                    return compareDate(MTTimestamp::getTime);
                case TYPE:
                    return compareString(MTTimestamp::getType);
                default:
            }
            return null;
        }).orElse(super.getComparator(columnId));
    }

    @Override
    public Optional<Transferable> getTransferable(List<MTTimestamp> values) {
        // One flavor is offered, and getTransferData builds a new TimestampList from the given
        // values on each call.
        return Optional.of(new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{TimestampList.getFlavor()};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.match(TimestampList.getFlavor());
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws
                    UnsupportedFlavorException, IOException {
                return new TimestampList(values);
            }
        });
    }
}
