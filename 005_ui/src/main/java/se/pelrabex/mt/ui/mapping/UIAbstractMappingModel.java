package se.pelrabex.mt.ui.mapping;

import java.util.Collection;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * An abstract general purpose mapping model. Handles listeners, and provides
 * utility methods for firing events.
 * 
 */
public abstract class UIAbstractMappingModel<K, V> implements UIMappingModel<K, V>
{

	/**
	 * Listeners are stored under UIMappingListener.class only. getListeners returns a new array on
	 * each call, so a listener may add or remove listeners while an event is being fired without
	 * disturbing that loop.
	 */
	protected final EventListenerList listeners = new EventListenerList();

	public UIAbstractMappingModel()
	{
	}

	public void reset(K key)
	{
		// By default a reset clears the key against every value in the value space. Subclasses may
		// override this to restore some other state.
		unmapAll(key);
	}

	/**
	 * Returns the list of mapping keys.
	 * 
	 * @return a {@code List} of keys.
	 */

	public abstract List<K> getKeySpace();

	/**
	 * Returns the list of mapping values.
	 * 
	 * @return a {@code List} of values.
	 */

	public abstract List<V> getValueSpace();

	/**
	 * Checks if {@code value} is mapped to {@code key}.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return true if mapped, else return false
	 */

	public boolean isMapped(K key, V value)
	{
		// Requires getMappings to return a non-null collection for every key, including keys that
		// have no mappings.
		return getMappings(key).contains(value);
	}

	/**
	 * Maps the value to the key.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */

	public abstract void map(K key, V value);

	/**
	 * Unmaps the value from the key.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */

	public abstract void unmap(K key, V value);

	/**
	 * Maps all values from the values space to the key.
	 * 
	 * @param key
	 *            the key
	 */

	public void mapAll(K key)
	{
		// Calls map once per value, in value-space order. Whatever events map fires are therefore
		// fired once for each value.
		for (V value : getValueSpace())
		{
			map(key, value);
		}
	}

	/**
	 * Unmaps all values from the values space from the key.
	 * 
	 * @param key
	 *            the key
	 */

	public void unmapAll(K key)
	{
		// Only values currently in the value space are unmapped. A mapping to a value outside that
		// space stays in place.
		for (V value : getValueSpace())
		{
			unmap(key, value);
		}

	}

	/**
	 * Returns the current mappings for a key.
	 * 
	 * @param key
	 *            the key where mappings should be found
	 * @return the currently mapped values
	 */
	public abstract Collection<V> getMappings(K key);

	/**
	 * Adds a {@code UIMappingListener}.
	 * 
	 * @param l
	 *            the listener to add.
	 */
	public void addMappingListener(UIMappingListener l)
	{
		listeners.add(UIMappingListener.class, l);
	}

	/**
	 * Removes a {@code UIMappingListener}.
	 * 
	 * @param l
	 *            the listener to remove.
	 */
	public void removeMappingListener(UIMappingListener l)
	{
		listeners.remove(UIMappingListener.class, l);
	}

	/**
	 * Fires a mappingAdded event to all listeners.
	 * 
	 * @param key
	 *            the key that got a new mapping
	 * @param value
	 *            the value that was mapped
	 */
	protected void fireMappingAdded(K key, V value)
	{
		// An exception thrown by one listener ends the loop, and the remaining listeners miss the
		// event. The same holds for every fire method below.
		for (UIMappingListener l : listeners.getListeners(UIMappingListener.class))
		{
			l.mappingAdded(key, value);
		}
	}

	/**
	 * Fires a mappingRemoved event to all listeners.
	 * 
	 * @param key
	 *            the key that lost a mapping
	 * @param value
	 *            the value that was unmapped
	 */
	protected void fireMappingRemoved(K key, V value)
	{
		for (UIMappingListener l : listeners.getListeners(UIMappingListener.class))
		{
			l.mappingRemoved(key, value);
		}
	}

	/**
	 * Fires a keySpaceChanged event to all listeners.
	 * 
	 * @param newKeySpace
	 *            the new key space
	 */
	protected void fireKeySpaceChanged(List<K> newKeySpace)
	{
		for (UIMappingListener l : listeners.getListeners(UIMappingListener.class))
		{
			l.keySpaceChanged(newKeySpace);
		}
	}

	/**
	 * Fires a keySpaceTitleChanged event to all listeners.
	 * 
	 * @param newTitle
	 *            the new title of the key space
	 */
	protected void fireKeySpaceTitleChanged(String newTitle)
	{
		for (UIMappingListener l : listeners.getListeners(UIMappingListener.class))
		{
			l.keySpaceTitleChanged(newTitle);
		}
	}

	protected void fireStringRepresentationChanged()
	{
		for (UIMappingListener l : listeners.getListeners(UIMappingListener.class))
		{
			l.stringRepresentationChanged();
		}
	}

	/**
	 * Fires a valueSpaceChanged event to all listeners.
	 * 
	 * @param newValueSpace
	 *            the new value space
	 */
	protected void fireValueSpaceChanged(List<V> newValueSpace)
	{
		for (UIMappingListener l : listeners.getListeners(UIMappingListener.class))
		{
			l.valueSpaceChanged(newValueSpace);
		}
	}

	/**
	 * Fires a valueSpaceTitleChanged event to all listeners.
	 * 
	 * @param newTitle
	 *            the new title of the value space
	 */
	protected void fireValueSpaceTitleChanged(String newTitle)
	{
		for (UIMappingListener l : listeners.getListeners(UIMappingListener.class))
		{
			l.valueSpaceTitleChanged(newTitle);
		}
	}

}
