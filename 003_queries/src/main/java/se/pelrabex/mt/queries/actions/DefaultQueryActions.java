/*
 * Builds the menus of actions offered for selected query results: getActions returns a list of
 * groups that the UI separates visually, and getSidebarActions returns one flat list.
 * Collaborators arrive through the protected setters and the add/remove methods for modeling
 * rules. They are held in atomic references and a copy-on-write list, so a value set on one thread
 * is visible to menu building on another. Each action type's static getCompatible decides which of
 * its actions fit the support and values. This class only chooses which kinds to ask, based on
 * workspace editability, repository configuration flags and user privileges. The session and
 * builder factory must be set before any menu is built, since every helper reads through them.
 */
package se.pelrabex.mt.queries.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.repository.session.RepositorySession;

/**
 * The default query actions for model tools QueryActionProvider extension
 * point. The main list is partitioned into one or more sublists containing
 * actions, which are visually separated from other sublists.
 */
public class DefaultQueryActions implements MTQueryActionProvider
{
    /**
     * Read on every menu build through session.get(); if it was never set, the first getStore call
     * throws NullPointerException.
     */
    private final AtomicReference<RepositorySession> session = new AtomicReference<>();
    private final AtomicReference<MTExportService> exportService = new AtomicReference<>();
    /**
     * Source of the Context from which shell, widgets, providers, attributes, model extensions,
     * configuration and document sources are all fetched anew on each call.
     */
    private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();
    /**
     * May stay null; it is passed as-is to RelatedQueryAction.
     */
    private final AtomicReference<ProductTicket> productTicket = new AtomicReference<>();
    /**
     * Can change through add/remove while a menu build reads it; the copy-on-write list gives each
     * iteration a stable snapshot, and the list itself is handed to TypeAction.
     */
    private final List<ModelingRules> modelingRules = new CopyOnWriteArrayList<>();

    public DefaultQueryActions()
    {
    }

    protected void setSession(RepositorySession session)
    {
        this.session.set(session);
    }

    /**
     * The cast means any QueryBuilderFactory other than a QueryBuilderFactoryImpl fails here with
     * ClassCastException.
     */
    protected void setBuilderFactory(QueryBuilderFactory builderFactory)
    {
        this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
    }

    protected void setExportService(MTExportService exportService)
    {
        this.exportService.set(exportService);
    }

    protected void addModelingRules(ModelingRules rules)
    {
        modelingRules.add(rules);
    }

    /**
     * Removes one entry equal to the argument, so a rules object added twice is still present
     * after a single removal.
     */
    protected void removeModelingRules(ModelingRules rules)
    {
        modelingRules.remove(rules);
    }

    protected void setProductTicket(ProductTicket ticket)
    {
        productTicket.set(ticket);
    }

    @Override
    public List<List<QueryAction>> getActions(Support support, List<Object> values)
    {
        return createCompatibleActions(support, values);
    }

    @Override
    public List<QueryAction> getSidebarActions(Support support, List<Object> selectedValues)
    {
        return createCompatibleSidebarActions(support, selectedValues);
    }

    /**
     * For more than one symbol, the keys are revisions of the locked models the symbols take part
     * in, each mapped to one symbol found in that model. Otherwise each symbol is keyed by its own
     * revision. The Optional is always present, and an empty set gives an empty map.
     */
    public static Optional<Map<MTRevisionOperation, MTSymbol>> getRevisionOperationMap(
        final Set<MTSymbol> values)
    {
        // Example: symbols A and B both take part in locked model M and unlocked model N; M is put
        // twice, N is filtered out, and the result holds one entry, M's revision mapped to
        // whichever of A or B was visited last.
        if (values.size() > 1)
        {
            final Map<MTModelHeader, MTSymbol> lockedModelHeadersMap = new HashMap<>();
            for (final MTSymbol symbol : values)
            {
                final Set<MTModelHeader> lockedModelHeaders = symbol.findParticipatesInModels()
                    .keySet()
                    .stream()
                    .filter(MTDataObject::isRevisionLocked)
                    .collect(Collectors.toSet());
                // HashMap.put overwrites, so a model shared by several symbols keeps only the last
                // symbol visited, and symbols with no locked model leave no entry.
                lockedModelHeaders.forEach(lockedModelHeader ->
                    lockedModelHeadersMap.put(lockedModelHeader, symbol));
            }
            // Headers are expanded before createRevision; if two entries yield equal revision
            // keys, Collectors.toMap throws IllegalStateException.
            return Optional.of(lockedModelHeadersMap.entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> entry.getKey().expand().createRevision(),
                entry -> entry.getValue())));
        }

        // Zero or one symbol: the symbol's own revision is the key, whether it is locked or not.
        return Optional.of(values.stream().collect(Collectors.toMap(
            MTSymbol::createRevision,
            Function.identity())));
    }

    /**
     * Queried afresh on every call, so each check within one menu build sees the workspace state
     * at that moment; no current workspace counts as not editable.
     */
    private boolean isWorkspaceEditable()
    {
        final MTWorkspace ws = this.session.get().getStore().getCurrentWorkspace();
        return (ws != null) && !ws.isLocked();
    }

    /**
     * Requires both the configuration flag for editing locked revisions and the EDIT_APPROVED
     * privilege; the result is handed to the attribute value, type, merge and search-replace
     * actions.
     */
    private boolean canEditApproved()
    {
        return configuration().isEditLockedRevisionsEnabled()
            && session.get().getStore().getCurrentUser()
            .hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);
    }

    /**
     * Each block starts a fresh list, fills it from the getCompatible calls the current state
     * allows, and adds it only if it is non-empty, so no empty section reaches the menu. The order
     * of the blocks is the order of the sections.
     */
    private List<List<QueryAction>> createCompatibleActions(final Support support,
        final List<Object> values)
    {
        final List<List<QueryAction>> groups = new ArrayList<>();
        List<QueryAction> group;

        group = new ArrayList<>();
        // Creation needs an editable workspace, but properties are asked for regardless, so a
        // locked workspace can still get a first section.
        if (isWorkspaceEditable())
        {
            group.addAll(CreateAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values, providers(), configuration(),
                documentSources()));
        }
        group.addAll(PropertiesAction.getCompatible(session.get().getStore(),
            shell(), widgets(), support, values));
        if (!group.isEmpty())
        {
            groups.add(group);
        }

        // Navigation section: revisions, related entities and related queries are asked for
        // whether or not the workspace is editable.
        group = new ArrayList<>();
        group.addAll(RevisionsAction.getCompatible(session.get().getStore(),
            shell(), widgets(), support, values));
        group.addAll(RelatedEntitiesAction.getCompatible(session.get().getStore(),
            shell(), widgets(), support, values));
        group.addAll(RelatedQueryAction.getCompatible(session.get().getStore(),
            shell(), widgets(), support, values, configuration(), productTicket.get()));
        if (!group.isEmpty())
        {
            groups.add(group);
        }

        // Editing section: attribute values and types, workflow, attribute connections and
        // translation status, each under its own conditions.
        group = new ArrayList<>();

        if (this.isWorkspaceEditable())
        {
            group.addAll(AttributeValuesAction.getCompatible(session.get().getStore(),
                shell(), support, attributes(), values, this.canEditApproved()));
            group.addAll(TypeAction.getCompatible(session.get().getStore(),
                shell(), support, modelExtensions(), modelingRules, values, this.canEditApproved()));
        }
        // Read before the check; workflow actions additionally need an editable workspace and
        // revisions enabled in the configuration.
        boolean hasWorkflowPrivilege = this.session.get().getStore().getCurrentUser()
            .hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW);

        if (this.isWorkspaceEditable() && configuration().isRevisionsEnabled()
            && hasWorkflowPrivilege)
        {
            group.addAll(WorkflowRoleAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values));
            group.addAll(SubscriberAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values));
            group.addAll(SubscriberGroupAction.getCompatible(session.get().getStore(),
                shell(), support, values));
            group.addAll(SubscribeToAction.getCompatible(session.get().getStore(),
                shell(), support, values));
        }

        if (this.isWorkspaceEditable())
        {
            // getConnectableTypesForAttributes builds a new list on each of these two calls.
            group.addAll(ConnectAttributeAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, getConnectableTypesForAttributes(), values));
            group.addAll(AttributeOrderAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, getConnectableTypesForAttributes(), values));
        }

        // Translation status also needs languages enabled in the configuration.
        if (this.isWorkspaceEditable() && configuration().isLanguagesEnabled())
        {
            group.addAll(TranslationStatusAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values));
        }

        if (!group.isEmpty())
        {
            groups.add(group);
        }

        // Document actions: only document results offer them. Opening a link changes nothing.
        group = new ArrayList<>();
        // The only document action asked for when the workspace is locked.
        group.addAll(OpenLinkAction.getCompatible(session.get().getStore(), shell(), widgets(), support, values));
        if (this.isWorkspaceEditable())
        {
            group.addAll(DocumentTypeAction.getCompatible(session.get().getStore(), shell(), widgets(), support, values));
            group.addAll(DocumentIconAction.getCompatible(session.get().getStore(), shell(), widgets(), support, values));
            group.addAll(DocumentRootAction.getCompatible(session.get().getStore(), shell(), widgets(), support, values));
            group.addAll(MatchDocumentRootAction.getCompatible(session.get().getStore(), shell(), widgets(), support, values));
            group.addAll(CopyOnPublishAction.getCompatible(session.get().getStore(), shell(), widgets(), support, values));
            group.addAll(ShowInPanelAction.getCompatible(session.get().getStore(), shell(), widgets(), support, values));
            group.addAll(CheckLinksAction.getCompatible(session.get().getStore(), shell(), widgets(), support, values));
            group.addAll(DocumentFindDuplicatesAction.getCompatible(session.get().getStore(), shell(), widgets(), support, values));
        }
        if (!group.isEmpty())
        {
            groups.add(group);
        }

        // Unlike the other blocks, the new list is created only inside the check; in a locked
        // workspace nothing is built and nothing is added.
        if (this.isWorkspaceEditable())
        {
            group = new ArrayList<>();
            group.addAll(MergeAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values, this.canEditApproved()));
            group.addAll(SearchReplaceAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values, this.canEditApproved()));
            if (!group.isEmpty())
            {
                groups.add(group);
            }
        }
        group = new ArrayList<>();
        if (this.isWorkspaceEditable())
        {
            group.addAll(LockPrefixAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values));
        }

        if (!group.isEmpty())
        {
            groups.add(group);
        }

        group = new ArrayList<>();
        // Group actions additionally need permissions enabled on the current repository.
        if (this.isWorkspaceEditable() && session.get().getStore().getCurrentRepository().isEnablePermissions())
        {
            group.addAll(GroupAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values));
        }

        if (!group.isEmpty())
        {
            groups.add(group);
        }

        group = new ArrayList<>();
        if (this.isWorkspaceEditable())
        {
            group.addAll(RemoveAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values, providers(), documentSources()));
            group.addAll(RestoreAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values));
            group.addAll(ImportAction.getCompatible(session.get().getStore(),
                shell(), support, values));
        }
        // Export is asked for in any workspace, so a read-only user can still get a last section;
        // exportService is passed on as-is, even when it was never set.
        group.addAll(ExportAction.getCompatible(session.get().getStore(),
                    shell(), support, exportService.get(), values));

        if (!group.isEmpty())
        {
            groups.add(group);
        }

        return groups;
    }

    /**
     * Builds the sidebar as one flat list. trashCan and workflow are true only when the support
     * reports a query ID equal to the respective fixed identifier; a missing ID makes both false.
     */
    private List<QueryAction> createCompatibleSidebarActions(final Support support,
        final List<Object> values)
    {
        List<QueryAction> result = new ArrayList<>();
        boolean trashCan = (boolean) support.getQueryID().map(id -> id.equals("bc943311-9b09-4587-8b74-4bd405604b91")).orElse(false);
        boolean workflow = (boolean) support.getQueryID().map(id -> id.equals("0bed2852-a2cf-4523-9c83-6c7a80b85956")).orElse(false);

        // Creation is hidden in locked workspaces and in both special queries.
        if (this.isWorkspaceEditable() && !workflow && !trashCan)
        {
            result.addAll(CreateAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values, providers(), configuration(),
                documentSources()));
        }

        result.addAll(RelatedQueryAction.getSidebarCompatible(session.get().getStore(),
            shell(), widgets(), support, values, configuration()));

        if (this.isWorkspaceEditable())
        {
            // Merging is hidden only in the trashCan query.
            if (!trashCan)
            {
                result.addAll(MergeAction.getCompatible(session.get().getStore(),
                    shell(), widgets(), support, values, this.canEditApproved()));
            }

            result.addAll(ConnectAttributeAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, getConnectableTypesForAttributes(), values));
            result.addAll(AttributeOrderAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, getConnectableTypesForAttributes(), values));

            // Workflow role and subscriber actions appear only in the workflow query and only when
            // the workspace is editable, without the privilege and revisions checks that
            // getActions applies.
            if (workflow)
            {
                result.addAll(WorkflowRoleAction.getCompatible(session.get().getStore(),
                    shell(), widgets(), support, values));

                result.addAll(SubscriberAction.getCompatible(session.get().getStore(),
                    shell(), widgets(), support, values));
            }
        }

        // In the workflow query neither properties nor removal are offered.
        if (!workflow)
        {
            result.addAll(PropertiesAction.getCompatible(session.get().getStore(),
                shell(), widgets(), support, values));

            if (this.isWorkspaceEditable())
            {
                result.addAll(RemoveAction.getSidebarCompatible(session.get().getStore(),
                    shell(), widgets(), support, values, providers(), documentSources()));
            }
        }

        return result;
    }

    /**
     * Example: symbol types "beta" and "Alpha" plus model types M1 and M2 give [M1 or M2, Alpha,
     * beta]. Symbol types are sorted ignoring case, then exactly one model type is inserted at
     * index 0. With no model types, only the sorted symbol types remain.
     */
    private List<Type> getConnectableTypesForAttributes()
    {
        List<Type> types = modelExtensions().stream()
            .flatMap(ext -> ext.getSymbolTypes().stream())
            .sorted((a,b) -> a.getName().compareToIgnoreCase(b.getName()))
            .collect(Collectors.toList());

        modelExtensions().stream()
            .flatMap(ext -> ext.getModelTypes().stream())
            .findAny() // add unspecific model type once
            .ifPresent(modelType -> types.add(0,modelType));

        return types;
    }

    /**
     * Every helper below goes through here, so each call reads the factory's current context; an
     * unset factory throws NullPointerException.
     */
    private Context context()
    {
        return builderFactory.get().getContext();
    }

    private Shell shell()
    {
        return context().getShell();
    }

    private WidgetFactory widgets()
    {
        return context().getWidgetFactory();
    }

    private ProviderHelper providers()
    {
        return context().getProviderHelper();
    }

    private AttributeHelper attributes()
    {
        return context().getAttributeHelper();
    }

    private List<ModelExtension> modelExtensions()
    {
        return context().getTypeHelper().getExtensions();
    }

    private RepositoryConfiguration configuration()
    {
        return context().getConfiguration();
    }

    private Collection<DocumentSource> documentSources()
    {
        return context().getDocumentSources();
    }
}
