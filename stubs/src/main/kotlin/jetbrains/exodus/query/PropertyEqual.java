// Stand-in for the host's data store: property equals a value.
package jetbrains.exodus.query;

import java.util.Objects;

import jetbrains.exodus.entitystore.Entity;

public class PropertyEqual extends FilterNode {
  private final String name;
  private final Comparable value;

  public PropertyEqual(String name, Comparable value) {
    this.name = name;
    this.value = value;
  }

  public boolean matches(Entity entity) {
    return Objects.equals(entity.getProperty(name), value);
  }
}
