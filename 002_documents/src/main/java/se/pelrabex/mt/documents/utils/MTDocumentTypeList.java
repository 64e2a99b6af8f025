package se.pelrabex.mt.documents.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import se.pelrabex.extensions.store.MTDocumentType;

/**
 * The document types of the repository, changed by init and by the store's listener thread while
 * filters read copies of it.
 */
public class MTDocumentTypeList {

    private final List<MTDocumentType> types = new ArrayList<>();

    public synchronized void clear() {
        types.clear();
    }

    public synchronized void add(MTDocumentType type) {
        types.add(type);
    }

    public synchronized void add(int index, MTDocumentType type) {
        types.add(index, type);
    }

    public synchronized void remove(MTDocumentType type) {
        types.remove(type);
    }

    /** Sorts by title, ignoring case. */
    public synchronized void sort() {
        types.sort(Comparator.comparing(MTDocumentType::getTitle, String.CASE_INSENSITIVE_ORDER));
    }

    public synchronized List<MTDocumentType> toList() {
        return new ArrayList<>(types);
    }
}
