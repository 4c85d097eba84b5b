// Stand-in for the host's collections runtime: a map sequence that reads and writes the map it wraps; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapSequence<K, V> extends AbstractMap<K, V> implements IMapSequence<K, V> {
  private final Map<K, V> map;

  protected MapSequence(Map<K, V> map) {
    this.map = map;
  }

  /**
   * The map as a map and a sequence of its mappings; changes go to the map itself. Null gives an
   * empty, unmodifiable one.
   */
  public static <K, V> IMapSequence<K, V> fromMap(Map<K, V> map) {
    if (map instanceof IMapSequence) {
      return (IMapSequence<K, V>) map;
    }
    return new MapSequence<K, V>(map == null ? Collections.<K, V>emptyMap() : map);
  }

  public Iterator<IMapping<K, V>> iterator() {
    final Iterator<Map.Entry<K, V>> entries = map.entrySet().iterator();
    return new Iterator<IMapping<K, V>>() {
      public boolean hasNext() {
        return entries.hasNext();
      }

      public IMapping<K, V> next() {
        final Map.Entry<K, V> entry = entries.next();
        return new IMapping<K, V>() {
          public K key() {
            return entry.getKey();
          }

          public V value() {
            return entry.getValue();
          }
        };
      }

      public void remove() {
        entries.remove();
      }
    };
  }

  @Override
  public V get(Object key) {
    return map.get(key);
  }

  @Override
  public V put(K key, V value) {
    return map.put(key, value);
  }

  @Override
  public V remove(Object key) {
    return map.remove(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public void clear() {
    map.clear();
  }

  @Override
  public Set<K> keySet() {
    return map.keySet();
  }

  @Override
  public Collection<V> values() {
    return map.values();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return map.entrySet();
  }
}
