package se.pelrabex.mt.documents.metadata;

import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.documents.MTDocumentSource;

/**
 * Base of the document source's metadata types: each reads its value from a repository document
 * (extract) and writes it back (store). Types that load choices do so in init and drop them in
 * dispose.
 *
 * @param <T> the metadata values of this type
 */
public abstract class AbstractMetaDataType<T extends MetaData<?>> implements MetaDataType<T> {

    private final MTDocumentSource documentSource;
    private final Class<T> dataType;
    private final String title;

    protected AbstractMetaDataType(MTDocumentSource documentSource, Class<T> dataType, String title) {
        this.documentSource = documentSource;
        this.dataType = dataType;
        this.title = title;
    }

    @Override
    public MTDocumentSource getDocumentSource() {
        return documentSource;
    }

    @Override
    public Class<T> getDataType() {
        return dataType;
    }

    public String getTitle() {
        return title;
    }

    protected MTStore getStore() {
        return documentSource.getStore();
    }

    public void init() {
    }

    public void dispose() {
    }

    /** The document's value of this type, or null when the document has none. */
    public abstract T extract(MTDocument source);

    public abstract void store(MTDocument source, T data);
}
