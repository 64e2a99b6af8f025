/*
 * Builds the set of document metadata types and filters for one document source and routes
 * documents through them. Types are kept in a LinkedHashMap keyed by class, so every scan follows
 * registration order. Some types and filters are added only when the configuration, the user's
 * privileges, the number of languages or a remote store call for them. createFromSource turns a
 * stored document into metadata values, and updateSource writes a document's values back into its
 * stored source. dispose has an effect only after init has run.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.documents.filters.AbstractFilterType;
import se.pelrabex.mt.documents.filters.ChangedSinceFilter;
import se.pelrabex.mt.documents.filters.DocumentRootFilter;
import se.pelrabex.mt.documents.filters.DocumentTypeFilter;
import se.pelrabex.mt.documents.filters.GroupFilter;
import se.pelrabex.mt.documents.filters.TranslationFilter;
import se.pelrabex.mt.documents.filters.UserFilter;

/**
 * A list of all Metadata classes that exist by default in ManageTechnology.
 */
public class MTMetaData {

	enum PermissionHolder {
		OWNER, GROUP, ALL;
	}

	/**
	 * Each class maps to a list because one class can register more than one instance, as UserType
	 * does.
	 */
	private final Map<Class, List<AbstractMetaDataType<? extends MetaData<?>>>> types = new LinkedHashMap<>();

	private final Collection<AbstractFilterType> filters = new ArrayList<>();

	private boolean inited = false;

	public MTMetaData(MTDocumentSource source) {
		super();
		types.put(SourceType.class, Arrays.asList(new SourceType(source)));
		// The same IconType instance is passed to LinkType, so the link's file ending can drive
		// this icon.
		IconType connected = new IconType(source);
		types.put(IconType.class, Arrays.asList(connected));
		types.put(TitleType.class, Arrays.asList(new TitleType(source)));
		types.put(LinkType.class, Arrays.asList(new LinkType(source, connected)));
		if (source.getConfiguration().isDocumentResponsibleEnabled()) {
			types.put(ResponsibleType.class, Arrays.asList(new ResponsibleType(source)));
		}
		types.put(IDType.class, Arrays.asList(new IDType(source)));
		types.put(PrefixType.class, Arrays.asList(new PrefixType(source)));
		// PrefixLockType is registered only for users with the LOCK_PREFIX privilege, so for other
		// users it is missing from lookups and groups.
		if (source.getStore().getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.LOCK_PREFIX)) {
			types.put(PrefixLockType.class, Arrays.asList(new PrefixLockType(source)));
		}
		types.put(ShowInPanelType.class, Arrays.asList(new ShowInPanelType(source)));
		types.put(CopyOnPublishType.class, Arrays.asList(new CopyOnPublishType(source)));
		// TranslatedType and TranslationFilter exist only when the store has more than one current
		// language.
		if (source.getStore().getCurrentLanguages().size() > 1) {
			types.put(TranslatedType.class, Arrays.asList(new TranslatedType(source)));
		}
		types.put(DocumentTypeType.class, Arrays.asList(new DocumentTypeType(source)));
		// Two UserType instances are registered under one key, told apart by their boolean
		// argument.
		types.put(UserType.class, Arrays.asList(new UserType(source, true), new UserType(source, false)));
		types.put(CreatedType.class, Arrays.asList(new CreatedType(source)));
		types.put(LastModifiedType.class, Arrays.asList(new LastModifiedType(source)));
		types.put(GroupType.class, Arrays.asList(new GroupType(source)));
		types.put(EditableType.class, Arrays.asList(new EditableType(source)));
		
		// Filters		
		filters.add(new DocumentTypeFilter(source));
		filters.add(new DocumentRootFilter(source));
		filters.add(new ChangedSinceFilter(source));
		if (source.getStore().getCurrentLanguages().size() > 1) {
			filters.add(new TranslationFilter(source));
		}
		filters.add(new UserFilter.Creator(source));
		filters.add(new UserFilter.Owner(source));
		filters.add(new UserFilter.LastModifiedBy(source));
		// GroupFilter is added only when the store is remote.
		if (source.getStore().isRemote()) {
			filters.add(new GroupFilter(source));
		}
	}

	public void init() {
		types.values()
				.stream()
				.flatMap(List::stream)
				.forEach(AbstractMetaDataType::init);
		
		filters.forEach(AbstractFilterType::init);
		inited = true;
	}

	public void dispose() {
		// If init never ran, dispose does nothing, so types and filters are never disposed without
		// having been initialised.
		if (inited) {
			types.values()
					.stream()
					.flatMap(List::stream)
					.forEach(AbstractMetaDataType::dispose);
			
			filters.forEach(AbstractFilterType::dispose);
		}
	}

	/**
	 * The boolean argument is ignored. This returns the same flattened list as types(), but with
	 * raw types for updateSource.
	 */
	private List<AbstractMetaDataType> types(boolean overload) {
		return new ArrayList(types.values()
				.stream()
				.flatMap(List::stream)
				.collect(Collectors.toList()));
	}

	@SuppressWarnings("rawtypes")
	public List<MetaDataType<? extends MetaData<?>>> types() {
		return new ArrayList(types.values()
				.stream()
				.flatMap(List::stream)
				.collect(Collectors.toList()));
	}

	/**
	 * Each group picks types by class. Types that were not registered are simply missing from the
	 * result. SourceType, IconType and TitleType belong to no group, and an unknown group name
	 * throws IllegalArgumentException.
	 */
	public List<AbstractMetaDataType<? extends MetaData<?>>> types(String group) {
		switch (group) {

			case "general":
				return types.values()
						.stream()
						.flatMap(List::stream)
						.filter(type -> type instanceof LinkType
						|| type instanceof ResponsibleType
						|| type instanceof IDType
						|| type instanceof PrefixType
						|| type instanceof PrefixLockType
						|| type instanceof CopyOnPublishType
						|| type instanceof ShowInPanelType
						|| type instanceof TranslatedType)
						.collect(Collectors.toList());

			case "types":
				return types.values()
						.stream()
						.flatMap(List::stream)
						.filter(type -> type instanceof DocumentTypeType)
						.collect(Collectors.toList());

			case "permissions":
				return types.values()
						.stream()
						.flatMap(List::stream)
						.filter(type -> type instanceof CreatedType
						|| type instanceof LastModifiedType
						|| type instanceof UserType
						|| type instanceof GroupType)
						.collect(Collectors.toList());

			case "managed":
				return types.values()
						.stream()
						.flatMap(List::stream)
						.filter(type -> type instanceof EditableType)
						.collect(Collectors.toList());
			default:
				throw new IllegalArgumentException("The group {" + group + "} is not recognized.");
		}

	}

	@SuppressWarnings("rawtypes")
	public MetaDataType type(String id) {
		// Returns null when no type has the given ID. If two types share an ID, findAny does not
		// fix which one is returned.
		return (MetaDataType) types.values()
				.stream()
				.flatMap(List::stream)
				.filter(type -> type.getID().equals(id))
				.findAny()
				.orElse(null);
	}

	public List<DocumentFilterType> filters() {
		// A copy is returned, so callers cannot change the registered filters.
		return new ArrayList<>(filters);
	}

	@SuppressWarnings("rawtypes")
	public Collection<MetaData> createFromSource(MTDocument source) {
		// Values follow registration order. Types excluded by managedOrLink and extracts that
		// return null add nothing.
		return types.values()
				.stream()
				.flatMap(List::stream)
				.filter(managedOrLink(source))
				.map(type -> type.extract(source))
				.filter(data -> data != null)
				.collect(Collectors.toList());
	}

	public MTDocument getSource(Document doc) {
		return ((MetaData<MTDocument>) doc.getMetaData(type("mt.source")).get()).getData();
	}

	public MTDocument updateSource(Document doc) {
		MTDocument source = getSource(doc);
		// Only types whose ID the document carries are stored, and they are written in
		// registration order. The returned source is the same object taken from the "mt.source"
		// value, now changed.
		types(false).forEach((t) -> doc.getMetaData(t.getID()).ifPresent(d -> t.store(source, d)));
		return source;
	}

	// Managed documents have no link, linked documents have no editable flag
	private Predicate<MetaDataType> managedOrLink(MTDocument source) {
		return (type) -> {
			// For example, a "FILE" or "URL" document keeps its link but gets no editable flag,
			// while a "MANAGED" document keeps the editable flag but gets no link.
			if (source.getContentSource().equals("MANAGED")) {
				if (type instanceof LinkType) {
					return false;
				}
			} else {
				if (type instanceof EditableType) {
					return false;
				}
			}

			return true;
		};
	}

}
