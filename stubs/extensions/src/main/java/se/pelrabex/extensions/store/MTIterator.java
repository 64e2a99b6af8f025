// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface MTIterator<T> extends Iterator<T>, Iterable<T> {

    /** The number of elements in all, including those already returned. */
    int getSize();

    /** The iterator itself: it can be walked once. */
    @Override
    default Iterator<T> iterator() {
        return this;
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}
