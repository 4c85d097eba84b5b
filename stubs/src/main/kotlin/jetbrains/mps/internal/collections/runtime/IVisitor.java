// Stand-in for the host's collections runtime: an action on each element; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T t);
}
