package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;

/**
 * One property (provider, name, value) of a symbol or a model ("EntityPropertyEntity"). The name
 * is its title and the value its definition. The entity definition is the owning symbol's
 * "informationEntity" text for the current language.
 */
public class MTEntityPropertyImpl extends AbstractMTImpl implements MTEntityProperty {

    private static final Pattern DEFINITION = Pattern.compile("<definition lang=\"([^\"]*)\" value=\"([^>]*)\"></definition>");
    private static final Pattern PRIMARY_KEY = Pattern.compile("(?is).*\\bprimary\\s+key\\b.*");

    private final ValueMap vm;

    MTEntityPropertyImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
    }

    @Override
    public long getID() {
        return vm.getLong("id");
    }

    @Override
    public String getUUID() {
        return vm.getString("uuid");
    }

    @Override
    public String getTitle() {
        return vm.getString("name");
    }

    @Override
    public String getDefinition() {
        return vm.getString("value");
    }

    /** A property whose definition says "primary key" (any case). */
    @Override
    public boolean isPrimaryKey() {
        return getDefinition() != null && PRIMARY_KEY.matcher(getDefinition()).matches();
    }

    @Override
    public Optional<String> getEntityDefinition() {
        String xml = vm.getString("entityDefinition");
        if (xml != null) {
            Matcher m = DEFINITION.matcher(xml);
            while (m.find()) {
                if (m.group(1).equalsIgnoreCase(getStore().getCurrentLanguage().getUUID())) {
                    return Optional.of(m.group(2));
                }
            }
        }
        return Optional.empty();
    }

    /** The owning symbol; null for a property of a model. */
    @Override
    public MTSymbol getSymbol() {
        Long symbolID = vm.getLong("symbolID");
        return symbolID == null ? null : getStore().getSymbolStore().findSymbol(symbolID);
    }

    /** The workspace's models showing the symbol, or the property's own model. */
    @Override
    public List<MTModel> getModels() {
        return getStore().getModelStore().findModels(new ArrayList<>(participation().keySet()));
    }

    /** The model holding the symbol's owning vertex, or the property's own model. */
    @Override
    public Optional<MTModel> getHomeModel() {
        return participation().entrySet().stream().filter(Map.Entry::getValue).findFirst()
                .map(e -> getStore().getModelStore().findModel(e.getKey()));
    }

    private Map<Long, Boolean> participation() {
        Long symbolID = vm.getLong("symbolID");
        if (symbolID == null) {
            return Map.of(vm.getLong("modelID"), true);
        }
        return service(SymbolService.class).getParticipatesIn(symbolID, repoID(), workspaceID());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MTEntityProperty && equalsID(getID(), ((MTEntityProperty) obj).getID());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getID());
    }
}
