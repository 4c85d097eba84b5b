// Stand-in for the host's REST framework: the delegate behind a resource entity's property. A
// request body's value comes first; otherwise the entity's own storage (memory, or the store for
// database entities) answers.
package jetbrains.gap.resource.metadata;

import java.util.Map;

import jetbrains.gap.resource.Entity;
import kotlin.reflect.KProperty;

public class PropertyDelegate<T, V> {
  private final PropertyMeta meta;

  public PropertyDelegate() {
    this(null);
  }

  public PropertyDelegate(PropertyMeta meta) {
    this.meta = meta;
  }

  public PropertyMeta getMeta() {
    return meta;
  }

  @SuppressWarnings("unchecked")
  public V getValue(T thisRef, KProperty<?> property) {
    Entity entity = (Entity) thisRef;
    Map<String, Object> incoming = entity.getIncoming();
    if (incoming != null) {
      return (V) incoming.get(property.getName());
    }
    return (V) read(entity, property.getName());
  }

  public void setValue(T thisRef, KProperty<?> property, V value) {
    write((Entity) thisRef, property.getName(), value);
  }

  protected Object read(Entity entity, String name) {
    return entity.readValue(name);
  }

  protected void write(Entity entity, String name, Object value) {
    entity.writeValue(name, value);
  }
}
