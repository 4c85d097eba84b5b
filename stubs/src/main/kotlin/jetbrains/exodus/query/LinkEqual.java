// Stand-in for the host's data store: the link holds the entity (or is empty, for null).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinkEqual extends FilterNode {
  private final String name;
  private final Entity to;

  public LinkEqual(String name, Entity to) {
    this.name = name;
    this.to = to;
  }

  public boolean matches(Entity entity) {
    if (to == null) {
      return entity.getLink(name) == null;
    }
    for (Entity e : entity.getLinks(name)) {
      if (e.equals(to)) {
        return true;
      }
    }
    return false;
  }
}
