/*
 * Wraps a layer type's value map, reading its ID, UUID, model type, stacking order and icon from
 * fixed keys and keeping a title and translated flag per language in "languageMap", keyed by
 * language ID. Title and flag setters change only the map. save sends the whole map to the layer
 * type service and takes the ID it returns, and remove deletes by ID and then resets the ID to 0.
 * The title methods without a language use the store's current language.
 */
package se.pelrabex.mt.store;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LayerTypeService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.URLS;

/**
 * A layer type of a model type ("LayerTypeEntity"): its stacking order, icon and a title and
 * translated flag per language.
 */
public class MTLayerTypeImpl extends AbstractMTImpl implements MTLayerType {

    private final ValueMap vm;

    MTLayerTypeImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.vm = vm;
        // The map is made here if the server sent none, so entry() can call computeIfAbsent
        // without a null check.
        if (vm.getMap("languageMap") == null) {
            vm.putMap("languageMap", new HashMap<>());
        }
    }

    ValueMap toValueMap() {
        return vm;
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
    public ModelType getModelType() {
        // The map holds the model type's string ID only, and the store resolves it to the type
        // object on each call.
        return getStore().getModelType(vm.getString("modelType"));
    }

    @Override
    public int getZOrder() {
        // A layer type without a stored zOrder stacks at 0.
        Integer z = vm.getInteger("zOrder");
        return z == null ? 0 : z;
    }

    @Override
    public URL getIconURL() {
        String icon = vm.getString("icon");
        return icon == null ? null : URLS.createURL(icon);
    }

    @Override
    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
        // A language without a title gives "" rather than null.
        Object title = entry(language).get("languageMapTitle");
        return title == null ? "" : (String) title;
    }

    @Override
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
        entry(language).put("languageMapTitle", validate(title));
    }

    /** The default language always counts as translated. */
    @Override
    public boolean isTranslated(MTLanguageHeader language) {
        // The default language is tested first, so asking about it neither reads nor creates an
        // entry for it.
        return language.isDefaultLanguage() || Boolean.TRUE.equals(entry(language).get("languageMapTranslated"));
    }

    @Override
    public void setTranslated(MTLanguageHeader language, boolean translated) {
        entry(language).put("languageMapTranslated", translated);
    }

    /**
     * Any access, reads included, adds an empty entry for an unknown language ID, and that entry
     * is then part of the map that save sends.
     */
    private Map<String, Object> entry(MTLanguageHeader language) {
        Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
        return langMap.computeIfAbsent(language.getID(), id -> new HashMap<>());
    }

    @Override
    public void save() {
        try {
            // The returned ID replaces the stored one, so a new layer type (ID 0) takes the
            // server's ID and later calls see it.
            vm.putLong("id", service(LayerTypeService.class).saveLayerType(vm));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error saving layer type:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void remove() {
        try {
            service(LayerTypeService.class).removeLayerTypes(idList(getID()));
            // The ID is reset only after the service call returns, so a failed removal leaves the
            // ID as it was.
            vm.putLong("id", 0L);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing layer type:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any layer type header with the same UUID is equal, the UUID-only headers of stored
        // layers included. Without a UUID, only the object itself is equal.
        return obj == this || obj instanceof MTLayerTypeHeader && getUUID() != null && getUUID().equals(((MTLayerTypeHeader) obj).getUUID());
    }

    @Override
    public int hashCode() {
        return getUUID() == null ? 0 : getUUID().hashCode();
    }
}
