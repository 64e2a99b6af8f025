// Stand-in for the repository server's query service.
package se.pelrabex.mt.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Selections read the tables; filters and sorts test the entities' maps. In "locked revisions"
 * mode a model or symbol counts by its locked revision: an unlocked later revision stands for
 * the revision it was made from (initial revisions count as locked when asked for).
 */
class QueryServiceImpl extends Base implements QueryService {

    private static final Pattern LITERAL = Pattern.compile("\"([^\"]*)\"|'([^']*)'");

    QueryServiceImpl(Session session) {
        super(session);
    }

    // ---- shared

    private List<Long> inRepository(Table t, long repositoryID) {
        return t.ids(db, "fk_repository = ?", repositoryID);
    }

    private List<Long> byColumn(Table t, long repositoryID, String column, List<String> values) {
        Set<Long> result = new LinkedHashSet<>();
        for (String value : values) {
            result.addAll(t.ids(db, "fk_repository = ? AND " + column + " = ?", repositoryID, value));
        }
        return new ArrayList<>(result);
    }

    private LongFunction<ValueMap> loader(Table t) {
        return id -> t.load(db, id);
    }

    private List<Long> filter(Table t, List<Long> ids, String pattern, Long languageID, Date since, Boolean missing) {
        return keep(ids, loader(t), vm -> titleMatches(vm, pattern, languageID)
                && (since == null || vm.getDate("lastModified") != null && vm.getDate("lastModified").after(since))
                && (!Boolean.TRUE.equals(missing) || missingTranslation(vm)));
    }

    private List<Long> sort(Table t, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sortBy(ids, id -> {
            ValueMap vm = t.load(db, id);
            if (vm == null) {
                return null;
            }
            switch (column) {
                case LAST_MODIFIED: return vm.getDate("lastModified");
                case REVISION: return vm.getInteger("revision");
                case OWNER: return fullName(username(vm, "owner"));
                case LAST_MODIFIED_BY: return fullName(username(vm, "lastModifiedBy"));
                case GROUP: return vm.get("group") instanceof ValueMap ? (String) db.value("SELECT name FROM user_group WHERE id = ?", id(vm.getValueMap("group").get("id"))) : null;
                default: break;
            }
            String title = title(vm, languageID);
            return column == SortColumn.TITLE_OR_EMAIL && title.isEmpty() && vm.getString("email") != null ? vm.getString("email") : title;
        }, locale);
    }

    private static boolean people(List<String> wanted, String actual) {
        return wanted == null || wanted.contains(actual);
    }

    private static String username(ValueMap vm, String key) {
        Object user = vm.get(key);
        return user instanceof ValueMap ? ((ValueMap) user).getString("username") : null;
    }

    /** The ID standing for this model or symbol in locked revisions mode, or null. */
    private Long lockedRevision(Table t, long id, boolean includeInitial) {
        Object[] r = db.row("SELECT rev, rev_locked, rev_from, uuid, fk_repository FROM " + t.name + " WHERE " + t.idCol + " = ?", id);
        if (r == null) {
            return null;
        }
        int rev = r[0] == null ? 0 : ((Number) r[0]).intValue();
        if (flag(r[1]) || includeInitial && rev == 0) {
            return id;
        }
        return rev > 0 && r[2] != null ? db.longValue("SELECT MAX(" + t.idCol + ") FROM " + t.name + " WHERE uuid = ? AND fk_repository = ? AND rev = ?", r[3], r[4], r[2]) : null;
    }

    private List<Long> lockedRevisions(Table t, List<Long> ids, boolean includeInitial) {
        Set<Long> result = new LinkedHashSet<>();
        for (Long id : ids) {
            Long locked = lockedRevision(t, id, includeInitial);
            if (locked != null) {
                result.add(locked);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Attribute filters "filterType:attributeTypeID:languageID:expression": the entity's attribute
     * of that type must have text in the language containing every quoted literal of the
     * expression (any text when it has none).
     */
    private boolean attributesMatch(String fk, long id, Collection<String> filters) {
        if (filters == null) {
            return true;
        }
        for (String filter : filters) {
            String[] parts = filter.split(":", 4);
            String text = attributeText(fk, id, Long.parseLong(parts[1]), Long.parseLong(parts[2]));
            if (text == null || text.isEmpty()) {
                return false;
            }
            Matcher m = LITERAL.matcher(parts.length > 3 ? parts[3] : "");
            while (m.find()) {
                String literal = m.group(1) != null ? m.group(1) : m.group(2);
                if (!text.toLowerCase().contains(literal.toLowerCase())) {
                    return false;
                }
            }
        }
        return true;
    }

    private String attributeText(String fk, long id, long typeID, long languageID) {
        Object[] r = db.row("SELECT ld.title FROM description d, language_description ld WHERE d." + fk + " = ? AND d.fk_description_type = ?"
                + " AND ld.fk_description = d.id AND ld.fk_language = ?", id, typeID, languageID);
        return r == null ? null : (String) r[0];
    }

    // ---- models

    /** The roots and every model their symbols break down into, transitively, within the workspace. */
    private List<Long> subset(long workspaceID, List<Long> roots, boolean owning) {
        Set<Long> result = new LinkedHashSet<>(roots);
        List<Long> todo = new ArrayList<>(roots);
        while (!todo.isEmpty()) {
            long model = todo.remove(0);
            for (Long sub : db.ids("SELECT DISTINCT m.model_id FROM vertex v, symbol_breakdown b, model m, snapshot_model sm WHERE v.fk_model = ?"
                    + (owning ? " AND v.do_owner = 1" : "") + " AND b.fk_symbol = v.fk_symbol AND m.uuid = b.model_uuid"
                    + " AND sm.fk_model = m.model_id AND sm.fk_snapshot = ?", model, workspaceID)) {
                if (result.add(sub)) {
                    todo.add(sub);
                }
            }
        }
        return new ArrayList<>(result);
    }

    @Override
    public List<Long> selectModels(long workspaceID, boolean all, boolean subset, boolean owningSubset, List<Long> ids) {
        List<Long> inWorkspace = modelsIn(workspaceID);
        if (all) {
            return inWorkspace;
        }
        List<Long> roots = new ArrayList<>(ids == null ? List.of() : ids);
        roots.retainAll(inWorkspace);
        return subset ? subset(workspaceID, roots, owningSubset) : roots;
    }

    @Override
    public List<Long> selectModelsByUUID(long workspaceID, boolean subset, boolean owningSubset, List<String> uuids) {
        List<Long> roots = new ArrayList<>();
        for (String uuid : uuids) {
            roots.addAll(db.ids("SELECT m.model_id FROM model m, snapshot_model sm WHERE sm.fk_snapshot = ? AND sm.fk_model = m.model_id AND m.uuid = ?", workspaceID, uuid));
        }
        return subset ? subset(workspaceID, roots, owningSubset) : roots;
    }

    /** Whether one of the actual values is wanted, or there is none and that is wanted; no wish passes all. */
    private static boolean anyOrNone(Collection<?> actual, Collection<?> wanted, Boolean includeNone) {
        boolean none = Boolean.TRUE.equals(includeNone);
        if (wanted == null && !none) {
            return true;
        }
        return actual.isEmpty() ? none : wanted != null && actual.stream().anyMatch(wanted::contains);
    }

    private boolean workflowPeople(long model, String role, List<String> wanted, Boolean includeNone) {
        return anyOrNone(db.strings("SELECT username FROM model_person WHERE fk_model = ? AND role = ?", model, role), wanted, includeNone);
    }

    @Override
    public List<Long> filterModels(long workspaceID, List<Long> ids, List<String> modelTypes, boolean onlyLockedRevisions,
            boolean includeInitialRevisions, String titlePattern, Long languageID, Date changedSince,
            List<String> approvers, Boolean includeNoApprovers, List<String> reviewers, Boolean includeNoReviewers,
            List<String> maintainers, Boolean includeNoMaintainers, List<Long> subscribers, Boolean includeNoSubscribers,
            List<String> creators, List<String> owners, List<Long> groups, List<String> lastModifiedBy,
            List<String> workflowStates, Boolean withMissingTranslations, Collection<String> attributeFilters) {
        List<Long> selected = onlyLockedRevisions ? lockedRevisions(Table.MODEL, ids, includeInitialRevisions) : ids;
        return keep(selected, loader(Table.MODEL), vm -> {
            long id = vm.getLong("id");
            String state = vm.getString("workflowState") != null ? vm.getString("workflowState") : flag(vm.get("revisionLocked")) ? "APPROVED" : "EDITABLE";
            return (modelTypes == null || modelTypes.contains(vm.getString("modelType")))
                    && titleMatches(vm, titlePattern, languageID)
                    && (changedSince == null || vm.getDate("lastModified") != null && vm.getDate("lastModified").after(changedSince))
                    && workflowPeople(id, "APPROVER", approvers, includeNoApprovers)
                    && workflowPeople(id, "REVIEWER", reviewers, includeNoReviewers)
                    && workflowPeople(id, "MAINTAINER", maintainers, includeNoMaintainers)
                    && anyOrNone(db.ids("SELECT fk_subscriber FROM model_subscriber WHERE fk_model = ?", id), subscribers, includeNoSubscribers)
                    && people(creators, username(vm, "createdBy")) && people(owners, username(vm, "owner"))
                    && people(lastModifiedBy, username(vm, "lastModifiedBy"))
                    && (groups == null || vm.getValueMap("group") != null && groups.contains(vm.getValueMap("group").getLong("id")))
                    && (workflowStates == null || workflowStates.contains(state))
                    && (!Boolean.TRUE.equals(withMissingTranslations) || missingTranslation(vm))
                    && attributesMatch("fk_model", id, attributeFilters);
        });
    }

    @Override
    public List<Long> sortModels(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.MODEL, ids, column, languageID, locale);
    }

    // ---- symbols

    @Override
    public List<Long> selectSymbols(long workspaceID, boolean all, boolean unused) {
        if (all) {
            return symbolsIn(workspaceID);
        }
        return db.ids("SELECT ss.fk_symbol FROM snapshot_symbol ss WHERE ss.fk_snapshot = ? AND NOT EXISTS (SELECT 1 FROM vertex v, snapshot_model sm"
                + " WHERE v.fk_symbol = ss.fk_symbol AND sm.fk_model = v.fk_model AND sm.fk_snapshot = ss.fk_snapshot) ORDER BY ss.fk_symbol", workspaceID);
    }

    @Override
    public List<Long> selectSymbolsByUUID(long workspaceID, List<String> uuids) {
        List<Long> result = new ArrayList<>();
        for (String uuid : uuids) {
            result.addAll(db.ids("SELECT fk_symbol FROM snapshot_symbol WHERE fk_snapshot = ? AND uuid = ?", workspaceID, uuid));
        }
        return result;
    }

    @Override
    public List<Long> selectSymbolsByModels(long workspaceID, List<String> modelUUIDs) {
        Set<Long> result = new LinkedHashSet<>();
        for (String uuid : modelUUIDs) {
            result.addAll(db.ids("SELECT DISTINCT v.fk_symbol FROM vertex v, model m, snapshot_model sm WHERE sm.fk_snapshot = ? AND sm.fk_model = m.model_id"
                    + " AND m.uuid = ? AND v.fk_model = m.model_id ORDER BY v.fk_symbol", workspaceID, uuid));
        }
        return new ArrayList<>(result);
    }

    @Override
    public List<Long> selectSymbolsInLockedModels(long workspaceID, boolean includeInitialRevisions) {
        Set<Long> result = new LinkedHashSet<>();
        for (Long model : lockedRevisions(Table.MODEL, modelsIn(workspaceID), includeInitialRevisions)) {
            result.addAll(db.ids("SELECT DISTINCT fk_symbol FROM vertex WHERE fk_model = ? ORDER BY fk_symbol", model));
        }
        return new ArrayList<>(result);
    }

    @Override
    public List<Long> filterSymbols(long workspaceID, List<Long> ids, List<String> symbolTypes, boolean onlyLockedRevisions,
            boolean includeInitialRevisions, String titlePattern, Long languageID, Date changedSince,
            Boolean withMissingTranslations, Boolean withoutHomeModel, List<String> creators, List<String> owners,
            List<Long> groups, List<String> lastModifiedBy, Collection<String> attributeFilters,
            List<String> attributeDataTypeIDs, List<String> attributeTypeUUIDs) {
        List<Long> selected = onlyLockedRevisions ? lockedRevisions(Table.SYMBOL, ids, includeInitialRevisions) : ids;
        return keep(selected, loader(Table.SYMBOL), vm -> {
            long id = vm.getLong("id");
            return (symbolTypes == null || symbolTypes.contains(vm.getString("objectType")))
                    && titleMatches(vm, titlePattern, languageID)
                    && (changedSince == null || vm.getDate("lastModified") != null && vm.getDate("lastModified").after(changedSince))
                    && (!Boolean.TRUE.equals(withMissingTranslations) || missingTranslation(vm))
                    && (!Boolean.TRUE.equals(withoutHomeModel) || ownerIn(workspaceID, id, 0) == null)
                    && people(creators, username(vm, "createdBy")) && people(owners, username(vm, "owner"))
                    && people(lastModifiedBy, username(vm, "lastModifiedBy"))
                    && (groups == null || vm.getValueMap("group") != null && groups.contains(vm.getValueMap("group").getLong("id")))
                    && attributesMatch("fk_symbol", id, attributeFilters)
                    && (attributeDataTypeIDs == null || hasAttribute(id, "t.data_type", attributeDataTypeIDs))
                    && (attributeTypeUUIDs == null || hasAttribute(id, "t.uuid", attributeTypeUUIDs));
        });
    }

    /** Whether the symbol has a text in an attribute whose type's column is one of the values. */
    private boolean hasAttribute(long symbolID, String column, List<String> values) {
        for (Object[] r : db.rows("SELECT " + column + " FROM description d, description_type t WHERE d.fk_symbol = ? AND d.fk_description_type = t.id"
                + " AND EXISTS (SELECT 1 FROM language_description ld WHERE ld.fk_description = d.id AND ld.title <> '')", symbolID)) {
            if (values.contains(r[0])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Long> sortSymbols(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.SYMBOL, ids, column, languageID, locale);
    }

    /** Keyed by context: MODEL the workspace's models showing the symbols; SYMBOL the symbols they are connected to by edges there. */
    @Override
    public Map<Long, Set<Long>> loadSymbolContext(long workspaceID, List<Long> ids, String context) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (Long id : ids) {
            byContext(result, id, "MODEL".equals(context)
                    ? db.ids("SELECT DISTINCT v.fk_model FROM vertex v, snapshot_model sm WHERE sm.fk_snapshot = ? AND sm.fk_model = v.fk_model AND v.fk_symbol = ? ORDER BY v.fk_model", workspaceID, id)
                    : db.ids("SELECT DISTINCT CASE WHEN e.fk_from_symbol = ? THEN e.fk_to_symbol ELSE e.fk_from_symbol END FROM edge e, snapshot_model sm"
                        + " WHERE sm.fk_snapshot = ? AND sm.fk_model = e.fk_model AND (e.fk_from_symbol = ? OR e.fk_to_symbol = ?)", id, workspaceID, id, id));
        }
        return result;
    }

    /** Adds the ID under each of its context IDs. */
    private static void byContext(Map<Long, Set<Long>> result, Long id, List<Long> contexts) {
        for (Long context : contexts) {
            result.computeIfAbsent(context, c -> new LinkedHashSet<>()).add(id);
        }
    }

    // ---- documents

    @Override
    public List<Long> selectDocuments(long repositoryID, boolean all, boolean unused) {
        return all ? inRepository(Table.DOCUMENT, repositoryID)
                : Table.DOCUMENT.ids(db, "fk_repository = ? AND NOT EXISTS (SELECT 1 FROM symbol_document sd WHERE sd.fk_document = document.id)", repositoryID);
    }

    @Override
    public List<Long> selectDocumentsByUUID(long repositoryID, List<String> uuids) {
        return byColumn(Table.DOCUMENT, repositoryID, "uuid", uuids);
    }

    @Override
    public List<Long> filterDocuments(long repositoryID, List<Long> ids, List<Long> documentTypes, Boolean includeNoDocumentTypes,
            String titlePattern, Long languageID, Date changedSince, Boolean withMissingTranslations,
            List<String> creators, List<String> owners, List<Long> groups, List<String> lastModifiedBy,
            List<String> rootKeys, Boolean includeNoRoots) {
        return keep(filter(Table.DOCUMENT, ids, titlePattern, languageID, changedSince, withMissingTranslations), loader(Table.DOCUMENT), vm -> {
            List<?> types = vm.getList("documentTypeIDs");
            Long type = vm.getLong("documentTypeID");
            String root = vm.getString("rootKey");
            return anyOrNone(types != null ? types.stream().map(Base::id).toList() : type == null || type == 0 ? List.of() : List.of(type),
                    documentTypes, includeNoDocumentTypes)
                    && anyOrNone(root == null ? List.of() : List.of(root), rootKeys, includeNoRoots)
                    && people(creators, username(vm, "createdBy")) && people(owners, username(vm, "owner"))
                    && people(lastModifiedBy, username(vm, "lastModifiedBy"))
                    && (groups == null || vm.getValueMap("group") != null && groups.contains(vm.getValueMap("group").getLong("id")));
        });
    }

    @Override
    public List<Long> sortDocuments(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.DOCUMENT, ids, column, languageID, locale);
    }

    /** Keyed by context: MODEL the workspace's models showing a symbol linked to the documents; SYMBOL those symbols. */
    @Override
    public Map<Long, Set<Long>> loadDocumentContext(long workspaceID, List<Long> ids, String context) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (Long id : ids) {
            byContext(result, id, "MODEL".equals(context)
                    ? db.ids("SELECT DISTINCT v.fk_model FROM symbol_document sd, vertex v, snapshot_model sm WHERE sd.fk_document = ? AND v.fk_symbol = sd.fk_symbol"
                        + " AND sm.fk_model = v.fk_model AND sm.fk_snapshot = ? ORDER BY v.fk_model", id, workspaceID)
                    : db.ids("SELECT sd.fk_symbol FROM symbol_document sd, snapshot_symbol ss WHERE sd.fk_document = ? AND ss.fk_symbol = sd.fk_symbol"
                        + " AND ss.fk_snapshot = ? ORDER BY sd.fk_symbol", id, workspaceID));
        }
        return result;
    }

    // ---- document sources: the extension documents of the source (provider), by address; the
    // repository's own documents (source "mt.documents") by UUID, through the symbols they are linked to

    private static String documentsOf(String sourceID) {
        return "mt.documents".equals(sourceID)
                ? "(SELECT 'mt.documents' AS provider, d.uuid AS href, sd.fk_symbol, CAST(NULL AS BIGINT) AS fk_model, d.fk_repository, d.id"
                    + " FROM document d, symbol_document sd WHERE sd.fk_document = d.id) x"
                : "extension_document x";
    }

    private Collection<String> addresses(String sourceID, String column, Collection<Long> ids) {
        Set<String> result = new LinkedHashSet<>();
        for (Long id : ids) {
            result.addAll(db.strings("SELECT href FROM " + documentsOf(sourceID) + " WHERE provider = ? AND " + column + " = ? AND href IS NOT NULL ORDER BY id", sourceID, id));
        }
        return result;
    }

    @Override
    public Collection<String> findDocumentsByModels(String sourceID, Collection<Long> modelIDs) {
        return addresses(sourceID, "fk_model", modelIDs);
    }

    @Override
    public Collection<String> findDocumentsBySymbols(String sourceID, Collection<Long> symbolIDs) {
        return addresses(sourceID, "fk_symbol", symbolIDs);
    }

    @Override
    public Collection<String> findDocumentsByModelsAndSymbols(String sourceID, Collection<Long> modelIDs) {
        Set<Long> symbols = new LinkedHashSet<>();
        for (Long model : modelIDs) {
            symbols.addAll(db.ids("SELECT DISTINCT fk_symbol FROM vertex WHERE fk_model = ?", model));
        }
        Collection<String> result = new LinkedHashSet<>(addresses(sourceID, "fk_model", modelIDs));
        result.addAll(addresses(sourceID, "fk_symbol", symbols));
        return result;
    }

    @Override
    public Collection<String> findUsedDocuments(long repositoryID, String sourceID) {
        return db.strings("SELECT DISTINCT href FROM " + documentsOf(sourceID) + " WHERE fk_repository = ? AND provider = ? AND href IS NOT NULL", repositoryID, sourceID);
    }

    private Map<String, Set<Long>> sourceContext(long workspaceID, String sourceID, List<String> ids, String context, Set<Long> models) {
        Map<String, Set<Long>> result = new LinkedHashMap<>();
        for (String href : ids) {
            Set<Long> found = new LinkedHashSet<>();
            if ("MODEL".equals(context)) {
                found.addAll(db.ids("SELECT DISTINCT sm.fk_model FROM " + documentsOf(sourceID) + ", snapshot_model sm WHERE x.provider = ? AND x.href = ?"
                        + " AND sm.fk_snapshot = ? AND (x.fk_model = sm.fk_model OR x.fk_symbol IN (SELECT v.fk_symbol FROM vertex v WHERE v.fk_model = sm.fk_model))",
                        sourceID, href, workspaceID));
                if (models != null) {
                    found.retainAll(models);
                }
            } else {
                found.addAll(db.ids("SELECT DISTINCT x.fk_symbol FROM " + documentsOf(sourceID) + ", snapshot_symbol ss WHERE x.provider = ? AND x.href = ?"
                        + " AND ss.fk_snapshot = ? AND ss.fk_symbol = x.fk_symbol", sourceID, href, workspaceID));
            }
            result.put(href, found);
        }
        return result;
    }

    @Override
    public Map<String, Set<Long>> loadDocumentSourceContext(long workspaceID, String sourceID, List<String> ids, String context) {
        return sourceContext(workspaceID, sourceID, ids, context, null);
    }

    @Override
    public Map<String, Set<Long>> loadDocumentSourceContextLockedModels(long workspaceID, String sourceID, List<String> ids,
            String context, boolean includeInitialRevisions) {
        Set<Long> locked = new HashSet<>();
        for (Long model : modelsIn(workspaceID)) {
            if (lockedRevision(Table.MODEL, model, includeInitialRevisions) != null) {
                locked.add(model);
            }
        }
        return sourceContext(workspaceID, sourceID, ids, context, locked);
    }

    // ---- document types, attribute types, categories, statuses, lists, variables

    @Override
    public List<Long> selectDocumentTypes(long repositoryID, boolean all, boolean unused) {
        return selectUnused(Table.DOCUMENT_TYPE, repositoryID, all, "document", "fk_document_type");
    }

    @Override
    public List<Long> selectDocumentTypesByUUID(long repositoryID, List<String> uuids) {
        return byColumn(Table.DOCUMENT_TYPE, repositoryID, "uuid", uuids);
    }

    @Override
    public List<Long> filterDocumentTypes(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince, Boolean withMissingTranslations) {
        return filter(Table.DOCUMENT_TYPE, ids, titlePattern, languageID, changedSince, withMissingTranslations);
    }

    @Override
    public List<Long> sortDocumentTypes(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.DOCUMENT_TYPE, ids, column, languageID, locale);
    }

    @Override
    public List<Long> selectDescriptionTypes(long repositoryID, boolean all, boolean unused) {
        return selectUnused(Table.DESCRIPTION_TYPE, repositoryID, all, "description", "fk_description_type");
    }

    @Override
    public List<Long> selectDescriptionTypesByUUID(long repositoryID, List<String> uuids) {
        return byColumn(Table.DESCRIPTION_TYPE, repositoryID, "uuid", uuids);
    }

    @Override
    public List<Long> filterDescriptionTypes(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince, Boolean withMissingTranslations) {
        return filter(Table.DESCRIPTION_TYPE, ids, titlePattern, languageID, changedSince, withMissingTranslations);
    }

    @Override
    public List<Long> sortDescriptionTypes(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.DESCRIPTION_TYPE, ids, column, languageID, locale);
    }

    @Override
    public List<Long> selectLayerTypes(long repositoryID, boolean all, boolean unused) {
        return selectUnused(Table.LAYER_TYPE, repositoryID, all, "layer", "fk_layer_type");
    }

    @Override
    public List<Long> selectLayerTypesByUUID(long repositoryID, List<String> uuids) {
        return byColumn(Table.LAYER_TYPE, repositoryID, "uuid", uuids);
    }

    @Override
    public List<Long> sortLayerTypes(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.LAYER_TYPE, ids, column, languageID, locale);
    }

    /** All of the repository's rows of the table, or those that no row of the child table refers to by the column. */
    private List<Long> selectUnused(Table t, long repositoryID, boolean all, String child, String column) {
        return all ? inRepository(t, repositoryID)
                : t.ids(db, "fk_repository = ? AND NOT EXISTS (SELECT 1 FROM " + child + " c WHERE c." + column + " = "
                        + t.name + ".id)", repositoryID);
    }

    /** A category or status is used when an attribute's text names its UUID. */
    private List<Long> selectValues(Table t, long repositoryID, boolean all) {
        return all ? inRepository(t, repositoryID)
                : t.ids(db, "fk_repository = ? AND NOT EXISTS (SELECT 1 FROM language_description ld WHERE POSITION(" + t.name + ".uuid, ld.title) > 0)", repositoryID);
    }

    @Override
    public List<Long> selectCategories(long repositoryID, boolean all, boolean unused) {
        return selectValues(Table.CATEGORY, repositoryID, all);
    }

    @Override
    public List<Long> selectCategoriesByUUID(long repositoryID, List<String> uuids) {
        return byColumn(Table.CATEGORY, repositoryID, "uuid", uuids);
    }

    @Override
    public List<Long> filterCategories(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince) {
        return filter(Table.CATEGORY, ids, titlePattern, languageID, changedSince, null);
    }

    @Override
    public List<Long> sortCategories(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.CATEGORY, ids, column, languageID, locale);
    }

    @Override
    public List<Long> selectStatuses(long repositoryID, boolean all, boolean unused) {
        return selectValues(Table.STATUS, repositoryID, all);
    }

    @Override
    public List<Long> selectStatusesByUUID(long repositoryID, List<String> uuids) {
        return byColumn(Table.STATUS, repositoryID, "uuid", uuids);
    }

    @Override
    public List<Long> filterStatuses(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince) {
        return filter(Table.STATUS, ids, titlePattern, languageID, changedSince, null);
    }

    @Override
    public List<Long> sortStatuses(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.STATUS, ids, column, languageID, locale);
    }

    @Override
    public List<Long> selectLists(long repositoryID) {
        return inRepository(Table.LIST, repositoryID);
    }

    @Override
    public List<Long> selectListsByUUID(long repositoryID, List<String> uuids) {
        return byColumn(Table.LIST, repositoryID, "uuid", uuids);
    }

    @Override
    public List<Long> filterLists(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince) {
        return filter(Table.LIST, ids, titlePattern, languageID, changedSince, null);
    }

    @Override
    public List<Long> sortLists(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.LIST, ids, column, languageID, locale);
    }

    /** Document roots are variables of type "mtDocumentRoot"; a document names its root by the variable's key. */
    @Override
    public List<Long> selectVariables(long repositoryID, boolean unusedRoots) {
        return !unusedRoots ? inRepository(Table.VARIABLE, repositoryID)
                : Table.VARIABLE.ids(db, "fk_repository = ? AND var_type = 'mtDocumentRoot' AND NOT EXISTS (SELECT 1 FROM document d WHERE d.root_key = variable.var_key)", repositoryID);
    }

    @Override
    public List<Long> selectVariablesByKeys(long repositoryID, List<String> keys) {
        return byColumn(Table.VARIABLE, repositoryID, "var_key", keys);
    }

    @Override
    public List<Long> selectVariablesByTypes(long repositoryID, List<String> types) {
        return byColumn(Table.VARIABLE, repositoryID, "var_type", types);
    }

    @Override
    public List<Long> filterVariables(long repositoryID, List<Long> ids, String titlePattern, Long languageID, Date changedSince) {
        return filter(Table.VARIABLE, ids, titlePattern, languageID, changedSince, null);
    }

    @Override
    public List<Long> sortVariables(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sort(Table.VARIABLE, ids, column, languageID, locale);
    }

    // ---- timestamps, images, publish profiles, colour schemes

    @Override
    public List<Long> selectTimestamps(long repositoryID) {
        return inRepository(Table.TIMESTAMP, repositoryID);
    }

    @Override
    public List<Long> selectTimestampsByUUID(long repositoryID, List<String> uuids) {
        return byColumn(Table.TIMESTAMP, repositoryID, "uuid", uuids);
    }

    @Override
    public List<Long> selectTimestampsByType(long repositoryID, String type) {
        return byColumn(Table.TIMESTAMP, repositoryID, "type", List.of(type));
    }

    @Override
    public List<Long> filterTimestamps(long repositoryID, List<Long> ids, String titlePattern, Long languageID) {
        return filter(Table.TIMESTAMP, ids, titlePattern, languageID, null, null);
    }

    @Override
    public List<Long> selectImages(long repositoryID) {
        return inRepository(Table.IMAGE, repositoryID);
    }

    @Override
    public List<Long> selectImagesByUUID(long repositoryID, List<String> uuids) {
        return byColumn(Table.IMAGE, repositoryID, "uuid", uuids);
    }

    @Override
    public List<Long> filterImages(long repositoryID, List<Long> ids, String titlePattern, Long languageID) {
        return filter(Table.IMAGE, ids, titlePattern, languageID, null, null);
    }

    @Override
    public List<Long> selectPublishProfiles(long repositoryID) {
        return inRepository(Table.PUBLISH_PROFILE, repositoryID);
    }

    @Override
    public List<Long> selectPublishProfilesByTitles(long repositoryID, List<String> titles) {
        return byColumn(Table.PUBLISH_PROFILE, repositoryID, "name", titles);
    }

    @Override
    public List<Long> filterPublishProfiles(long repositoryID, List<Long> ids, String titlePattern, Long languageID) {
        return filter(Table.PUBLISH_PROFILE, ids, titlePattern, languageID, null, null);
    }

    @Override
    public List<Long> selectColorSchemes() {
        return Table.COLOR_SCHEME.ids(db, null);
    }

    @Override
    public List<Long> selectColorSchemesByTitles(List<String> titles) {
        List<Long> result = new ArrayList<>();
        for (String title : titles) {
            result.addAll(Table.COLOR_SCHEME.ids(db, "name = ?", title));
        }
        return result;
    }

    @Override
    public List<Long> filterColorSchemes(long repositoryID, List<Long> ids, String titlePattern, Long languageID) {
        return filter(Table.COLOR_SCHEME, ids, titlePattern, languageID, null, null);
    }

    // ---- entity properties: the "properties" of the workspace's symbols and models

    private static final String PROPERTIES_IN = "SELECT p.id FROM entity_property p WHERE (p.fk_symbol IN (SELECT fk_symbol FROM snapshot_symbol WHERE fk_snapshot = ?)"
            + " OR p.fk_model IN (SELECT fk_model FROM snapshot_model WHERE fk_snapshot = ?))";

    @Override
    public List<Long> selectEntityProperties(long workspaceID) {
        return db.ids(PROPERTIES_IN + " ORDER BY p.id", workspaceID, workspaceID);
    }

    @Override
    public List<Long> selectEntityPropertiesByUUID(long workspaceID, List<String> uuids) {
        List<Long> result = new ArrayList<>();
        for (String uuid : uuids) {
            result.addAll(db.ids(PROPERTIES_IN + " AND p.uuid = ?", workspaceID, workspaceID, uuid));
        }
        return result;
    }

    /** The pattern matches the property's name; with onSymbols or onModels it must belong to one of them. */
    @Override
    public List<Long> filterEntityProperties(long workspaceID, List<Long> ids, String titlePattern, Long languageID,
            List<Long> onSymbols, List<Long> onModels) {
        List<Long> result = new ArrayList<>();
        for (Long id : ids) {
            Object[] r = db.row("SELECT name, fk_symbol, fk_model FROM entity_property WHERE id = ?", id);
            if (r != null && matches(titlePattern, (String) r[0])
                    && (onSymbols == null && onModels == null || onSymbols != null && r[1] != null && onSymbols.contains(id(r[1]))
                        || onModels != null && r[2] != null && onModels.contains(id(r[2])))) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public List<Long> sortEntityProperties(long workspaceID, List<Long> ids, SortColumn column, long languageID, Locale locale) {
        return sortBy(ids, id -> (String) db.value("SELECT name FROM entity_property WHERE id = ?", id), locale);
    }

    // ---- subscribers

    @Override
    public List<Long> selectSubscribers() {
        return Table.SUBSCRIBER.ids(db, null);
    }

    /** Types are USER (a subscriber with a user name), GROUP and EXTERNAL; the pattern matches name or e-mail. */
    @Override
    public List<Long> filterSubscribers(List<Long> ids, String pattern, Collection<String> types, Collection<Long> groups) {
        String like = pattern == null || pattern.isBlank() ? null : pattern.trim();
        return keep(ids, loader(Table.SUBSCRIBER), vm -> {
            String type = flag(vm.get("isGroup")) ? "GROUP" : vm.getString("user") != null ? "USER" : "EXTERNAL";
            String name = ((vm.getString("firstName") == null ? "" : vm.getString("firstName") + " ") + (vm.getString("lastName") == null ? "" : vm.getString("lastName"))).trim();
            return (types == null || types.isEmpty() || types.contains(type))
                    && (like == null || matches(like, name) || matches(like, vm.getString("email")))
                    && (groups == null || groups.isEmpty() || groups.stream().anyMatch(g -> db.value(
                        "SELECT 1 FROM subscriber_member WHERE fk_group = ? AND fk_subscriber = ?", g, vm.getLong("ID")) != null));
        });
    }

    @Override
    public List<Long> sortSubscribers(List<Long> ids, SortColumn column) {
        return sortBy(ids, id -> {
            Object[] r = db.row("SELECT first_name, last_name, email FROM subscriber WHERE id = ?", id);
            String name = r == null ? "" : ((r[0] == null ? "" : r[0] + " ") + (r[1] == null ? "" : r[1])).trim();
            return column == SortColumn.TITLE_OR_EMAIL && name.isEmpty() && r != null && r[2] != null ? (String) r[2] : name;
        }, Locale.getDefault());
    }

    // ---- users

    @Override
    public List<String> filterUsers(List<String> usernames, String pattern) {
        List<String> result = new ArrayList<>();
        for (String username : usernames) {
            if (matches(pattern, username) || matches(pattern, fullName(username))) {
                result.add(username);
            }
        }
        return result;
    }

    @Override
    public List<String> sortUsers(List<String> usernames, Locale locale) {
        java.text.Collator collator = java.text.Collator.getInstance(locale == null ? Locale.ENGLISH : locale);
        collator.setStrength(java.text.Collator.SECONDARY);
        List<String> result = new ArrayList<>(usernames);
        result.sort((a, b) -> collator.compare(fullName(a), fullName(b)));
        return result;
    }

    // ---- plugin data

    @Override
    public List<Long> selectWorkspacePluginData(long workspaceID) {
        return db.ids("SELECT id FROM plugin_data WHERE fk_snapshot = ? ORDER BY id", workspaceID);
    }

    @Override
    public List<Long> selectWorkspacePluginDataByUUID(long workspaceID, List<String> uuids) {
        List<Long> result = new ArrayList<>();
        for (String uuid : uuids) {
            result.addAll(db.ids("SELECT id FROM plugin_data WHERE fk_snapshot = ? AND uuid = ?", workspaceID, uuid));
        }
        return result;
    }

    @Override
    public List<Long> selectRepositoryPluginData(long repositoryID) {
        return db.ids("SELECT id FROM plugin_data WHERE fk_repository = ? ORDER BY id", repositoryID);
    }

    @Override
    public List<Long> selectRepositoryPluginDataByUUID(long repositoryID, List<String> uuids) {
        List<Long> result = new ArrayList<>();
        for (String uuid : uuids) {
            result.addAll(db.ids("SELECT id FROM plugin_data WHERE fk_repository = ? AND uuid = ?", repositoryID, uuid));
        }
        return result;
    }

    @Override
    public List<Long> filterRepositoryPluginData(long repositoryID, List<Long> ids, String provider, String key) {
        List<Long> result = new ArrayList<>();
        for (Long id : ids) {
            if (db.value("SELECT 1 FROM plugin_data WHERE id = ? AND (? IS NULL OR plugin_uuid = ?) AND (? IS NULL OR data_key = ?)", id, provider, provider, key, key) != null) {
                result.add(id);
            }
        }
        return result;
    }
}
