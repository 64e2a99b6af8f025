/*
 * Keeps a one-to-one pairing of keys and values in two HashMaps, a forward map and its inverse, so
 * lookups work in both directions. put and each removal path update both maps together. put
 * rejects null keys and values, and rejects a value already held by another key, so each value
 * stays bound to at most one key. The iteration-based methods walk the forward map, so their order
 * is HashMap order, not insertion order.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BiMap<K, V> {
	
	private final Map<K,V> backing;
	
	private final Map<V,K> inverse;
	
	public BiMap() {
		super();
		this.backing = new HashMap<>();
		this.inverse = new HashMap<>();
	}
	
	private BiMap(Map<K,V> backing, Map<V,K> inverse) {
		this.backing = backing;
		this.inverse = inverse;
	}
	
	///////////
	// Size //
	/////////
	public int size() { return this.backing.size(); }
	
	///////////////
	// Insertion //
	//////////////
	
	public void put(K key, V value) {
		key = Objects.requireNonNull(key);
		value = Objects.requireNonNull(value);
		// Re-putting the same key with the value it already holds passes this check; any other key
		// holding the value fails it.
		if (inverse.containsKey(value)) {
			if (!value.equals(backing.get(key))) throw new IllegalArgumentException(
					"The value is already mapped by a different key: [" + inverse.get(value) + "].");
		}
		// Drops the key's old value from the inverse first. Otherwise a replaced value would still
		// point back to this key. If the key is new, backing.remove returns null and removing null
		// from a HashMap does nothing.
		inverse.remove(backing.remove(key));
		backing.put(key, value);
		inverse.remove(value);
		inverse.put(value, key);
	}
	
	///////////////
	// Retrieval //
	//////////////
	
	public Optional<V> get(K key) { return Optional.ofNullable(backing.get(key)); }
	
	/**
	 * Filters keys, then looks up each one's value. "First" in getFirstMatching therefore means
	 * first in HashMap iteration order.
	 */
	public Stream<V> getMatching(Predicate<K> test) {
		return backing.keySet().stream().filter(test).map(k -> backing.get(k));
	}
	
	public Optional<V> getFirstMatching(Predicate<K> test) {
		return getMatching(test).findFirst();
	}
	
	public Optional<K> getInverse(V value) { return Optional.ofNullable(inverse.get(value)); }
	
	////////////
	// Remove //
	///////////
	
	public Optional<V> remove(K key) {
		V value = backing.remove(key);
		// If the key was absent, value is null and this removal is a no-op, so the result is
		// empty.
		inverse.remove(value);
		return Optional.ofNullable(value);
	}
	
	public void clear() { backing.clear(); inverse.clear(); }
	
	//////////////
	// Contains //
	/////////////
	
	public boolean containsKey(K key) { return backing.containsKey(key); }
	/**
	 * The inverse's keys are exactly the stored values, so this is a hash lookup rather than a
	 * scan.
	 */
	public boolean containsValue(V value) { return inverse.containsKey(value); }
	
	//////////
	// Misc //
	/////////
	
	public Optional<V> removeFirstMatching(BiPredicate<K, V> predicate) {
		for (Map.Entry<K,V> entry : backing.entrySet()) {
			if (predicate.test(entry.getKey(), entry.getValue())) {
				// Returns straight after removing, so the entry-set iteration never continues over
				// a modified map.
				return remove(entry.getKey());
			}
		}
		return Optional.empty();
	}
	
	public Set<V> removeMatching(BiPredicate<K, V> predicate) {
		// Collects matching keys first and removes them afterwards, because removing while
		// streaming backing would modify the map under iteration.
		Set<K> toRemove = backing
				.entrySet()
				.stream()
				.filter(entry -> predicate.test(entry.getKey(), entry.getValue()))
				.map(entry -> entry.getKey()).collect(Collectors.toSet());
		Set<V> result = new HashSet<>();
		toRemove.stream().forEach(key -> remove(key).ifPresent(value -> result.add(value)));
		return result;
	}
	
	public void forEach(BiConsumer<K, V> consumer) {
		for(Map.Entry<K,V> entry : backing.entrySet()) {
			consumer.accept(entry.getKey(), entry.getValue());
		}
	}
	
	public Stream<K> sortedKeys(Comparator<K> comp) {
		return sortedStream(backing.keySet(), comp);
	}
	
	public Stream<V> sortedValues(Comparator<V> comp) {
		// inverse.keySet() holds the same values as backing, without duplicates.
		return sortedStream(inverse.keySet(), comp);
	}
	
	/**
	 * Folds each key into the accumulator. For example, init 0 with (acc, k) -> acc + 1 yields
	 * size().
	 */
	public <T> T reduceKeys(T init, BiFunction<T, K, T> reduction) {
		T result = init;
		for(Map.Entry<K, V> entry : backing.entrySet()) {
			result = reduction.apply(result, entry.getKey());
		}
		return result;
	}
	
	public <T> T reduceValues(T init, BiFunction<T, V, T> reduction) {
		T result = init;
		for(Map.Entry<K,V> entry : backing.entrySet()) {
			result = reduction.apply(result, entry.getValue());
		}
		return result;
	}
	
	public <T> Stream<T> map(BiFunction<K,V,T> mapper) {
		return backing.entrySet()
				.stream()
				.map(entry -> mapper.apply(entry.getKey(), entry.getValue()));
	}
	
	private <T> Stream<T> sortedStream(Collection<T> coll, Comparator<T> comp) {
		return coll.stream().sorted(comp);
	}
}
