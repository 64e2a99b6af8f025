/*
 * A complete model that holds swimlane settings, which map each swimlane symbol type to a set of
 * rules pairing a symbol type with an edge type. A new model takes the defaults from the
 * repository configuration, and a loaded model reads them from the "swimlaneSettings" entry of its
 * data. toValueMap writes the settings back under that key as ID strings. Both readers drop any
 * entry whose IDs the store cannot resolve.
 */
package se.pelrabex.mt.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteSwimlaneModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.ValueMap;

public class MTCompleteSwimlaneModelImpl extends MTCompleteModelImpl
        implements MTCompleteSwimlaneModel{

    /**
     * The outer keys define which symbol types count as swimlanes in isSwimlaneVertex.
     */
    private Map<SymbolType, Map<SymbolType, EdgeType>> settings;

    MTCompleteSwimlaneModelImpl(MTStoreImpl store, String aModelType, 
            String aUUID) {
        super(store, aModelType, aUUID);
        settings = readConfigSettings();
    } 

    public MTCompleteSwimlaneModelImpl(MTStoreImpl store, CompleteModelResult data)
            throws MTAccessException {
        super(store, data);
        settings = readSettings(data.getModel());
    }

    @Override
    ValueMap toValueMap() {
        ValueMap vm = super.toValueMap();
        vm.putMap("swimlaneSettings", createSettingsMap());
        return vm; 
    }

    public Map<SymbolType, Map<SymbolType, EdgeType>> getSwimlaneSettings() {
        // Only the outer map is wrapped; the inner rule maps stay modifiable.
        return Collections.unmodifiableMap(settings);
    }

    public void setSwimlaneSettings(
            Map<SymbolType, Map<SymbolType, EdgeType>> settings) {
        // A shallow copy, so the inner maps are still shared with the caller.
        this.settings = new HashMap<>(settings);
    }

    public boolean isSwimlaneVertex(MTCompleteVertex vertex) {
        return this.getSwimlaneSettings().
                keySet().contains(vertex.getSymbol().getType());
    }
    
    private Map<SymbolType, Map<SymbolType, EdgeType>> readConfigSettings() {
        Map<SymbolType, Map<SymbolType, EdgeType>> result = new HashMap<>();
        RepositoryConfiguration config = getStore().getConfiguration();
        // Without a configuration the settings stay empty, and no vertex counts as a swimlane.
        if (config != null) {
            config.getDefaultSwimlaneSettings().entrySet().forEach(entry -> {
                SymbolType keyType = getStore().getSymbolType(entry.getKey());
                // An unknown swimlane type drops its whole entry, while an unknown symbol or edge
                // type drops only that one rule; a swimlane type may therefore end up with no
                // rules and still count as a swimlane.
                if (keyType != null) {
                    Map<SymbolType, EdgeType> rules = new HashMap<>();
                    entry.getValue().entrySet().forEach(e -> {
                        SymbolType symbol = getStore().getSymbolType(e.getKey());
                        EdgeType edge = getStore().getEdgeType(e.getValue());
                        if (symbol != null && edge != null) {
                            rules.put(symbol, edge);
                        }
                    });
                    result.put(keyType, rules);
                }
            });
        }
        return result;
    }

    private Map<SymbolType, Map<SymbolType, EdgeType>> readSettings(ValueMap vm) {
        // A model saved without this entry loads with empty settings.
        Map<String, Map<String, String>> map = vm.getMap("swimlaneSettings");
        Map<SymbolType, Map<SymbolType, EdgeType>> results = new HashMap<>();

        if (map != null) {
            for (Entry<String, Map<String, String>> e1 : map.entrySet()) {
                SymbolType symbolType = getStore().getSymbolType(e1.getKey());
                if (symbolType != null) {
                    Map<SymbolType, EdgeType> innerMap = new HashMap<>();
                    for (Entry<String, String> e2 : e1.getValue().entrySet()) {
                        SymbolType innerSymbolType =
                                getStore().getSymbolType(e2.getKey());
                        EdgeType edgeType = getStore().getEdgeType(e2.getValue());
                        if (innerSymbolType != null && edgeType != null) {
                            innerMap.put(innerSymbolType, edgeType);
                        }
                    }
                    results.put(symbolType, innerMap);
                }
            }
        }
        return results;
    }

    private Map<String, Map<String, String>> createSettingsMap() {
        Map<String, Map<String, String>> map = new HashMap<>();
        for (Entry<SymbolType, Map<SymbolType, EdgeType>> e : 
                settings.entrySet()) {
            Map<String, String> inner = new HashMap<>();
            // The inverse of readSettings: every type is written as its ID, so a swimlane type
            // with one rule becomes one outer ID mapped to one symbol ID and edge ID pair.
            map.put(e.getKey().getID(), inner);
            for (Entry<SymbolType, EdgeType> innerEntry : 
                    e.getValue().entrySet()) {
                inner.put(innerEntry.getKey().getID(), 
                        innerEntry.getValue().getID());
            }
        }
        return map;
    }
}
