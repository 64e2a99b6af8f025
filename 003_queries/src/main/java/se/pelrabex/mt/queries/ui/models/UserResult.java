/*
 * Turns users returned by a store query into rows of a result table with two columns. The e-mail
 * column shows the user's global ID and the title column shows the full name. Cell values, icons
 * and sort comparators are each looked up by resolving the column id with Column.valueOfId and
 * switching on it. An unmatched column gives null, or the superclass comparator when sorting.
 * Selected users can be handed to drag and drop or the clipboard as a UserList, and both
 * prepared-attribute hooks return empty.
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

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.UserList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class UserResult extends QueryResultModel<MTUser, String> {
    
    public UserResult(MTStore store, RepositoryConfiguration configuration, Shell shell, MTQuery query, boolean allowEdit, AttributeHelper attributes) {
        super(MTUser.class, query, allowEdit, store, configuration, shell, attributes);
        // Maps a column id to its position in the [E_MAIL, TITLE] list, so TITLE gives
        // Optional.of(1) and any other id gives -1 from indexOf, which the flatMap turns into an
        // empty Optional.
        setColumnFilter(column -> { // optimise columns loading
            return Optional.of(Arrays.asList(Column.E_MAIL.getId(), Column.TITLE.getId()).indexOf(column))
                    .flatMap(i -> i < 0 ? Optional.empty() : Optional.of(i));
        });
    }
    
    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(MTUser entity, String column, MTLanguage language) {
        return Optional.empty();
    }
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTUser entity, String column, MTLanguage language) {
        return Optional.empty();
    };

    @Override
    public List<String> getResultColumns() {
        return Arrays.asList(Column.E_MAIL.getId(), Column.TITLE.getId());
    }

    @Override
    public String getResultColumnName(String column, MTLanguage language) {
        if (Column.E_MAIL.equals(column)) {
            return Babel.getInstance().getString("QueryResult.name");
        }
        return super.getResultColumnName(column, language);
    }
    
    @Override
    public String getResultId(MTUser result) {
        // The user ID string serves as the row key, which matches the String key type given to the
        // superclass.
        return result.getUserId();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(MTUser result) {
        // The row id exposes the same user ID through string(), so it matches getResultId.
        return new QueryBuilder.RowId() {
            @Override
            public Optional<String> string() {
                return Optional.of(result.getUserId());
            }
        };
    }


    public Object getResultValue(MTUser result, String column, MTLanguage language) {
        return Column.valueOfId(column).map(col -> {
            switch (col) {
                case E_MAIL:
                    // A user with no global ID shows an empty string rather than null, and the
                    // E_MAIL comparator makes the same substitution so that sorting and display
                    // agree.
                    return (String) result.getGlobalID().orElse("");
                case TITLE:
                    return result.getFullName();
            }
            // Columns other than E_MAIL and TITLE give null here, and an id that Column.valueOfId
            // cannot resolve reaches null through orElse.
            return null;
        }).orElse(null);
    }

    @Override
    public List<Object> getExpandedResultValue(MTUser result, String column, MTLanguage language) {
        // Wraps the plain value in a one-element list, so a null cell becomes a list holding a
        // single null.
        return Arrays.asList(getResultValue(result, column, language));
    }

    @Override
    public Icon getResultIcon(MTUser result, String column) {
        return Column.valueOfId(column).map(col -> {
            switch (col) {
                case TITLE:
                    // Only the title column carries a per-row image, the user's 24-pixel avatar,
                    // and every other column gets null.
                    return result.getAvatar24();
            }
            return null;
        }).orElse(null);
    }

    @Override
    public Icon getResultColumnIcon(String column) {
        return Column.valueOfId(column).map(col -> {
            switch (col) {
                case TITLE:
                    return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
                case ID:
                    return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
            }
            return null;
        }).orElse(null);
    }

    @Override
    protected String getDefaultSortColumn() {
        return Column.TITLE.getId();
    }

    protected Comparator<MTUser> getComparator(String column) {
        return Column.valueOfId(column).map(col -> {
            switch (col) {
                case E_MAIL:
                    return compareString(u -> (String) u.getGlobalID().orElse(""));
                case TITLE:
                    return compareString(MTUserHeader::getFullName);
            }
            // A null from the switch makes map return an empty Optional, so an unhandled column
            // such as ID falls back to super.getComparator. Because orElse is used, the superclass
            // comparator is built on every call, even when a case matched.
            return null;
        }).orElse(super.getComparator(column));
    }

    @Override
    public Optional<Transferable> getTransferable(List<MTUser> values) {
        // The requested flavor is not examined, and getTransferData returns a UserList built from
        // the same values list passed to this method.
        return Optional.of(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{UserList.getFlavor()};
            }
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.match(UserList.getFlavor());
            }
            @Override
            public Object getTransferData(DataFlavor flavor)throws UnsupportedFlavorException, IOException {
                return new UserList(values);
            }
        });
    }

}
