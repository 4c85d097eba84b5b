// Stand-in for the host's data store: either condition.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class Or extends FilterNode {
  private final NodeBase left;
  private final NodeBase right;

  public Or(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity entity) {
    return left.matches(entity) || right.matches(entity);
  }
}
