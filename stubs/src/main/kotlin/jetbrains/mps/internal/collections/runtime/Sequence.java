// Stand-in for the host's collections runtime: sequences over iterables; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Supplier;

public abstract class Sequence<T> implements ISequence<T> {

  /**
   * A sequence over the iterable, read anew on each iteration; null gives an empty sequence.
   */
  @SuppressWarnings("unchecked")
  public static <T> ISequence<T> fromIterable(Iterable<T> iterable) {
    if (iterable instanceof ISequence) {
      return (ISequence<T>) iterable;
    }
    final Iterable<T> source = iterable == null ? Collections.<T>emptyList() : iterable;
    return lazy(source::iterator);
  }

  public static <T> ISequence<T> singleton(T element) {
    return fromIterable(Collections.singletonList(element));
  }

  static <T> ISequence<T> lazy(final Supplier<Iterator<T>> iterators) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        return iterators.get();
      }
    };
  }
}
