/*
 * Fetches two extra per-symbol columns for a list of query results in one batch, then serves them
 * cell by cell. load runs two SQL queries over the ids of the result symbols. The first gives the
 * title of each owning model per language in the current workspace snapshot. The second gives
 * stored definition XML, which is parsed into per-language texts. Both results land in maps keyed
 * by symbol id and then language id, which getValue reads afterwards; loads never overlap, and one
 * started while another runs returns false at once.
 */
package se.pelrabex.mt.queries.ui.models;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;

@SuppressWarnings("CollectionWithoutInitialCapacity")
public class SymbolLazyColumnData {

    private final MTStore store;

    /**
     * Set while a load runs; compareAndSet in load lets only one caller through, and any other
     * caller returns false without waiting.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Symbol id to language id to the title of the model that owns the symbol, filled by loadNow.
     */
    private final Map<Long, Map<Long, String>> homeModels = new HashMap<>();

    /**
     * Symbol id to language id to the definition text parsed from the informationEntity plugin
     * data.
     */
    private final Map<Long, Map<Long, String>> entityDefinitions = new HashMap<>();

    public SymbolLazyColumnData(MTStore store) {
        this.store = store;
    }

    /**
     * This method loads the lazy data. After this finished the
     * table/list should be updated (from EDT).
     * 
     * @return <code>true</code> if the data was loaded,<code>false</code> if
     *         loading is already running or nothing was loaded.
     */
    public boolean load(List<MTSymbol> results, List<String> columnIds) {
        if (loading.compareAndSet(false, true)) {
            try {
                return loadNow(results, columnIds);
            } finally {
                loading.set(false);
            }
        }
        return false;
    }

    private boolean loadNow(List<MTSymbol> results, List<String> columnIds) {
        // Without a current workspace there is no snapshot id for the home model query, so nothing
        // is loaded.
        if (store.getCurrentWorkspace() == null) {
            return false;
        }
        List<Long> symbolIds = results.stream()
                .map(MTHistoryEnabled::getID)
                .collect(Collectors.toList());

        List<List> result;
        result = store.runUnsafeSQL(
                SQL_HOME_MODELS.replace(":snapshot",
                        "" + store.getCurrentWorkspace().getID())
                        .replace(":symbols", longSqlInList(symbolIds)));
        // Reading starts at row index 1, so row 0 is not taken as data. A later row for the same
        // symbol and language overwrites the earlier title.
        for (List row : result.subList(1, result.size())) {
            long symbolId = (Long) row.get(0);
            long languageId = (Long) row.get(1);
            String modelTitle = (String) row.get(2);
            homeModels.computeIfAbsent(symbolId, key -> new HashMap<>())
                    .put(languageId, modelTitle);
        }

        result = store.runUnsafeSQL(SQL_ENTITY_DEFINITIONS.replace(
                ":symbols", longSqlInList(symbolIds)));
        for (List row : result.subList(1, result.size())) {
            long symbolId = (Long) row.get(0);
            String xml = (String) row.get(1);
            // Each definition element whose language UUID matches a current language adds one
            // entry; elements with any other UUID are dropped.
            findDefinitions(xml, (lang, definition) -> {
                entityDefinitions.computeIfAbsent(symbolId,
                        key -> new HashMap<>()).put(lang, definition);
            });
        }
        return true;
    }

    public Object getValue(MTSymbol result, String columnId,
            MTLanguage language) {
        Map<Long, Map<Long, String>> map = null;
        if (Column.ENTITY_DEFINITION.getId().equals(columnId)) {
            map = entityDefinitions;
        } else if (Column.HOME_MODEL.getId().equals(columnId)) {
            map = homeModels;
        }

        if (map != null) {
            // A missing entry yields a single space, as does any column other than the two lazy
            // ones. computeIfAbsent leaves an empty map behind for a symbol that was never loaded.
            return map.computeIfAbsent(result.getID(),
                    key -> new HashMap<>()).getOrDefault(language.getID(), " ");
        }

        return " ";
    }

    /**
     * Group 1 is the language UUID and group 2 the raw value text; the element only matches with
     * lang before value and an empty body.
     */
    private final Pattern definitionPattern = Pattern.compile(
            "<definition lang=\"([^\"]*)\" value=\"([^>]*)\"></definition>");

    private void findDefinitions(String xml,
            BiConsumer<Long, String> consumer) {
        Matcher m = definitionPattern.matcher(xml);
        while (m.find()) {
            String languageUUID = m.group(1);
            String value = m.group(2);
            language(languageUUID).ifPresent(
                    language -> consumer.accept(language.getID(), value));
        }
    }

    private Optional<MTLanguage> language(String uuid) {
        // Matching ignores case, so upper- and lower-case forms of the same UUID resolve to one
        // language.
        return store.getCurrentLanguages().stream().filter(
                l -> l.getUUID().equalsIgnoreCase(uuid)).findAny();
    }

    private String longSqlInList(Collection<Long> idList) {
        // An empty id list still yields a parenthesised single value, so the IN clause stays well
        // formed.
        if (idList.isEmpty()) {
            return "(" + Long.MIN_VALUE + ")";
        }
        // Duplicates are dropped and the input order is lost: [5, 3, 5] becomes a two-value list
        // such as (3,5).
        idList = new HashSet<>(idList);
        StringBuilder sb = new StringBuilder();
        Iterator<Long> it = idList.iterator();
        sb.append("(").append(Long.toString(it.next()));
        while (it.hasNext()) {
            sb.append(",").append(Long.toString(it.next()));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * The :snapshot and :symbols placeholders are replaced as plain text in loadNow. Only vertices
     * with do_owner = 1 count as a symbol's home model.
     */
    private final String SQL_HOME_MODELS = "SELECT "
            + "v.fk_symbol, ml.fk_language, ml.title "
            + "FROM model m, language_model ml, vertex v, snapshot_model sm "
            + "WHERE "
            + "sm.fk_snapshot = :snapshot AND "
            + "sm.fk_model = m.model_id AND "
            + "v.fk_model = m.model_id AND "
            + "ml.fk_model = m.model_id AND "
            + "v.fk_symbol IN :symbols AND "
            + "v.do_owner = 1";

    private final String SQL_ENTITY_DEFINITIONS = "SELECT "
            + "d.fk_symbol, d.text_content FROM plugin_data d WHERE "
            + "d.fk_symbol IN :symbols AND "
            + "d.data_key = 'informationEntity'";
}
