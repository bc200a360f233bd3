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

	public boolean put(K k, V v) {
		synchronized (lock) {
			Collection<V> list = map.get(k);
			if (list == null) {
				list = new ArrayList<V>();
				map.put(k, list);
			} else if (list.contains(v)) {
				return false;
			}
			list.add(v);
			valueCount.incrementAndGet();
			return true;
		}
	}

	public Collection<V> get(K k) {
		return map.get(k);
	}

	public Collection<V> remove(Object k) {
		synchronized (lock) {
			Collection<V> list = map.remove(k);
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

	public boolean containsKey(K k) {
		return map.containsKey(k);
	}

	public int size() {
		return valueCount.get();
	}
	
	public ListMultimap(Map<K, Collection<V>> map) {
		this.map = map;
	}
}
