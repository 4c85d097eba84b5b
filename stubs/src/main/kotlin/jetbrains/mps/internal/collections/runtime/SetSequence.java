// Stand-in for the host's collections runtime: a set sequence that reads and writes the set it wraps; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class SetSequence<T> extends AbstractSet<T> implements ISetSequence<T> {
  private final Set<T> set;

  protected SetSequence(Set<T> set) {
    this.set = set;
  }

  /**
   * The set as a sequence; changes go to the set itself. Null gives an empty, unmodifiable one.
   */
  public static <T> ISetSequence<T> fromSet(Set<T> set) {
    if (set instanceof ISetSequence) {
      return (ISetSequence<T>) set;
    }
    return new SetSequence<T>(set == null ? Collections.<T>emptySet() : set);
  }

  /**
   * The set with the values added to it.
   */
  public static <T> ISetSequence<T> fromSetWithValues(Set<T> set, Iterable<? extends T> values) {
    ISetSequence<T> result = fromSet(set);
    if (values != null) {
      for (T value : values) {
        result.add(value);
      }
    }
    return result;
  }

  public T addElement(T element) {
    set.add(element);
    return element;
  }

  public ISetSequence<T> addSequence(ISequence<? extends T> elements) {
    if (elements != null) {
      for (T element : elements) {
        set.add(element);
      }
    }
    return this;
  }

  public T removeElement(T element) {
    set.remove(element);
    return element;
  }

  @Override
  public boolean add(T element) {
    return set.add(element);
  }

  @Override
  public boolean remove(Object element) {
    return set.remove(element);
  }

  @Override
  public int size() {
    return set.size();
  }

  @Override
  public boolean isEmpty() {
    return set.isEmpty();
  }

  @Override
  public boolean contains(Object element) {
    return set.contains(element);
  }

  @Override
  public Iterator<T> iterator() {
    return set.iterator();
  }
}
