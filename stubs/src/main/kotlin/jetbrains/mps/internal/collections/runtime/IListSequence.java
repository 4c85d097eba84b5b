// Stand-in for the host's collections runtime: a list that is also a sequence; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

import java.util.List;

public interface IListSequence<T> extends ISequence<T>, List<T> {
  boolean isEmpty();

  boolean contains(Object element);

  T addElement(T element);

  IListSequence<T> addSequence(ISequence<? extends T> elements);
}
