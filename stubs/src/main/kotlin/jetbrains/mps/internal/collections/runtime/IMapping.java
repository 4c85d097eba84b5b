// Stand-in for the host's collections runtime: one key-value pair of a map sequence; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

public interface IMapping<K, V> {
  K key();

  V value();
}
