/*
 * Callbacks a mapping model sends out: one pair reports a single key–value link being added or
 * removed, the others report that the key space, the value space, their titles or the displayed
 * strings have changed.
 */
package se.pelrabex.mt.ui.mapping;

import java.util.EventListener;
import java.util.List;

/**
 * Listener for events from {@code UIMappingModel}s.
 * 
 * 
 */
public interface UIMappingListener<K, V> extends EventListener
{

	void mappingAdded(K key, V value);

	void mappingRemoved(K key, V value);

	void keySpaceChanged(List<K> keySpace);

	void valueSpaceChanged(List<V> valueSpace);

	void valueSpaceTitleChanged(String newTitle);

	void keySpaceTitleChanged(String newTitle);

	void stringRepresentationChanged();
}
