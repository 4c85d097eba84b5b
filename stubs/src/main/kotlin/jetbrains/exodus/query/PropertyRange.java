// Stand-in for the host's data store: property within [min, max].
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyRange extends FilterNode {
  private final String name;
  private final Comparable min;
  private final Comparable max;

  public PropertyRange(String name, Comparable min, Comparable max) {
    this.name = name;
    this.min = min;
    this.max = max;
  }

  @SuppressWarnings("unchecked")
  public boolean matches(Entity entity) {
    Comparable v = entity.getProperty(name);
    return v != null && v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
  }
}
