// Stand-in for the host's collections runtime: the operations of a sequence, lazy where they return one; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Operations that return a sequence are lazy here: each iteration starts a new pass over the
 * source, and sort copies and sorts it again on every pass, while the other operations walk the
 * source at once. The stub has fewer operations than the runtime's ISequence, which also offers
 * take, distinct and last, among others.
 */
public interface ISequence<T> extends Iterable<T> {

  default ISequence<T> where(final IWhereFilter<? super T> filter) {
    final Iterable<T> source = this;
    return Sequence.lazy(() -> new Iterator<T>() {
      private final Iterator<T> it = source.iterator();
      private boolean ready;
      private T next;

      public boolean hasNext() {
        while (!ready && it.hasNext()) {
          T candidate = it.next();
          if (filter.accept(candidate)) {
            next = candidate;
            ready = true;
          }
        }
        return ready;
      }

      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        ready = false;
        T result = next;
        next = null;
        return result;
      }
    });
  }

  default <U> ISequence<U> select(final ISelector<? super T, ? extends U> selector) {
    final Iterable<T> source = this;
    return Sequence.lazy(() -> new Iterator<U>() {
      private final Iterator<T> it = source.iterator();

      public boolean hasNext() {
        return it.hasNext();
      }

      public U next() {
        return selector.select(it.next());
      }
    });
  }

  default <U> ISequence<U> translate(final ITranslator2<? super T, U> translator) {
    final Iterable<T> source = this;
    return Sequence.lazy(() -> new Iterator<U>() {
      private final Iterator<T> outer = source.iterator();
      private Iterator<U> inner = Collections.emptyIterator();

      public boolean hasNext() {
        while (!inner.hasNext() && outer.hasNext()) {
          Iterable<U> part = translator.translate(outer.next());
          inner = part == null ? Collections.<U>emptyIterator() : part.iterator();
        }
        return inner.hasNext();
      }

      public U next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return inner.next();
      }
    });
  }

  default ISequence<T> concat(final ISequence<? extends T> other) {
    final Iterable<T> source = this;
    return Sequence.lazy(() -> new Iterator<T>() {
      private Iterator<? extends T> current = source.iterator();
      private boolean second;

      public boolean hasNext() {
        if (!current.hasNext() && !second) {
          second = true;
          current = other == null ? Collections.<T>emptyIterator() : other.iterator();
        }
        return current.hasNext();
      }

      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return current.next();
      }
    });
  }

  default ISequence<T> skip(final int count) {
    final Iterable<T> source = this;
    return Sequence.lazy(() -> {
      Iterator<T> it = source.iterator();
      for (int i = 0; i < count && it.hasNext(); i++) {
        it.next();
      }
      return it;
    });
  }

  /**
   * Sorts by the key that the selector gives, stably; null keys come first when ascending.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  default ISequence<T> sort(final ISelector<? super T, ? extends Comparable<?>> selector, final boolean ascending) {
    final Iterable<T> source = this;
    return Sequence.lazy(() -> {
      List<T> copy = new ArrayList<T>();
      for (T t : source) {
        copy.add(t);
      }
      Comparator<T> byKey = (a, b) -> {
        Comparable ka = selector.select(a);
        Comparable kb = selector.select(b);
        if (ka == null || kb == null) {
          return ka == null ? (kb == null ? 0 : -1) : 1;
        }
        return ka.compareTo(kb);
      };
      copy.sort(ascending ? byKey : byKey.reversed());
      return copy.iterator();
    });
  }

  default void visitAll(IVisitor<? super T> visitor) {
    for (T t : this) {
      visitor.visit(t);
    }
  }

  /**
   * The first element that the filter accepts, or null.
   */
  default T findFirst(IWhereFilter<? super T> filter) {
    for (T t : this) {
      if (filter.accept(t)) {
        return t;
      }
    }
    return null;
  }

  /**
   * The first element, or null when there is none.
   */
  default T first() {
    Iterator<T> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  default boolean isEmpty() {
    return !iterator().hasNext();
  }

  default boolean isNotEmpty() {
    return !isEmpty();
  }

  default boolean contains(Object element) {
    for (T t : this) {
      if (Objects.equals(t, element)) {
        return true;
      }
    }
    return false;
  }

  default boolean any(IWhereFilter<? super T> filter) {
    for (T t : this) {
      if (filter.accept(t)) {
        return true;
      }
    }
    return false;
  }

  default boolean all(IWhereFilter<? super T> filter) {
    for (T t : this) {
      if (!filter.accept(t)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A new list holding the elements as they are now.
   */
  default IListSequence<T> toListSequence() {
    List<T> copy = new ArrayList<T>();
    for (T t : this) {
      copy.add(t);
    }
    return ListSequence.fromList(copy);
  }

  @SuppressWarnings("unchecked")
  default T[] toGenericArray(Class<T> elementType) {
    List<T> copy = new ArrayList<T>();
    for (T t : this) {
      copy.add(t);
    }
    return copy.toArray((T[]) Array.newInstance(elementType, copy.size()));
  }
}
