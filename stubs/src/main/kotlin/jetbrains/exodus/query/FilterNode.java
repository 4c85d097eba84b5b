// Stand-in for the host's data store: a node decided entity by entity.
package jetbrains.exodus.query;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

abstract class FilterNode extends NodeBase {
  @Override
  public abstract boolean matches(Entity entity);

  @Override
  public List<Entity> apply(String entityType, Iterable<Entity> source) {
    List<Entity> result = new ArrayList<>();
    for (Entity e : source) {
      if (matches(e)) {
        result.add(e);
      }
    }
    return result;
  }
}
