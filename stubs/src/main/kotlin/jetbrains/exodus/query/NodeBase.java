// Stand-in for the host's data store: a query condition, evaluated on the entities in memory.
package jetbrains.exodus.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.ModelMetaData;

public abstract class NodeBase {
  /** Whether the entity meets the condition; nodes that only instantiate answer through instantiate. */
  public boolean matches(Entity entity) {
    for (Entity e : instantiate(entity.getType(), QueryEngine.getInstance(), null)) {
      if (e.equals(entity)) {
        return true;
      }
    }
    return false;
  }

  /** All entities of the type that meet the condition. */
  public Iterable<Entity> instantiate(String entityType, QueryEngine queryEngine, ModelMetaData metaData) {
    List<Entity> result = new ArrayList<>();
    for (Entity e : queryEngine.getAll(entityType)) {
      if (matches(e)) {
        result.add(e);
      }
    }
    return result;
  }

  /** The entities of source that meet the condition, in the order this node gives. */
  public List<Entity> apply(String entityType, Iterable<Entity> source) {
    Set<Entity> hits = new HashSet<>();
    for (Entity e : instantiate(entityType, QueryEngine.getInstance(), null)) {
      hits.add(e);
    }
    List<Entity> result = new ArrayList<>();
    for (Entity e : source) {
      if (hits.contains(e)) {
        result.add(e);
      }
    }
    return result;
  }

  public NodeBase getClone() {
    return this;
  }

  public String getSimpleName() {
    return getClass().getSimpleName();
  }

  public String toString(String prefix) {
    return prefix + getSimpleName();
  }

  public String toString() {
    return toString("");
  }
}
