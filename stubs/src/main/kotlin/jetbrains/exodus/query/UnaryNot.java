// Stand-in for the host's data store: the condition does not hold.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class UnaryNot extends FilterNode {
  private final NodeBase child;

  public UnaryNot(NodeBase child) {
    this.child = child;
  }

  public boolean matches(Entity entity) {
    return !child.matches(entity);
  }
}
