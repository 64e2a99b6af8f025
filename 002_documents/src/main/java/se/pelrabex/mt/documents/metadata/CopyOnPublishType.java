/*
 * Maps a document's copy-on-publish flag to and from a boolean metadata value. extract reads the
 * flag from the stored document, store writes it back, and a new value starts as false. The type
 * is not shown as a list column, and it can be edited only when the document's content source is
 * "FILE".
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * A metadatatype that extracts the copy on publish flag of
 * a document.
 */
public class CopyOnPublishType extends AbstractMetaDataType<MetaData.BooleanValue> implements MetaDataType.BooleanMetaDataType {

	private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

	public CopyOnPublishType(MTDocumentSource documentSource) {
		super(documentSource, MetaData.BooleanValue.class, langBundle.getString("CopyOnPublish.title"));
	}

	@Override
	public MetaData.BooleanValue extract(MTDocument source) {
		return new MetaData.BooleanValue(this, source.isCopyOnPublish());
	}

	@Override
	public void store(MTDocument source, MetaData.BooleanValue data) {
		Boolean d = data.getData();
		// A null boolean in the metadata is saved as false, because unboxing null into the
		// primitive setter would throw.
		source.setCopyOnPublish(d == null ? false : d);
	}

	@Override
	public String getID() {
		// This ID is the key that MTMetaData.type(id) and doc.getMetaData(id) use to find this
		// type and its value.
		return "mt.copyOnPublish";
	}

	@Override
	public MetaData.BooleanValue getDefaultValue(Document doc) {
		return new MetaData.BooleanValue(this, Boolean.FALSE);
	}

	public boolean isListColumn() {
		return false;
	}

	@Override
	public boolean isEditable(Document doc) {
		// Only file-backed documents can be edited; content sources such as "URL" or "MANAGED"
		// leave the flag read-only.
		return DocumentBridge.getContentSource(doc).equals("FILE");
	}

}
