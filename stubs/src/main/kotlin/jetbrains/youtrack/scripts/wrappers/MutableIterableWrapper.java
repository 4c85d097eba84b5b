// Stand-in for the host's script wrappers: the values of a multi-valued property of an entity as
// a script collection that scripts add to and remove from (written through the property's
// resolver at once); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;

import org.mozilla.javascript.Scriptable;

public class MutableIterableWrapper extends AbstractWorkflowSequence {
  private final Entity owner;
  private final ValueResolver resolver;
  private final List<Object> items = new ArrayList<Object>();

  public MutableIterableWrapper(Entity owner, ValueResolver resolver, Iterable<?> items) {
    this.owner = owner;
    this.resolver = resolver;
    if (items != null) {
      for (Object item : items) {
        this.items.add(item);
      }
    }
  }

  @Override
  protected List<Object> items() {
    return items;
  }

  @Override
  public ValueResolver getResolver() {
    return resolver;
  }

  public Entity getOwner() {
    return owner;
  }

  public void add(Object value) {
    Object stored = storedValue(value);
    if (stored != null && !items.contains(stored)) {
      items.add(stored);
      write();
    }
  }

  public void remove(Object value) {
    if (items.remove(storedValue(value))) {
      write();
    }
  }

  public void clear() {
    if (!items.isEmpty()) {
      items.clear();
      write();
    }
  }

  /** A name given for an entity value is looked up as the resolver's type allows. */
  private Object storedValue(Object value) {
    Object stored = unwrapItem(value);
    if (stored instanceof String && resolver instanceof EntityValueResolver) {
      Object resolved = ((EntityValueResolver) resolver).resolveEnumReference((String) stored);
      if (resolved != null) {
        return resolved;
      }
    }
    return stored;
  }

  private void write() {
    if (resolver instanceof PropertyValueResolver) {
      ((PropertyValueResolver) resolver).set(owner, new ArrayList<Object>(items));
    }
  }

  @Override
  protected Object getMember(String name, Scriptable scope) {
    if ("add".equals(name)) {
      return function(name, args -> {
        add(args.length > 0 ? args[0] : null);
        return null;
      });
    }
    if ("delete".equals(name) || "remove".equals(name)) {
      return function(name, args -> {
        remove(args.length > 0 ? args[0] : null);
        return null;
      });
    }
    if ("clear".equals(name)) {
      return function(name, args -> {
        clear();
        return null;
      });
    }
    return super.getMember(name, scope);
  }
}
