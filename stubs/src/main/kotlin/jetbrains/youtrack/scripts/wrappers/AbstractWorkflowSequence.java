// Stand-in for the host's script wrappers: a collection as scripts see it: an array-like object
// (length, [i], the Array methods of its prototype) with isEmpty, first, last, has...; see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class AbstractWorkflowSequence extends AbstractScriptable implements WorkflowSequence {
  /** The stored values (entities, primitives). */
  protected abstract List<Object> items();

  /** Turns stored values into script values and back. */
  public abstract ValueResolver getResolver();

  protected Object wrapItem(Object item) {
    return getResolver() == null ? item : getResolver().wrap(item);
  }

  protected Object unwrapItem(Object value) {
    return getResolver() == null ? ScriptValues.toJava(value) : getResolver().unwrap(value);
  }

  public int size() {
    return items().size();
  }

  public boolean isEmpty() {
    return items().isEmpty();
  }

  public boolean isNotEmpty() {
    return !isEmpty();
  }

  public Object first() {
    return isEmpty() ? null : wrapItem(items().get(0));
  }

  public Object last() {
    return isEmpty() ? null : wrapItem(items().get(size() - 1));
  }

  public Object get(int index) {
    return index < 0 || index >= size() ? null : wrapItem(items().get(index));
  }

  public boolean contains(Object value) {
    Object stored = unwrapItem(value);
    for (Object item : items()) {
      if (Objects.equals(item, stored)) {
        return true;
      }
    }
    return false;
  }

  /** The stored values of the sequence. */
  public List<Object> toList() {
    return new ArrayList<Object>(items());
  }

  public Iterator<Object> iterator() {
    final Iterator<Object> items = new ArrayList<Object>(items()).iterator();
    return new Iterator<Object>() {
      public boolean hasNext() {
        return items.hasNext();
      }

      public Object next() {
        return wrapItem(items.next());
      }
    };
  }

  @Override
  protected Object getMember(String name, Scriptable scope) {
    if ("length".equals(name) || "size".equals(name)) {
      return size();
    }
    if ("isEmpty".equals(name)) {
      return function(name, args -> isEmpty());
    }
    if ("isNotEmpty".equals(name)) {
      return function(name, args -> isNotEmpty());
    }
    if ("first".equals(name)) {
      return function(name, args -> first());
    }
    if ("last".equals(name)) {
      return function(name, args -> last());
    }
    if ("get".equals(name)) {
      return function(name, args -> get(((Number) args[0]).intValue()));
    }
    if ("has".equals(name) || "contains".equals(name)) {
      return function(name, args -> contains(args.length > 0 ? args[0] : null));
    }
    return NOT_FOUND;
  }

  @Override
  protected void putMember(String name, Object value) {
  }

  @Override
  protected Object getIndexed(int index) {
    return index >= 0 && index < size() ? wrapItem(items().get(index)) : NOT_FOUND;
  }

  @Override
  protected Object[] memberIds() {
    Object[] ids = new Object[size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = i;
    }
    return ids;
  }

  @Override
  protected Scriptable prototypeIn(Scriptable scope) {
    return ScriptableObject.getArrayPrototype(scope);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Object item : this) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(item);
    }
    return sb.toString();
  }
}
