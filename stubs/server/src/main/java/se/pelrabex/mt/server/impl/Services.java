// Stand-in for the repository server's service registry: which implementation serves each service interface.
package se.pelrabex.mt.server.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import se.pelrabex.mt.server.BulkService;
import se.pelrabex.mt.server.CategoryService;
import se.pelrabex.mt.server.ColorSchemeService;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.EdgeService;
import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.LanguageService;
import se.pelrabex.mt.server.LayerTypeService;
import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.StatusService;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.TimestampService;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.VariableService;
import se.pelrabex.mt.server.VertexService;
import se.pelrabex.mt.server.WorkspaceService;

/** A new service is its interface, a class extending Base, and one line here. */
public final class Services {

    private static final Map<Class<?>, Function<Session, Object>> FACTORIES = new HashMap<>();

    static {
        FACTORIES.put(StoreService.class, StoreServiceImpl::new);
        FACTORIES.put(UserService.class, UserServiceImpl::new);
        FACTORIES.put(RepositoryService.class, RepositoryServiceImpl::new);
        FACTORIES.put(SymbolService.class, SymbolServiceImpl::new);
        FACTORIES.put(VertexService.class, VertexServiceImpl::new);
        FACTORIES.put(DescriptionService.class, DescriptionServiceImpl::new);
        FACTORIES.put(DocumentService.class, DocumentServiceImpl::new);
        FACTORIES.put(QueryService.class, QueryServiceImpl::new);
        FACTORIES.put(RevisionService.class, RevisionServiceImpl::new);
        FACTORIES.put(HistoryService.class, HistoryServiceImpl::new);
        FACTORIES.put(PluginDataService.class, PluginDataServiceImpl::new);
        FACTORIES.put(NotificationService.class, NotificationServiceImpl::new);
        FACTORIES.put(BulkService.class, BulkServiceImpl::new);
        FACTORIES.put(CategoryService.class, CategoryServiceImpl::new);
        FACTORIES.put(StatusService.class, StatusServiceImpl::new);
        FACTORIES.put(ImageService.class, ImageServiceImpl::new);
        FACTORIES.put(TimestampService.class, TimestampServiceImpl::new);
        FACTORIES.put(LanguageService.class, LanguageServiceImpl::new);
        FACTORIES.put(ListService.class, ListServiceImpl::new);
        FACTORIES.put(VariableService.class, VariableServiceImpl::new);
        FACTORIES.put(LayerTypeService.class, LayerTypeServiceImpl::new);
        FACTORIES.put(ColorSchemeService.class, ColorSchemeServiceImpl::new);
        FACTORIES.put(WorkspaceService.class, WorkspaceServiceImpl::new);
        FACTORIES.put(ModelService.class, ModelServiceImpl::new);
        FACTORIES.put(EdgeService.class, EdgeServiceImpl::new);
    }

    private Services() {
    }

    public static boolean has(Class<?> type) {
        return FACTORIES.containsKey(type);
    }

    /** The service for the session's caller. */
    public static <T> T create(Class<T> type, Session session) {
        Function<Session, Object> factory = FACTORIES.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("No service " + type.getName());
        }
        return type.cast(factory.apply(session));
    }
}
