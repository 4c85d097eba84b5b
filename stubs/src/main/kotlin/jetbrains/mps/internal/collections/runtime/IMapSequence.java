// Stand-in for the host's collections runtime: a map that is also a sequence of its mappings; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;

public interface IMapSequence<K, V> extends ISequence<IMapping<K, V>>, Map<K, V> {
  boolean isEmpty();
}
