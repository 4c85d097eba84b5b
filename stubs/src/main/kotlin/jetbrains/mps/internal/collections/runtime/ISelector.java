// Stand-in for the host's collections runtime: maps one element to another; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<S, T> {
  T select(S s);
}
