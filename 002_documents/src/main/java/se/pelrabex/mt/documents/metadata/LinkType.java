/*
 * Holds a document's content location as URL metadata and builds the editor's input descriptor for
 * it. init loads the repository's "mtDocumentRoot" variables into a list sorted by title, and the
 * docRoot callbacks keep that list current. getInputDescriptor turns each root into a "${key}"
 * prefix, warns when other documents have the same content, and chooses a file-type icon for the
 * connected icon type. extract gives no value for managed documents, and store writes the content
 * back together with a URL or FILE content source.
 */
package se.pelrabex.mt.documents.metadata;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * A metadatatype that handles contents and link creation. Managed documents
 * have no link; any other content is stored as a URL or file link.
 */
public class LinkType extends AbstractMetaDataType<MetaData.UrlValue> implements MetaDataType.UrlMetaDataType {

	public static final String ID = "mt.link";

	private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

	/**
	 * Written by init, either directly or through invokeLater, and by the docRoot callbacks. It is
	 * read only when a descriptor is built, so the prefixes offered are whatever roots are loaded
	 * at that moment.
	 */
	private final List<MTVariable> documentRoots = new ArrayList<>();

	/**
	 * A single daemon thread runs the root lookups one at a time, and a pending lookup does not
	 * keep the JVM alive.
	 */
	private final ExecutorService exec = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread t = new Thread(task);
		t.setDaemon(true);
		return t;
	});

	private final IconType connected;

	public LinkType(MTDocumentSource documentSource, IconType connected) {
		super(documentSource, MetaData.UrlValue.class, langBundle.getString("Link.title"));
		this.connected = connected;
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public void init() {
		// The list is cleared first so that calling init again does not duplicate roots. When init
		// is called on the event dispatch thread, the list stays empty until the background task's
		// invokeLater runs.
		documentRoots.clear();
		// Roots are added sorted by title. Off the event dispatch thread they are loaded before
		// init returns; on it they are loaded in the background and added later on the event
		// dispatch thread.
		boolean onEdt = SwingUtilities.isEventDispatchThread();
		// onEdt is captured before the task is submitted. Inside the task, which runs on the
		// executor thread, isEventDispatchThread would return false, so the captured value decides
		// whether to hand the result back to the event dispatch thread.
		Runnable r = () -> {
			List<MTVariable> roots = getStore().getCurrentRepository()
					.findVariables("mtDocumentRoot")
					.stream()
					.sorted(Comparator.comparing(MTVariable::getTitle))
					.collect(Collectors.toList());
			if (onEdt) {
				SwingUtilities.invokeLater(() -> documentRoots.addAll(roots));
			} else {
				documentRoots.addAll(roots);
			}
		};
		// Keep the store lookup off the event dispatch thread
		if (SwingUtilities.isEventDispatchThread()) {
			exec.submit(r);
		} else {
			r.run();
		}
	}

	public MetaDataType.ColumnType getColumnType() {
		return MetaDataType.ColumnType.LINK;
	}

	public Optional<InputDescriptor.UrlDescriptor> getInputDescriptor() {
		return Optional.of(InputDescriptor.url(this)
				.setSupportedSchemas(Arrays.asList("http", "file", "mailto", "https"))
				.validator((md, doc) -> {
					String url = ((MetaData.UrlValue) md).getData();
					// Check duplicates
					List<MTDocumentHeader> others = findURLDuplicates(url, doc);
					if (others.isEmpty()) {
						return ValidationResult.success();
					} else {
						return ValidationResult.warning(others.stream()
								.limit(5)
								.map(doc2 -> doc2.getTitle())
								.collect(Collectors.joining("<br>", "<html>" + langBundle.getString("Link.duplicateWarning")+" <br>", "</html>")));
					}
				})
				.setSupportedSchemas(Arrays.asList("http", "file", "mailto", "https"))
				.setPrefixes(documentRoots.stream()
						.map(root -> new InputDescriptor.UrlPrefix("${"+root.getKey()+"}", root.getValue(), root.getTitle()))
						.collect(Collectors.toList()))
				.connectTo(connected, (linkData, iconData) -> {
					String url = linkData.getData();
					if (url.endsWith(".docx") || url.endsWith(".doc")) {
						try {
							// java.net.URL accepts the "icon:" scheme only if a handler for it is
							// registered. Without one, the constructor throws
							// MalformedURLException, the exception is logged, and the current icon
							// is kept.
							return new MetaData.ImageValue((MetaDataType.ImageMetaDataType) iconData.getType(), new URL("icon:16/docx.png"));
						} catch (MalformedURLException ex) {
							Logger.getLogger(getClass().getName()).log(Level.INFO, "", ex);
							return iconData;
						}
					}
					if (url.endsWith(".pdf")) {
						try {
							return new MetaData.ImageValue((MetaDataType.ImageMetaDataType) iconData.getType(), new URL("icon:16/pdf.png"));
						} catch (MalformedURLException ex) {
							Logger.getLogger(getClass().getName()).log(Level.INFO, "", ex);
							return iconData;
						}
					}
					if (url.endsWith(".xlsx") || url.endsWith(".xls")) {
						try {
							return new MetaData.ImageValue((MetaDataType.ImageMetaDataType) iconData.getType(), new URL("icon:16/xlsx.png"));
						} catch (MalformedURLException ex) {
							Logger.getLogger(getClass().getName()).log(Level.INFO, "", ex);
							return iconData;
						}
					}
					if (url.endsWith(".pptx") || url.endsWith(".ppt")) {
						try {
							return new MetaData.ImageValue((MetaDataType.ImageMetaDataType) iconData.getType(), new URL("icon:16/pptx.png"));
						} catch (MalformedURLException ex) {
							Logger.getLogger(getClass().getName()).log(Level.INFO, "", ex);
							return iconData;
						}
					}
					return iconData;
				}).build());
	}

	@Override
	public MetaData.UrlValue extract(MTDocument source) {
		if (source.getContentSource().equals("MANAGED")) {
			// Returning null means managed documents get no link value, because
			// MTMetaData.createFromSource drops null extracts.
			return null;
		}
		return new MetaData.UrlValue(this, source.getContent());
	}

	@Override
	public void store(MTDocument source, MetaData.UrlValue data) {
		// If the value has both a prefix and a relative path, the saved text is the prefix key
		// followed by the relative path, so it stays relative to the root. Otherwise the full URL
		// text is saved.
		String toSave = data.getPrefix()
				.flatMap(pref -> data.getRelativePath().map(rel -> pref.getKey()+rel))
				.orElse(data.getData());
		
		// The content source is worked out from the full URL, not from the saved prefixed text.
		source.setContentSource(getDocumentSourceSchema(data));
		source.setContent(toSave);
	}

	private String getDocumentSourceSchema(MetaData.UrlValue data) {
		String schema = "URL";
		if (data.getData().toLowerCase().startsWith("file:")) {
			schema = "FILE";
		}
		return schema;
	}

	public void docRootAdded(MTVariable docRoot) {
		// A root added here is appended at the end, so the list is no longer strictly sorted by
		// title.
		documentRoots.add(docRoot);
	}

	public void docRootRemoved(MTVariable docRoot) {
		documentRoots.remove(docRoot);
	}

	public void docRootUpdated(MTVariable docRoot) {
		// The updated root is removed and put back at the same index, which replaces the old entry
		// in place and keeps the order. Finding the old entry relies on MTVariable.equals. If no
		// entry is found, the root is appended.
		int index = documentRoots.indexOf(docRoot);
		documentRoots.remove(docRoot);
		if (index != -1) {
			documentRoots.add(index, docRoot);
		} else {
			documentRoots.add(docRoot);
		}
	}

	@Override
	public MetaData.UrlValue getDefaultValue(Document doc) {
		return new MetaData.UrlValue(this, "");
	}

	private List<MTDocumentHeader> findURLDuplicates(String content, Document document) {
		// The document must carry "mt.uuid" metadata, because Optional.get throws when no value is
		// present. The store limits its search to 5 results before this document is filtered out,
		// so fewer than 5 other documents may be returned.
		Object uuid = document.getMetaData("mt.uuid").get().getData();
		MTStore store = getStore();
		return store.getDocumentStore().findDocumentsWithContent(store.getCurrentRepository(),
				store.getCurrentLanguage(), content, 5)
				.stream()
				.filter(doc -> !doc.getUUID().equals(uuid))
				.collect(Collectors.toList());
	}
}
