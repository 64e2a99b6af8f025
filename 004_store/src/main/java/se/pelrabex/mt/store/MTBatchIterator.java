/*
 * Turns a list of IDs (user names for the two user iterators, longs for the rest) into an iterator
 * of store objects, fetched from server services in batches of up to 100 only when iteration needs
 * more. hasNext does all the loading: it cuts the next slice of IDs, hands a copy to the
 * subclass's load, and queues what comes back, so next and getSize work from that shared queue,
 * cursor and ID list. Every nested subclass supplies only load, usually one bulk service call
 * whose value maps wrap turns into objects; the vertex iterators add a second call to resolve
 * model types, and plugin data is fetched one ID at a time. Server refusals and connection
 * failures come out as the store's MTAccessException and MTConnectException.
 */
package se.pelrabex.mt.store;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ColorSchemeService;
import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.LayerTypeService;
import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.TimestampService;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VariableService;
import se.pelrabex.mt.server.VertexService;
import se.pelrabex.mt.server.WorkspaceService;

/**
 * Lazy iterator over entities given by ID: the entities are loaded from the server a batch at a
 * time, when the iteration reaches them. IDs the server no longer knows are skipped, so fewer
 * values than getSize() may come out.
 *
 * @param <T> the entity type
 * @param <K> the ID type (user names for users, otherwise Long)
 */
public abstract class MTBatchIterator<T, K> extends AbstractMTImpl implements MTIterator<T> {

    /**
     * Upper bound on IDs per load call; the last batch takes the remainder, e.g. 250 IDs give
     * batches of 100, 100 and 50.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * A private copy of the caller's IDs, so later changes to the caller's list cannot shift the
     * batches; its order is the order in which loads are requested.
     */
    private final List<K> ids;
    /**
     * Entities loaded but not yet returned; hasNext refills it only when it is empty, so at most
     * one batch's results are held at a time.
     */
    private final Deque<T> loaded = new ArrayDeque<>();
    /**
     * Index of the first ID not yet sent to load; it moves forward by whole batches and never
     * back.
     */
    private int position;

    MTBatchIterator(MTStoreImpl store, List<K> ids) {
        super(store);
        this.ids = new ArrayList<>(ids);
    }

    /** Loads the entities of one batch of IDs, in the order of the IDs. */
    abstract List<T> load(List<K> batch);

    @Override
    public int getSize() {
        // Fixed at construction by the ID count, and unaffected by how far iteration has gone or
        // how many loads came back short.
        return ids.size();
    }

    @Override
    public boolean hasNext() {
        // A loop rather than a single load, because a batch can come back empty when none of its
        // IDs exist any more; it then moves on to the next batch, and stops either with something
        // queued or with every ID used.
        while (loaded.isEmpty() && position < ids.size()) {
            // The view is bounded by Math.min so the last batch cannot run past the end, e.g.
            // position 200 of 250 takes indices 200 up to 250.
            List<K> batch = ids.subList(position, Math.min(position + BATCH_SIZE, ids.size()));
            // Advanced before the server call, so a batch whose load throws is not requested again
            // by a later hasNext.
            position += batch.size();
            try {
                // The subList view is copied before it reaches load, so the subclass and the
                // service get a list independent of ids; addAll keeps the service's order within
                // the batch.
                loaded.addAll(load(new ArrayList<>(batch)));
            } catch (AccessDeniedException ex) {
                // The message names the concrete iterator class, e.g. "Error loading Documents",
                // with the server exception as cause.
                throw new MTAccessException("Error loading " + getClass().getSimpleName(), ex);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
        // False only when every ID has been sent to load and the queue is drained.
        return !loaded.isEmpty();
    }

    @Override
    public T next() {
        // Because hasNext does the loading, next works without a preceding hasNext call; once the
        // IDs are exhausted it throws as the Iterator contract requires.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // poll takes from the head, so entities come out in ID order, batch after batch.
        return loaded.poll();
    }

    /**
     * Applies the factory to each value map in order and returns a new list with one entity per
     * map; an empty map list gives an empty list.
     */
    static <T> List<T> wrap(List<ValueMap> maps, Function<ValueMap, T> factory) {
        return maps.stream().map(factory).collect(Collectors.toList());
    }

    /**
     * With no IDs, getSize is 0 and hasNext is false at once, so neither load nor the null store
     * is ever reached.
     */
    public static class EmptyIterator<T> extends MTBatchIterator<T, Long> {
        public EmptyIterator() {
            super(null, List.of());
        }

        @Override
        List<T> load(List<Long> batch) {
            // Not reached given the empty ID list; it returns an empty list to satisfy the
            // abstract method.
            return List.of();
        }
    }

    /**
     * Attribute types, colour schemes, layer types and symbols each have a header and a full
     * iterator that share one service call and one implementation class; only the declared element
     * type differs.
     */
    public static class AttributeTypeHeaders extends MTBatchIterator<MTAttributeTypeHeader, Long> {
        public AttributeTypeHeaders(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTAttributeTypeHeader> load(List<Long> batch) {
            return wrap(service(DescriptionService.class).getDescriptionTypes(batch), vm -> new MTAttributeTypeImpl(getStore(), vm));
        }
    }

    public static class AttributeTypes extends MTBatchIterator<MTAttributeType, Long> {
        public AttributeTypes(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTAttributeType> load(List<Long> batch) {
            return wrap(service(DescriptionService.class).getDescriptionTypes(batch), vm -> new MTAttributeTypeImpl(getStore(), vm));
        }
    }

    public static class ColorSchemeHeaders extends MTBatchIterator<MTColorSchemeHeader, Long> {
        public ColorSchemeHeaders(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTColorSchemeHeader> load(List<Long> batch) {
            return wrap(service(ColorSchemeService.class).getColorSchemes(batch), vm -> new MTColorSchemeImpl(getStore(), vm));
        }
    }

    public static class ColorSchemes extends MTBatchIterator<MTColorScheme, Long> {
        public ColorSchemes(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTColorScheme> load(List<Long> batch) {
            return wrap(service(ColorSchemeService.class).getColorSchemes(batch), vm -> new MTColorSchemeImpl(getStore(), vm));
        }
    }

    /** A model whose map holds swimlane settings is a swimlane model. */
    public static class CompleteModels extends MTBatchIterator<MTCompleteModel, Long> {
        public CompleteModels(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTCompleteModel> load(List<Long> batch) {
            List<MTCompleteModel> result = new ArrayList<>();
            for (CompleteModelResult data : service(ModelService.class).getCompleteModels(batch)) {
                // Only the presence of the key is tested, its value is not read; each result
                // becomes one model object, in the order the service returns them.
                result.add(data.getModel().containsKey("swimlaneSettings")
                        ? new MTCompleteSwimlaneModelImpl(getStore(), data)
                        : new MTCompleteModelImpl(getStore(), data));
            }
            return result;
        }
    }

    public static class CompleteSymbols extends MTBatchIterator<MTCompleteSymbol, Long> {
        public CompleteSymbols(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTCompleteSymbol> load(List<Long> batch) {
            // The same mapping as wrap, one complete symbol per returned item, done with a stream
            // because the service results are passed whole to the constructor.
            return service(SymbolService.class).getCompleteSymbols(batch).stream()
                    .map(data -> new MTCompleteSymbolImpl(getStore(), data)).collect(Collectors.toList());
        }
    }

    public static class DocumentHeaders extends MTBatchIterator<MTDocumentHeader, Long> {
        public DocumentHeaders(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTDocumentHeader> load(List<Long> batch) {
            // Headers use a separate service call from Documents but are wrapped in the same
            // MTDocumentImpl class.
            return wrap(service(DocumentService.class).getDocumentHeaders(batch), vm -> new MTDocumentImpl(getStore(), vm));
        }
    }

    public static class Documents extends MTBatchIterator<MTDocument, Long> {
        public Documents(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTDocument> load(List<Long> batch) {
            return wrap(service(DocumentService.class).getDocuments(batch), vm -> new MTDocumentImpl(getStore(), vm));
        }
    }

    public static class DocumentTypeHeaders extends MTBatchIterator<MTDocumentTypeHeader, Long> {
        public DocumentTypeHeaders(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTDocumentTypeHeader> load(List<Long> batch) {
            return wrap(service(DocumentService.class).getDocumentTypeHeaders(batch), vm -> new MTDocumentTypeImpl(getStore(), vm));
        }
    }

    public static class DocumentTypes extends MTBatchIterator<MTDocumentType, Long> {
        public DocumentTypes(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTDocumentType> load(List<Long> batch) {
            return wrap(service(DocumentService.class).getDocumentTypes(batch), vm -> new MTDocumentTypeImpl(getStore(), vm));
        }
    }

    public static class EntityProperties extends MTBatchIterator<MTEntityProperty, Long> {
        public EntityProperties(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTEntityProperty> load(List<Long> batch) {
            return wrap(service(WorkspaceService.class).getEntityProperties(batch), vm -> new MTEntityPropertyImpl(getStore(), vm));
        }
    }

    public static class Images extends MTBatchIterator<MTImage, Long> {
        public Images(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTImage> load(List<Long> batch) {
            return wrap(service(ImageService.class).getImages(batch), vm -> new MTImageImpl(getStore(), vm));
        }
    }

    public static class LayerTypeHeaders extends MTBatchIterator<MTLayerTypeHeader, Long> {
        public LayerTypeHeaders(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTLayerTypeHeader> load(List<Long> batch) {
            return wrap(service(LayerTypeService.class).getLayerTypes(batch), vm -> new MTLayerTypeImpl(getStore(), vm));
        }
    }

    public static class LayerTypes extends MTBatchIterator<MTLayerType, Long> {
        public LayerTypes(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTLayerType> load(List<Long> batch) {
            return wrap(service(LayerTypeService.class).getLayerTypes(batch), vm -> new MTLayerTypeImpl(getStore(), vm));
        }
    }

    public static class Lists extends MTBatchIterator<MTList, Long> {
        public Lists(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTList> load(List<Long> batch) {
            return wrap(service(ListService.class).getLists(batch), vm -> new MTListImpl(getStore(), vm));
        }
    }

    /** Models come from the model store's factory, as its own finders do. */
    public static class ModelHeaders extends MTBatchIterator<MTModelHeader, Long> {
        public ModelHeaders(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTModelHeader> load(List<Long> batch) {
            // getModelStore must return an MTModelStoreImpl for this cast to reach createModel;
            // otherwise a ClassCastException is thrown, which hasNext does not catch.
            return wrap(service(ModelService.class).getModelHeaders(batch), ((MTModelStoreImpl) getStore().getModelStore())::createModel);
        }
    }

    public static class Models extends MTBatchIterator<MTModel, Long> {
        public Models(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTModel> load(List<Long> batch) {
            return wrap(service(ModelService.class).getModels(batch), ((MTModelStoreImpl) getStore().getModelStore())::createModel);
        }
    }

    public static class PluginData extends MTBatchIterator<MTPluginData, Long> {
        public PluginData(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTPluginData> load(List<Long> batch) {
            List<MTPluginData> result = new ArrayList<>();
            // Unlike the other iterators, this makes one server call per ID, so a full batch of
            // 100 costs 100 requests.
            for (Long id : batch) {
                ValueMap vm = service(PluginDataService.class).getPluginData(id);
                // A null map is taken as an unknown ID and skipped, which shortens this batch.
                if (vm != null) {
                    // The plugin UUID is read from the same map and passed to the constructor
                    // alongside it.
                    result.add(new MTPluginDataImpl(getStore(), vm.getString("pluginUUID"), vm));
                }
            }
            return result;
        }
    }

    public static class PublishProfiles extends MTBatchIterator<MutablePublishProfile, Long> {
        public PublishProfiles(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MutablePublishProfile> load(List<Long> batch) {
            return wrap(service(RepositoryService.class).getPublishProfiles(batch), vm -> new MTMutablePublishProfileImpl(getStore(), vm));
        }
    }

    public static class Subscribers extends MTBatchIterator<MTSubscriber, Long> {
        public Subscribers(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTSubscriber> load(List<Long> batch) {
            return wrap(service(NotificationService.class).getSubscribersByIds(batch), vm -> new MTSubscriberImpl(getStore(), vm));
        }
    }

    /** Symbols come from the symbol store, which keeps one object per symbol. */
    public static class SymbolHeaders extends MTBatchIterator<MTSymbolHeader, Long> {
        public SymbolHeaders(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTSymbolHeader> load(List<Long> batch) {
            // createSymbol on the symbol store builds each symbol from its map rather than a
            // direct constructor call.
            return wrap(service(SymbolService.class).getSymbols(batch), getStore().getSymbolStore()::createSymbol);
        }
    }

    public static class Symbols extends MTBatchIterator<MTSymbol, Long> {
        public Symbols(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTSymbol> load(List<Long> batch) {
            return wrap(service(SymbolService.class).getSymbols(batch), getStore().getSymbolStore()::createSymbol);
        }
    }

    public static class Timestamps extends MTBatchIterator<MTTimestamp, Long> {
        public Timestamps(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTTimestamp> load(List<Long> batch) {
            return wrap(service(TimestampService.class).getTimestamps(batch), vm -> new MTTimestampImpl(getStore(), vm));
        }
    }

    public static class Variables extends MTBatchIterator<MTVariable, Long> {
        public Variables(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTVariable> load(List<Long> batch) {
            return wrap(service(VariableService.class).getVariables(batch), vm -> new MTVariableImpl(getStore(), vm));
        }
    }

    /** A vertex needs the type of its model, read from the models' headers. */
    static List<MTVertexImpl> vertices(MTStoreImpl store, List<Long> batch) {
        List<ValueMap> maps = store.service(VertexService.class).getVertices(batch);
        Map<Long, String> modelTypes = new HashMap<>();
        // Model IDs go through a HashSet so each model header is requested once, e.g. vertices in
        // models 7, 7 and 9 ask for the headers of 7 and 9 only; the set is then copied into the
        // list the service call takes.
        List<Long> modelIDs = new ArrayList<>(maps.stream().map(vm -> vm.getLong("modelID")).collect(Collectors.toCollection(HashSet::new)));
        // A second service call per batch, filling a map from model ID to its model type string.
        store.service(ModelService.class).getModelHeaders(modelIDs).forEach(m -> modelTypes.put(m.getLong("id"), m.getString("modelType")));
        // Each vertex looks up its model's type string in that map and passes it through
        // store.getModelType before construction.
        return wrap(maps, vm -> new MTVertexImpl(store, vm, store.getModelType(modelTypes.get(vm.getLong("modelID")))));
    }

    public static class VertexHeaders extends MTBatchIterator<MTVertexHeader, Long> {
        public VertexHeaders(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTVertexHeader> load(List<Long> batch) {
            // The copy widens List<MTVertexImpl> to List<MTVertexHeader>, which Java's invariant
            // generic lists do not allow directly.
            return new ArrayList<>(vertices(getStore(), batch));
        }
    }

    public static class Vertices extends MTBatchIterator<MTVertex, Long> {
        public Vertices(MTStoreImpl store, List<Long> ids) {
            super(store, ids);
        }

        @Override
        List<MTVertex> load(List<Long> batch) {
            return new ArrayList<>(vertices(getStore(), batch));
        }
    }

    /**
     * Keyed by user name strings instead of Long IDs; batching and error handling are the same.
     */
    public static class UserHeaders extends MTBatchIterator<MTUserHeader, String> {
        public UserHeaders(MTStoreImpl store, List<String> usernames) {
            super(store, usernames);
        }

        @Override
        List<MTUserHeader> load(List<String> batch) {
            return wrap(service(UserService.class).getUserHeaders(batch), vm -> new MTUserImpl(getStore(), vm));
        }
    }

    public static class Users extends MTBatchIterator<MTUser, String> {
        public Users(MTStoreImpl store, List<String> usernames) {
            super(store, usernames);
        }

        @Override
        List<MTUser> load(List<String> batch) {
            // Full users come from getUsers, headers from getUserHeaders, but both are wrapped in
            // MTUserImpl.
            return wrap(service(UserService.class).getUsers(batch), vm -> new MTUserImpl(getStore(), vm));
        }
    }
}
