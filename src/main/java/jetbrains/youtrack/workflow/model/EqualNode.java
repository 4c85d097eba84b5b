/*
 * Query node that matches exactly one entity by its id. instantiate returns a one-element iterable
 * for a persistent id in the current transaction, and an empty result for a null or non-persistent
 * id. Equality, cloning and the text form all depend only on the id.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.metadata.ModelMetaData;

/**
 * Single entity reference node, aka "a `Equal entity`" operation.
 */
public class EqualNode extends NodeBase {
  private final EntityId id;

  public EqualNode(Entity to) {
    // A null entity gives a node with a null id, which instantiate turns into an empty result.
    this(EntityOperations.equals(to, null) ? null : to.getId());
  }

  private EqualNode(EntityId id) {
    this.id = id;
  }

  @Override
  public Iterable<Entity> instantiate(String entityType, QueryEngine queryEngine, ModelMetaData metaData) {
    // entityType and metaData are not consulted; any id that is not a PersistentEntityId yields no
    // match.
    if ((id != null) && (id instanceof PersistentEntityId)) {
      final EntityStore persistentStore = queryEngine.getPersistentStore();
      final StoreTransaction persistentSession = persistentStore.getCurrentTransaction();
      // The entity is rebuilt from the id in the query engine's store without checking its type.
      return persistentSession.getSingletonIterable(
          new PersistentEntity((PersistentEntityStoreImpl) persistentStore, (PersistentEntityId) id)
      );
    }
    return EntityIterableBase.EMPTY;
  }

  public EntityId getToId() {
    return id;
  }

  @Override
  public NodeBase getClone() {
    return new EqualNode(id);
  }

  @Override
  public boolean equals(Object o) {
    // Requires an exact class match, so an instance of a subclass never equals an EqualNode.
    if (o == null || !this.getClass().equals(o.getClass())) {
      return false;
    }

    EqualNode other = (EqualNode) o;
    return equalsOrBothNull(id, other.id);
  }

  @Override
  public String toString(String prefix) {
    return super.toString(prefix) + "(" + id + ") ";
  }

  @Override
  public String getSimpleName() {
    return "sngl";
  }

  private static boolean equalsOrBothNull(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
