/*
 * Options metadata holding the UUIDs of the document's types. extract maps the document's type
 * headers to their UUIDs, and store brings the document's types in line with the chosen UUIDs.
 * Types that are not chosen are removed, and the current repository is searched only when some
 * chosen UUID is not yet on the document. The default value is an empty list.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * The document's types, as the UUIDs of the chosen document types of the repository.
 */
public class DocumentTypeType extends AbstractMetaDataType<MetaData.OptionsValue>
        implements MetaDataType.OptionsMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public DocumentTypeType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.OptionsValue.class, langBundle.getString("DocumentType.title"));
    }

    @Override
    public String getID() {
        return "mt.documentType";
    }

    @Override
    public MetaData.OptionsValue extract(MTDocument source) {
        return new MetaData.OptionsValue(this, uuids(source.getDocumentTypes()));
    }

    /**
     * Types no longer chosen are removed; chosen UUIDs that name no type of the repository are
     * ignored.
     */
    @Override
    public void store(MTDocument source, MetaData.OptionsValue data) {
        Collection<String> chosen = data.getData();
        List<MTDocumentTypeHeader> current = source.getDocumentTypes();
        // Removes each of the document's types whose UUID is not among the chosen ones.
        current.stream().filter(t -> !chosen.contains(t.getUUID())).forEach(source::removeDocumentType);
        // current holds the list read before the removals. Example: current {A, B} and chosen {B,
        // C}: A is removed, and because C is missing, every repository type with a chosen UUID, B
        // and C, is passed to addDocumentType. When nothing new is chosen, the repository lookup
        // is skipped.
        if (!uuids(current).containsAll(chosen)) {
            getStore().getCurrentRepository().findDocumentTypes().stream()
                    .filter(t -> chosen.contains(t.getUUID()))
                    .forEach(source::addDocumentType);
        }
    }

    @Override
    public MetaData.OptionsValue getDefaultValue(Document doc) {
        return new MetaData.OptionsValue(this, List.of());
    }

    /**
     * Maps the type headers to their UUIDs, keeping their order.
     */
    private static List<String> uuids(List<? extends MTDocumentTypeHeader> types) {
        return types.stream().map(MTDocumentTypeHeader::getUUID).collect(Collectors.toList());
    }
}
