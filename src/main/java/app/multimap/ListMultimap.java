/*
 * Stores several values per key in lists created on first put, and keeps a running count of values
 * so size needs no walk of the map. put and remove change the map and the count together under one
 * lock, and put skips a value that is already listed for its key.
 */
package app.multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ListMultimap<K extends Object, V extends Object> {
	final Object lock = new Object[0];

	final Map<K, Collection<V>> map;

	AtomicInteger valueCount = new AtomicInteger(0);

	/**
	 * Returns false when the key's list already holds the value, which is found by a linear equals
	 * scan.
	 */
	public boolean put(K key, V value) {
		synchronized (lock) {
			Collection<V> list = map.get(key);
			if (list == null) {
				list = new ArrayList<V>();
				map.put(key, list);
			} else if (list.contains(value)) {
				return false;
			}
			list.add(value);
			valueCount.incrementAndGet();
			return true;
		}
	}

	public Collection<V> get(K key) {
		return map.get(key);
	}

	public Collection<V> remove(Object key) {
		synchronized (lock) {
			Collection<V> list = map.remove(key);
			if (list == null) {
				return null;
			}
			valueCount.addAndGet(-list.size());
			return list;
		}
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public int size() {
		return valueCount.get();
	}
	
	public ListMultimap(Map<K, Collection<V>> map) {
		this.map = map;
	}
}
