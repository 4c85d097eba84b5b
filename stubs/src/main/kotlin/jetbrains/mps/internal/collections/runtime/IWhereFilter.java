// Stand-in for the host's collections runtime: a predicate on elements; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T t);
}
