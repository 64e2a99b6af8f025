package se.pelrabex.mt.queries.ui.models;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Caches the values of attribute columns ("attr.<attribute type UUID>") for models or symbols,
 * keyed by column id, entity id and language id. load() fills the cache off the event thread; a
 * value not in the cache is read from the entity itself.
 */
public abstract class AttributeData<T> {

    private static final String PREFIX = "attr.";

    private final MTStore store;

    private final AttributeHelper attributes;

    private final boolean isPublish;

    private final AtomicBoolean loading = new AtomicBoolean(false);

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private final Map<String, Map<Long, Map<Long, String>>> values = new ConcurrentHashMap<>();

    protected AttributeData(MTStore store, AttributeHelper attributes, boolean isPublish) {
        this.store = store;
        this.attributes = attributes;
        this.isPublish = isPublish;
    }

    protected abstract long getID(T entity);

    protected abstract MTAttribute getAttribute(T entity, MTAttributeType type);

    /** Whether the entity can carry attributes of the type at all. */
    protected abstract boolean isConnected(T entity, MTAttributeType type);

    /**
     * A publish model reads every value directly, so its columns count as loaded from the start.
     */
    public boolean isLoaded(String columnId) {
        return isPublish || loaded.contains(columnId);
    }

    /**
     * Reads the attribute columns among columnIds for the rows not cached yet. Only one load runs
     * at a time; a concurrent call returns false at once.
     *
     * @return <code>true</code> if values were read and the table should be refreshed
     */
    public boolean load(List<T> rows, List<String> columnIds) {
        if (!loading.compareAndSet(false, true)) {
            return false;
        }
        try {
            boolean changed = false;
            for (String columnId : columnIds) {
                final Optional<MTAttributeType> type = getType(columnId);
                if (type.isEmpty()) {
                    continue;
                }
                final Map<Long, Map<Long, String>> column = values.computeIfAbsent(columnId, k -> new ConcurrentHashMap<>());
                for (T row : rows) {
                    if (!column.containsKey(getID(row))) {
                        column.put(getID(row), read(row, type.get()));
                        changed = true;
                    }
                }
                changed |= loaded.add(columnId);
            }
            return changed;
        } finally {
            loading.set(false);
        }
    }

    /** Re-reads the cached columns of one changed entity. */
    public void update(T entity) {
        values.forEach((columnId, column) -> getType(columnId)
                .ifPresent(type -> column.put(getID(entity), read(entity, type))));
    }

    /**
     * The value as text. Tags are stripped for the table; the published value keeps them.
     */
    public Object getValue(T entity, String columnId, MTLanguage language, boolean publish) {
        final String data = getData(entity, columnId, language).orElse("");
        return publish ? data : StringUtil.removeTags(data);
    }

    public Optional<PreparedAttribute> getPreparedPresentableContent(T entity, String columnId, MTLanguage language) {
        return getData(entity, columnId, language).filter(data -> !data.isEmpty())
                .map(data -> prepare(getType(columnId).get(), data, language));
    }

    /** Empty when the entity cannot carry the attribute or no editor can change it. */
    public Optional<PreparedAttribute> getPreparedEditableContent(T entity, String columnId, MTLanguage language) {
        return getCellEditor(entity, columnId, language).map(editor -> prepare(getType(columnId).get(),
                getData(entity, columnId, language).orElse(""), language));
    }

    public Optional<AttributeEditor> getCellEditor(T entity, String columnId, MTLanguage language) {
        return getType(columnId).filter(type -> isConnected(entity, type))
                .flatMap(attributes::getEditor)
                .filter(editor -> editor.isEditable()
                        && editor.getSupportedWidgetTypes().contains(AttributeWidget.WidgetType.CELL));
    }

    public Icon getIcon(String columnId) {
        return getType(columnId).map(type -> (Icon) new HiDpiIcon(type.getIconURL(16))).orElse(null);
    }

    public String getTitle(String columnId, MTLanguage language) {
        return getType(columnId).map(type -> type.getTitle(language)).orElse(columnId);
    }

    private Optional<MTAttributeType> getType(String columnId) {
        return columnId.startsWith(PREFIX) ? attributes.getAttributeType(columnId.substring(PREFIX.length())) : Optional.empty();
    }

    /** Empty when the column is no attribute column or the entity cannot carry the attribute. */
    private Optional<String> getData(T entity, String columnId, MTLanguage language) {
        return getType(columnId).filter(type -> isConnected(entity, type)).map(type -> {
            final Map<Long, String> cached = values.getOrDefault(columnId, Map.of()).get(getID(entity));
            final String data = cached != null ? cached.get(language.getID()) : getAttribute(entity, type).getData(language);
            return data == null ? "" : data;
        });
    }

    /** The value of every current language; an entity that cannot carry the attribute gets none. */
    private Map<Long, String> read(T entity, MTAttributeType type) {
        final Map<Long, String> result = new ConcurrentHashMap<>();
        if (isConnected(entity, type)) {
            final MTAttribute attribute = getAttribute(entity, type);
            store.getCurrentLanguages().forEach(language -> {
                final String data = attribute.getData(language);
                if (data != null) {
                    result.put(language.getID(), data);
                }
            });
        }
        return result;
    }

    /** Through the type's editor when there is one, else the plain value. */
    private PreparedAttribute prepare(MTAttributeType type, String data, MTLanguage language) {
        return attributes.getEditor(type).flatMap(editor -> attributes.getDataType(type)
                .map(dataType -> editor.prepare(data, type.getRefinement(language), dataType, language)))
                .orElse(() -> data);
    }

    public static class ModelAttributeData extends AttributeData<MTModel> {

        public ModelAttributeData(MTStore store, AttributeHelper attributes, boolean isPublish) {
            super(store, attributes, isPublish);
        }

        @Override
        protected long getID(MTModel entity) {
            return entity.getID();
        }

        @Override
        protected MTAttribute getAttribute(MTModel entity, MTAttributeType type) {
            return entity.getAttribute(type);
        }

        @Override
        protected boolean isConnected(MTModel entity, MTAttributeType type) {
            return type.isConnectedToModels();
        }
    }

    public static class SymbolAttributeData extends AttributeData<MTSymbol> {

        public SymbolAttributeData(MTStore store, AttributeHelper attributes, boolean isPublish) {
            super(store, attributes, isPublish);
        }

        @Override
        protected long getID(MTSymbol entity) {
            return entity.getID();
        }

        @Override
        protected MTAttribute getAttribute(MTSymbol entity, MTAttributeType type) {
            return entity.getAttribute(type);
        }

        @Override
        protected boolean isConnected(MTSymbol entity, MTAttributeType type) {
            return type.getConnectedSymbolTypes().containsKey(entity.getType());
        }
    }
}
