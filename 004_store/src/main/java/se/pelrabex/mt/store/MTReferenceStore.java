/*
 * Keeps, per key, weak references to values, so values are listed only while something else still
 * holds them. Both methods synchronize on this instance.
 */
package se.pelrabex.mt.store;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hold weak references to some instances of given type.
 */
class MTReferenceStore<K, V> {

   private Map<K, Set<WeakReference<V>>> map = new HashMap<>();

   synchronized void register(K id, V value) {
      if(value == null) {
         return;
      }

      Set<WeakReference<V>> set = map.get(id);
      if(set == null) {
         set = new HashSet<>();
         map.put(id, set);
      }
      boolean exists = false;
      Iterator<WeakReference<V>> it = set.iterator();
      while(it.hasNext()) {
         WeakReference<V> ref = it.next();
         if(ref.get() == null) {
            it.remove();
         }
         else {
            // The comparison is by identity, so an equal but distinct value gets its own entry;
            // cleared references are pruned during this scan.
            exists = exists || ref.get() == value;
         }
      }
      if(!exists) {
         set.add(new WeakReference<V>(value));
      }
   }

   synchronized List<V> getReferences(K id) {
      List<V> list = new ArrayList<>();
      Set<WeakReference<V>> set = map.get(id);
      if(set != null) {
         for(WeakReference<V> ref : set) {
            V value = ref.get();
            if(value != null) {
               list.add(value);
            }
         }
         // The key is dropped only when every reference has been cleared. Otherwise cleared
         // entries stay until the next register for that key.
         if(list.isEmpty()) {
            map.remove(id);
         }
      }

      return list;
   }
}
