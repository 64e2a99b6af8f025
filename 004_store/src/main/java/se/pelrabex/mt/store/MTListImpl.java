/*
 * Wraps a list's value map: its script, static and UI-generated flags, columns, titles per
 * language and last-modified date. The script is interpreted again on every question about
 * compilability, result type or action object, so the answers follow the current, possibly
 * unsaved, script text. execute parses name/value parameters and runs the list through
 * MTCachedListImpl. A save goes through the list service alone or in a bulk save, and both paths
 * end in postSave, which sets the ID and date and fires an added or changed event on the store.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.tpp2.generators.adapter.GeneratorAdapter;
import se.pelrabex.tpp2.interpreter.TppInterpreter;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.ListScript;

/**
 * A list ("ListEntity"): a list script with a title per language. Static lists stand alone;
 * relative ones are run for a clicked object (the script's action object). The result type and
 * action object are read from the script each time it is asked for.
 */
public class MTListImpl extends AbstractMTImpl implements MTList, BulkSaveable {

    private final ValueMap vm;

    /**
     * A new list starts with ID 0, an empty script and no titles, and stays unsaved until save.
     */
    MTListImpl(MTStoreImpl store, boolean isStatic, String uuid, long repositoryID) {
        super(store);
        vm = new ValueMap(ValueMap.Type.FULL, "ListEntity");
        vm.putLong("id", 0L);
        vm.putString("uuid", validate(uuid));
        vm.putLong("repositoryID", repositoryID);
        vm.putBoolean("static", isStatic);
        vm.putBoolean("uiGenerated", false);
        vm.putString("script", "");
        vm.putMap("languageMap", new HashMap<>());
    }

    MTListImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
        // Ensures the language map exists, so setTitle can call computeIfAbsent on it directly.
        if (vm.getMap("languageMap") == null) {
            vm.putMap("languageMap", new HashMap<>());
        }
    }

    @Override
    public long getID() {
        Long id = vm.getLong("id");
        return id == null ? 0 : id;
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    @Override
    public String getScript() {
        return vm.getString("script");
    }

    @Override
    public void setScript(String script) {
        vm.putString("script", script);
    }

    @Override
    public boolean isUIGenerated() {
        return Boolean.TRUE.equals(vm.getBoolean("uiGenerated"));
    }

    @Override
    public void setUIGenerated(boolean uiGenerated) {
        vm.putBoolean("uiGenerated", uiGenerated);
    }

    @Override
    public boolean isStatic() {
        // A missing flag counts as static, and only an explicit false makes the list relative.
        return !Boolean.FALSE.equals(vm.getBoolean("static"));
    }

    /** The checked script, or null when it does not compile. */
    private ListScript compile() {
        // A fresh adapter is used for each call, and any result that is not a ListScript, null
        // included, counts as not compilable.
        Object script = new TppInterpreter(getScript()).interpret(new GeneratorAdapter());
        return script instanceof ListScript ? (ListScript) script : null;
    }

    @Override
    public boolean isCompilable() {
        return compile() != null;
    }

    /** What the first shown sequence selects. */
    @Override
    public ResultType getResultType() {
        ListScript script = compile();
        // A script that does not compile, or that shows nothing, yields UNCOMPILABLE.
        if (script == null || script.show.isEmpty()) {
            return ResultType.UNCOMPILABLE;
        }
        // The "and" and "or" connectors are skipped: a show list of ["and", "a"] picks sequence
        // "a".
        String first = script.show.stream().filter(name -> !name.equals("and") && !name.equals("or")).findFirst().orElse(null);
        ListScript.Sequence sequence = script.sequences.get(first);
        if (sequence == null || sequence.parts.isEmpty()) {
            return ResultType.UNCOMPILABLE;
        }
        // Only the target of the sequence's first part decides: model, document, or otherwise
        // symbol.
        DataType target = sequence.parts.get(0).target;
        return target.isModel() ? ResultType.MODEL : target.isDocument() ? ResultType.DOCUMENT : ResultType.SYMBOL;
    }

    /** "STATIC", "SELECTION@MODEL" or the clicked symbol's type ID (the name after "s@" in the script). */
    @Override
    public String getActionObject() {
        ListScript script = compile();
        // A script that does not compile is treated as static.
        DataType action = script == null ? DataType.STATIC : script.actionObject;
        return action == DataType.MODEL_SELECTION ? "SELECTION@MODEL" : action.name();
    }

    @Override
    public List<String> getColumns() {
        List<String> columns = vm.getList("columns");
        // With no stored columns, a new empty list is returned on each call, so adding to it
        // changes nothing in the list.
        return columns == null ? new ArrayList<>() : columns;
    }

    @Override
    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
        // A null language or a missing entry gives "".
        Map<String, Object> entry = language == null ? null : (Map<String, Object>) vm.getMap("languageMap").get(language.getID());
        return entry == null || entry.get("languageMapTitle") == null ? "" : (String) entry.get("languageMapTitle");
    }

    @Override
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
        Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
        Map<String, Object> entry = langMap.computeIfAbsent(language.getID(), id -> new HashMap<>());
        entry.put("languageMapTitle", validate(title));
        // putIfAbsent keeps an existing translated flag, so only a new entry starts as
        // untranslated.
        entry.putIfAbsent("languageMapTranslated", false);
    }

    @Override
    public Date getLastModified() {
        return vm.getDate("lastModified");
    }

    /**
     * Runs the script in the current workspace. Parameters: "locked-revisions" with "true" or
     * "false" (whether initial revisions count) reads only locked model revisions; "symbol" with an
     * ID gives the results for that clicked symbol (else those for no clicked symbol). Long.class gives
     * the result IDs, other classes the headers of the result type.
     */
    @Override
    public <T> MTIterator<T> execute(Class<T> resultClass, String... parameters) {
        Map<String, String> params = new HashMap<>();
        // Parameters are read as name/value pairs, and an odd last one is dropped: ("symbol",
        // "42", "x") gives {symbol=42}.
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            params.put(parameters[i], parameters[i + 1]);
        }
        String locked = params.get("locked-revisions");
        // Without the parameter, the revisions read are not limited to locked ones. With it, its
        // boolean value says whether initial revisions count.
        MTCachedListImpl cached = new MTCachedListImpl(getStore(), this, locked != null, Boolean.parseBoolean(locked));
        cached.buildResults();
        // A missing symbol gives 0 (no clicked symbol). A value that is not a number throws
        // NumberFormatException.
        long symbolID = Long.parseLong(params.getOrDefault("symbol", "0"));
        if (resultClass != Long.class) {
            return cached.getResults(resultClass, symbolID);
        }
        List<Long> ids = cached.getResultIDs(symbolID);
        Iterator<Long> it = ids.iterator();
        // For Long.class, the ID list is wrapped. getSize gives the full count, not the number
        // left to iterate.
        return (MTIterator<T>) new MTIterator<Long>() {
            @Override
            public int getSize() {
                return ids.size();
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Long next() {
                return it.next();
            }
        };
    }

    @Override
    public void save() {
        try {
            // Going through getBulkSaveValueMap refreshes the result type before sending. A null
            // ID from the server leaves the list unchanged.
            postSave(service(ListService.class).saveList(getBulkSaveValueMap()));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving list:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void remove() {
        try {
            service(ListService.class).removeLists(idList(getID()));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing list:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
        // The event is fired before the ID is reset, so listeners still see the list's ID.
        // Afterwards getID gives 0.
        getStore().fireListRemoved(this, getStore().getCurrentRepository());
        vm.putLong("id", 0L);
    }

    /** The result type is sent along, so the server can tell what each list yields. */
    @Override
    public ValueMap getBulkSaveValueMap() {
        // The script is compiled on every save, so a list that does not compile is saved with
        // result type UNCOMPILABLE.
        vm.putString("resultType", getResultType().name());
        return vm;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        postSave(result.getID(getUUID()));
    }

    private void postSave(Long newID) {
        // Without an ID from the server, no state changes and no event fires.
        if (newID == null) {
            return;
        }
        // Whether the list is new is read before the ID is replaced.
        boolean isNew = getID() == 0;
        vm.putLong("id", newID);
        // The modified date comes from the local clock, not from the server.
        vm.putDate("lastModified", new Date());
        if (isNew) {
            getStore().fireListAdded(this, getStore().getCurrentRepository());
        } else {
            getStore().fireListChanged(this, new ListChangeEvent() {
            });
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and the hash follow the ID, which changes when a save assigns one to a new
        // list.
        return obj == this || obj instanceof MTList && equalsID(getID(), ((MTList) obj).getID());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getID());
    }
}
