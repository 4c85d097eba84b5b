// Stand-in for the host's collections runtime: maps one element to many; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

public interface ITranslator2<S, T> {
  Iterable<T> translate(S s);
}
