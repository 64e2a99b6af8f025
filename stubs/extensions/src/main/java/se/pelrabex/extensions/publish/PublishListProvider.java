// Stand-in for the host application's extension API (se.pelrabex.extensions.publish).
package se.pelrabex.extensions.publish;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.query.MTQuery;

/** Offers lists to publish. */
public interface PublishListProvider {

    List<PublishedList> findLists(boolean lockedRevisions, boolean includeInitialRevisions);

    /** Texts for the translation keys the results use. */
    Map<String, String> getTranslations();

    interface PublishedList {

        long getID();

        Optional<Long> getLegacyID();

        String getUUID();

        String getTitle();

        MTListHeader.ResultType getResultType();

        /** The same list on locked revisions. */
        PublishedList lockedVersions(boolean includeInitialVersions);

        ListResult getResult();

        /** The result with context information of the given kind. */
        ListResult getResult(MTQuery.ResultContext context);
    }

    /** The rows of a list, with values by column ID. */
    interface ListResult {

        List<String> getColumns();

        String getColumnName(String column, MTLanguage language);

        int getRowCount();

        Object getEntity(int row);

        String getValue(int row, String column, MTLanguage language);

        List<String> getExpandedValue(int row, String column, MTLanguage language);

        Optional<String> getValueTranslationKey(int row, String column);

        String getDataTypeID(String column);

        List<Long> getAvailableContexts();

        ListResult getContextResult(long context);
    }
}
