package se.pelrabex.mt.ui.mapping;

import java.util.Collection;
import java.util.List;

/**
 * An interface for representing a mapping between two sets of elements. The
 * sets are referred to as the key space and the values space. The relationship
 * is many-to-many.
 * 
 */
public interface UIMappingModel<K, V>
{
	/**
	 * Resets all mappings for {@code key}.
	 * 
	 * @param key
	 *            the key to reset
	 */
	void reset(K key);

	/**
	 * Converts a mapping key into a {@code String} representation.
	 * 
	 * @param item
	 *            the key to convert.
	 * @return the string representation of this key.
	 */
	String keyToString(K item);

	/**
	 * Converts a mapping value into a {@code String} representation.
	 * 
	 * @param item
	 *            the value to convert.
	 * @return the string representation of this value.
	 */
	String valueToString(V item);

	/**
	 * Returns the title of the key space.
	 * 
	 * @return the title of the key space.
	 */
	String getKeySpaceTitle();

	/**
	 * Returns the title of the value space.
	 * 
	 * @return the title of the value space.
	 */
	String getValueSpaceTitle();

	/**
	 * Returns the list of mapping keys.
	 * 
	 * @return a {@code List} of keys.
	 */
	List<K> getKeySpace();

	/**
	 * Returns the list of mapping values.
	 * 
	 * @return a {@code List} of values.
	 */
	List<V> getValueSpace();

	/**
	 * Checks if {@code value} is mapped to {@code key}.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return true if mapped, else return false
	 */
	boolean isMapped(K key, V value);

	/**
	 * Maps {@code value} to {@code key}.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void map(K key, V value);

	/**
	 * Unmaps {@code value} from {@code key}.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void unmap(K key, V value);

	/**
	 * Maps all values from the values space to {@code key}.
	 * 
	 * @param key
	 *            the key
	 */
	void mapAll(K key);

	/**
	 * Unmaps all values from the values space from {@code key}.
	 * 
	 * @param key
	 *            the key
	 */
	void unmapAll(K key);

	/**
	 * Returns the current mappings for a key.
	 * 
	 * @param key
	 *            the key where mappings should be found
	 * @return the currently mapped values
	 */
	Collection<V> getMappings(K key);

	/**
	 * Adds a {@code UIMappingListener}.
	 * 
	 * @param l
	 *            the listener to add.
	 */
	void addMappingListener(UIMappingListener<K, V> l);

	/**
	 * Removes a {@code UIMappingListener}.
	 * 
	 * @param l
	 *            the listener to remove.
	 */
	void removeMappingListener(UIMappingListener<K, V> l);

}
