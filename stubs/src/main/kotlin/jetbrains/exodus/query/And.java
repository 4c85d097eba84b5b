// Stand-in for the host's data store: both conditions.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class And extends FilterNode {
  private final NodeBase left;
  private final NodeBase right;

  public And(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity entity) {
    return left.matches(entity) && right.matches(entity);
  }
}
