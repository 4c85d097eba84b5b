// Stand-in for the host's data store: some entity under the link meets the decorated condition.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinksEqualDecorator extends FilterNode {
  private final String name;
  private final NodeBase decorated;
  private final String linkEntityType;

  public LinksEqualDecorator(String name, NodeBase decorated, String linkEntityType) {
    this.name = name;
    this.decorated = decorated;
    this.linkEntityType = linkEntityType;
  }

  public boolean matches(Entity entity) {
    for (Entity e : entity.getLinks(name)) {
      if (decorated.matches(e)) {
        return true;
      }
    }
    return false;
  }
}
