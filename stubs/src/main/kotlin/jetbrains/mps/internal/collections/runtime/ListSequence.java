// Stand-in for the host's collections runtime: a list sequence that reads and writes the list it wraps; see README, "Stand-ins".
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ListSequence<T> extends AbstractList<T> implements IListSequence<T> {
  private final List<T> list;

  protected ListSequence(List<T> list) {
    this.list = list;
  }

  /**
   * The list as a sequence; changes go to the list itself. Null gives an empty, unmodifiable one.
   */
  public static <T> IListSequence<T> fromList(List<T> list) {
    if (list instanceof IListSequence) {
      return (IListSequence<T>) list;
    }
    return new ListSequence<T>(list == null ? Collections.<T>emptyList() : list);
  }

  /**
   * The list with the values appended to it.
   */
  public static <T> IListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    IListSequence<T> result = fromList(list);
    if (values != null) {
      for (T value : values) {
        result.add(value);
      }
    }
    return result;
  }

  public T addElement(T element) {
    list.add(element);
    return element;
  }

  public IListSequence<T> addSequence(ISequence<? extends T> elements) {
    if (elements != null) {
      for (T element : elements) {
        list.add(element);
      }
    }
    return this;
  }

  @Override
  public T get(int index) {
    return list.get(index);
  }

  @Override
  public T set(int index, T element) {
    return list.set(index, element);
  }

  @Override
  public void add(int index, T element) {
    list.add(index, element);
  }

  @Override
  public T remove(int index) {
    return list.remove(index);
  }

  @Override
  public int size() {
    return list.size();
  }

  @Override
  public boolean isEmpty() {
    return list.isEmpty();
  }

  @Override
  public boolean contains(Object element) {
    return list.contains(element);
  }

  @Override
  public Iterator<T> iterator() {
    return list.iterator();
  }
}
