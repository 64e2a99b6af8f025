// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;

/** Query for models. */
public interface MTModelQuery extends MTSortableQuery, MTPatternQuery, MTDateFilterQuery, MTMissingTranslationsQuery {

    MTModelQuery select(List<Long> ids);

    MTModelQuery selectByUUID(List<String> uuids);

    MTModelQuery select(MTList list);

    MTModelQuery selectAll();

    /** The models under the roots, only those they own when onlyOwning is set. */
    MTModelQuery selectSubsetByUUID(List<String> roots, boolean onlyOwning);

    MTModelQuery withTypes(ModelType... types);

    /** Keeps locked revisions, and initial ones when initialRevisions is set. */
    MTModelQuery withLockedRevisions(boolean initialRevisions);

    /** Keeps models with any of the approvers, and without approvers when includeNoApprovers is set. */
    MTModelQuery withApprovers(boolean includeNoApprovers, MTUserHeader... approvers);

    MTModelQuery withReviewers(boolean includeNoReviewers, MTUserHeader... reviewers);

    MTModelQuery withMaintainers(boolean includeNoMaintainers, MTUserHeader... maintainers);

    MTModelQuery withSubscribers(boolean includeNoSubscribers, MTSubscriber... subscribers);

    MTModelQuery withCreators(MTUserHeader... creators);

    MTModelQuery withOwners(MTUserHeader... owners);

    MTModelQuery withGroups(MTGroupHeader... groups);

    MTModelQuery withLastModifiedBy(MTUserHeader... modifiers);

    MTModelQuery withWorkflowStates(WorkflowState... states);

    MTModelQuery withAttributeValues(MTAttributeFilter attributeFilter);

    /** Keeps the values the documents are connected to. */
    MTModelQuery withDocuments(Document.DocumentID... documents);

    @Override
    MTModelQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    @Override
    MTModelQuery withChangesSince(Date date);

    @Override
    MTModelQuery withMissingTranslations();

    @Override
    MTModelQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale);
}
