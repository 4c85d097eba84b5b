// Stand-in for the host's data store: one transaction; see README, "Stand-ins".
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.StoreTransaction;

public interface TransientStoreSession extends StoreTransaction {
  TransientEntityStore getStore();

  TransientChangesTracker getTransientChangesTracker();

  TransientEntity newEntity(String entityType);

  /** Runs the flush listeners and makes the changes permanent; the transaction stays open. */
  void flush();

  /** Undoes every change not yet flushed. */
  void revert();

  void commit();

  void abort();

  boolean isOpened();

  boolean isRemoved(Entity entity);
}
