// Stand-in for the host's data store: answers queries from the in-memory storage.
package jetbrains.exodus.query;

import jetbrains.exodus.database.TransientEntityStoreImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityStore;

public class QueryEngine {
  private static final QueryEngine INSTANCE = new QueryEngine();

  /**
   * Xodus's QueryEngine has no shared instance; each is built for one store.
   */
  public static QueryEngine getInstance() {
    return INSTANCE;
  }

  public EntityStore getPersistentStore() {
    return TransientEntityStoreImpl.getInstance().getPersistentStore();
  }

  public Iterable<Entity> getAll(String entityType) {
    return TransientEntityStoreImpl.getInstance().getAll(entityType);
  }

  public Iterable<Entity> query(Iterable<Entity> source, String entityType, NodeBase node) {
    return node.apply(entityType, source == null ? getAll(entityType) : source);
  }
}
