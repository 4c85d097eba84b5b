// Stand-in for the host's collections runtime: a set that is also a sequence; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;

public interface ISetSequence<T> extends ISequence<T>, Set<T> {
  boolean isEmpty();

  boolean contains(Object element);

  T addElement(T element);

  ISetSequence<T> addSequence(ISequence<? extends T> elements);

  T removeElement(T element);
}
